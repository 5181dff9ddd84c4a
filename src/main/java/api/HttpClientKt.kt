package api

import app.deeplink.recordException
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.net.SocketTimeoutException

/**
 * L — failure type.
 *
 * R — data type.
 */
typealias Response = Either<HttpError, okhttp3.Response>

/**
 * Every body built in this file uses this media type.
 */
private val JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8")

fun body(json: String?): RequestBody = buildJsonBody(json)

private fun buildJsonBody(json: String?): RequestBody = RequestBody.create(JSON_MEDIA_TYPE, json)

fun postEmptyJson(
    client: OkHttpClient,
    url: HttpUrl,
    headers: Headers
): Response =
    execute {

        // Sends the literal "{}" so that a POST with no payload still carries a JSON body.
        client.newCall(
            Request.Builder()
                .url(url)
                .headers(headers)
                .post(body("{}"))
                .build()
        ).execute()
    }

/* open JSON call */

fun postJson(
    client: OkHttpClient,
    url: HttpUrl,
    headers: Headers,
    json: String
): Response =
    execute {

        client.newCall(
            Request.Builder()
                .url(url)
                .headers(headers)
                .post(body(json))
                .build()
        ).execute()
    }

//close JSON call//

/* open no-headers JSON call */

fun postJsonNoHeaders(
    client: OkHttpClient,
    url: HttpUrl,
    json: String
): Response =
    execute {
        client.newCall(
            Request.Builder()
                .url(url)
                .post(body(json))
                .build()
        ).execute()
    }

//close JSON call//

private fun execute(call: () -> okhttp3.Response): Response =
    try {
        val response = call()
        // Any response that fails this check becomes FailedResponse. If response.body() is null, the
        // !! throws inside the try, and the catch below reports it as ConnectionProblem.
        if (response.isSuccessful) right(response)
        else left(
            HttpError.FailedResponse(
                statusCode = response.code(),
                headers = response.headers(),
                body = response.body()!!.string()
            )
        )
    } catch (e: java.lang.Exception) {
        e.recordException()
        val message = e.message ?: "No information"
        // Only SocketTimeoutException becomes Timeout; every other exception becomes
        // ConnectionProblem. A null message is replaced by "No information".
        if (e is SocketTimeoutException) left(HttpError.Timeout(message))
        else left(HttpError.ConnectionProblem(message))
    }
