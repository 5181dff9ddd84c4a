/*
 * Bundles the client, the auth base URL and the Gson instance that the auth calls take.
 */
package api

import com.google.gson.Gson
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

data class HttpConfig(
    val client: OkHttpClient,
    val securityUrl: HttpUrl,
    val gson: Gson
)
