package api

import android.util.Base64
import g7.q_2
import g7.r_2
import k5.e_2
import model.LoginRequest
import model.LoginResponse
import model.SignupRequest
import model.SignupResponse
import model.Token
import reporting.recordException

/**
 * Appends a single segment, so a base path /auth with "login" gives /auth/login.
 */
fun appendPathSegment(base: r_2, segment: String): r_2 =
    base.o().a(segment).c()

/**
 * The header value is "Bearer " followed by token.token.
 */
private fun authorizationHeader(token: Token): q_2 =
    q_2.a_2()
        .a("Authorization", "Bearer ${token.token}")
        .d()

// The key is stored as two Base64 parts, the first one reversed.
private fun buildApiKey(): String =
    String(Base64.decode("O1UVsRkMz4WY5wWQOVmc0IXTqRzahdUM".reversed(), Base64.DEFAULT), Charsets.UTF_8) +
            String(Base64.decode("MXJmQnF4clpXbEc4VFBqcThjSlV5aHB4", Base64.DEFAULT), Charsets.UTF_8)
/* open login service */

fun loginUrl(config: HttpConfig): r_2 =
    appendPathSegment(config.securityUrl, "login")

/**
 * Login is posted with no headers. A failed call passes through unchanged. A success whose body
 * cannot be read becomes InvalidContent, with "null" when the exception has no message.
 */
fun login(config: HttpConfig, userCredentials: LoginRequest): Either<HttpError, LoginResponse> =
    when (val result = postJsonNoHeaders(
        client = config.client,
        url = loginUrl(config),
        json = config.gson.q(userCredentials)
    )) {
        is Either.Left -> result
        is Either.Right -> {
            val response = result.value
            try {
                val responseObject = e_2().h(
                    response.e()!!.D(),
                    LoginResponse::class.java
                )
                right(responseObject)
            } catch (e: Exception) {
                recordException(e)
                left(HttpError.InvalidContent(e.message ?: "null"))
            }
        }
    }

//close login service//

/* open logout service */

fun logoutUrl(config: HttpConfig): r_2 =
    appendPathSegment(config.securityUrl, "logout")

/**
 * Any successful status counts as logged out, and the response body is ignored.
 */
fun logout(config: HttpConfig, token: Token): Either<HttpError, Unit> =
    when (val result = postEmptyJson(
        client = config.client,
        url = logoutUrl(config),
        headers = authorizationHeader(token)
    )) {
        is Either.Left -> result
        is Either.Right -> right(Unit)
    }

//close logout service//

/* open signup service */

fun signupUrl(config: HttpConfig): r_2 =
    appendPathSegment(config.securityUrl, "signup")


/**
 * Signs with the key from buildApiKey under the id "recaptcha" using SHA256, over the signup URL
 * and method "POST".
 */
private fun signatureHeader(url: r_2, request: SignupRequest): q_2 {
    val credentials = z5.d_2.c_2()
        .d("recaptcha")
        .c(buildApiKey())
        .a(z5.d_2.b_2.SHA256)
        .b()

    val hawkAuth = z5.b_2.b_3()
        .b(credentials)
        .a()

    // The timestamp comes from request.ts, not the clock, so the signature depends on the value
    // the caller put in the request.
    hawkAuth.c(request.ts)

    val authorization = hawkAuth.b(
        url.D(), "POST", null, null, null, null
    )

    return q_2.a_2()
        .a("Authorization", authorization)
        .d()
}

/**
 * signupUrl is computed twice, once for the request and once for the signature. Both must yield
 * the same URL or the signature will not match the request.
 */
fun signup(config: HttpConfig, userCredentials: SignupRequest): Either<HttpError, SignupResponse> =
    when (val result = postJson(
        client = config.client,
        url = signupUrl(config),
        headers = signatureHeader(
            url = signupUrl(config),
            request = userCredentials),
        json = config.gson.q(userCredentials)
    )) {
        is Either.Left -> result
        is Either.Right -> {
            val response = result.value
            try {
                val s = e_2().h(response.e()!!.D(), SignupResponse::class.java)
                right(s)
            } catch (e: Exception) {
                // A body that cannot be read as SignupResponse is recorded and returned as
                // InvalidContent.
                recordException(e)
                left(HttpError.InvalidContent(e.message ?: "null"))
            }
        }
    }

//close signup service//
