package api

import g7.r_2
import g7.u_2
import k5.e_2

/**
 * Every auth endpoint URL is built by appending one segment to securityUrl.
 */
data class HttpConfig(
    val client: u_2,
    val securityUrl: r_2,
    val gson: e_2
)
