/*
 * Calls the login, logout and signup endpoints under HttpConfig.securityUrl and returns each
 * result as an Either of HttpError or a parsed value. Each request goes through one of the POST
 * helpers, which already turn transport failures and non-success statuses into Left. A Left is
 * passed back unchanged, and only a Right's body is handled here. Logout sends a Bearer token,
 * while signup sends a Hawk Authorization header signed with a fixed key id and the request's ts.
 * A body that cannot be parsed is recorded and becomes InvalidContent.
 */
package api

import android.util.Base64
import app.deeplink.recordException
import app.hawk.auth.Credentials
import app.hawk.auth.HawkAuthorization
import com.google.gson.Gson
import okhttp3.Headers
import okhttp3.HttpUrl
import model.LoginRequest
import model.LoginResponse
import model.SignupRequest
import model.SignupResponse
import model.Token

/**
 * Leaves base unchanged and returns a copy with one more path segment, which OkHttp encodes; a
 * base path of /auth/ gives /auth/login.
 */
fun appendPathSegment(base: HttpUrl, segment: String): HttpUrl =
    base.newBuilder().addPathSegment(segment).build()

/**
 * Used only by logout; the value is "Bearer " followed by token.token.
 */
private fun authorizationHeader(token: Token): Headers =
    Headers.Builder()
        .add("Authorization", "Bearer ${token.token}")
        .build()

// The key is stored as two Base64 parts, the first one reversed.
private fun buildApiKey(): String =
    String(Base64.decode("O1UVsRkMz4WY5wWQOVmc0IXTqRzahdUM".reversed(), Base64.DEFAULT), Charsets.UTF_8) +
            String(Base64.decode("MXJmQnF4clpXbEc4VFBqcThjSlV5aHB4", Base64.DEFAULT), Charsets.UTF_8)
/* open login service */

fun loginUrl(config: HttpConfig): HttpUrl =
    appendPathSegment(config.securityUrl, "login")

/**
 * The request body is serialized with config.gson, but the response is read with a new Gson
 * instance.
 */
fun login(config: HttpConfig, userCredentials: LoginRequest): Either<HttpError, LoginResponse> =
    when (val result = postJsonNoHeaders(
        client = config.client,
        url = loginUrl(config),
        json = config.gson.toJson(userCredentials)
    )) {
        is Either.Left -> result
        is Either.Right -> {
            // If body() is null, the !! throws inside the try, so the missing body becomes
            // InvalidContent.
            val response = result.value
            try {
                // string() reads the whole body and closes it, and the explicit non-null type
                // makes Kotlin reject a null result from fromJson inside the try.
                val responseObject: LoginResponse = Gson().fromJson(
                    response.body()!!.string(),
                    LoginResponse::class.java
                )
                right(responseObject)
            } catch (e: Exception) {
                // The exception is recorded before it is mapped, so the failure is both reported
                // and returned.
                e.recordException()
                // An exception with no message, such as a bare NullPointerException, gives the
                // literal text "null".
                left(HttpError.InvalidContent(e.message ?: "null"))
            }
        }
    }

//close login service//

/* open logout service */

fun logoutUrl(config: HttpConfig): HttpUrl =
    appendPathSegment(config.securityUrl, "logout")

/**
 * Any successful status counts as logged out, and the response is closed unread.
 */
fun logout(config: HttpConfig, token: Token): Either<HttpError, Unit> =
    when (val result = postEmptyJson(
        client = config.client,
        url = logoutUrl(config),
        headers = authorizationHeader(token)
    )) {
        is Either.Left -> result
        is Either.Right -> {
            // The body is never read, so closing the response is what releases its connection.
            result.value.close()
            right(Unit)
        }
    }

//close logout service//

/* open signup service */

fun signupUrl(config: HttpConfig): HttpUrl =
    appendPathSegment(config.securityUrl, "signup")


/**
 * Builds the Authorization header that signup needs for a POST to url, using key id "recaptcha",
 * the key from buildApiKey and SHA-256.
 */
private fun signatureHeader(url: HttpUrl, request: SignupRequest): Headers {
    val credentials = Credentials.Builder()
        .keyId("recaptcha")
        .key(buildApiKey())
        .algorithm(Credentials.Algorithm.SHA256)
        .build()

    val hawkAuth = HawkAuthorization.Builder()
        .setCredentials(credentials)
        .build()

    // request.ts is passed as the time offset, so the header depends on the same ts value that is
    // also serialized into the body.
    hawkAuth.setTimeOffset(request.ts)

    // Only the URI and the "POST" method are given, and the four remaining arguments are null.
    val authorization = hawkAuth.createAuthorization(
        url.uri(), "POST", null, null, null, null
    )

    return Headers.Builder()
        .add("Authorization", authorization)
        .build()
}

/**
 * signupUrl is computed twice, and both results are equal, so the signed URI matches the one that
 * is posted to.
 */
fun signup(config: HttpConfig, userCredentials: SignupRequest): Either<HttpError, SignupResponse> =
    when (val result = postJson(
        client = config.client,
        url = signupUrl(config),
        headers = signatureHeader(
            url = signupUrl(config),
            request = userCredentials),
        json = config.gson.toJson(userCredentials)
    )) {
        is Either.Left -> result
        is Either.Right -> {
            val response = result.value
            try {
                // This follows the same parsing path as login, so a null body, bad JSON or a null
                // result all end in InvalidContent.
                val s: SignupResponse = Gson().fromJson(response.body()!!.string(), SignupResponse::class.java)
                right(s)
            } catch (e: Exception) {
                e.recordException()
                left(HttpError.InvalidContent(e.message ?: "null"))
            }
        }
    }

//close signup service//
