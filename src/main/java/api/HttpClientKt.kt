package api

import g7.q_2
import g7.r_2
import g7.t_2
import g7.u_2
import g7.x_2
import g7.y_2
import g7.z_2
import reporting.recordException
import java.net.SocketTimeoutException

/**
 * L — failure type.
 *
 * R — data type.
 */
typealias Response = Either<HttpError, z_2>

/**
 * Every body built in this file uses this media type.
 */
private val JSON_MEDIA_TYPE = t_2.d("application/json; charset=utf-8")

fun body(json: String?): y_2 = json.let { buildJsonBody(it) }

private fun buildJsonBody(json: String?): y_2 = y_2.c(JSON_MEDIA_TYPE, json)

fun postEmptyJson(
    client: u_2,
    url: r_2,
    headers: q_2
): Response =
    execute {

        // Sends the literal "{}" so that a POST with no payload still carries a JSON body.
        client.v(
            x_2.a_2()
                .i(url)
                .d(headers)
                .g(body("{}"))
                .b()
        ).e()
    }

/* open JSON call */

fun postJson(
    client: u_2,
    url: r_2,
    headers: q_2,
    json: String
): Response =
    execute {

        client.v(
            x_2.a_2()
                .i(url)
                .d(headers)
                .g(body(json))
                .b()
        ).e()
    }

//close JSON call//

/* open no-headers JSON call */

fun postJsonNoHeaders(
    client: u_2,
    url: r_2,
    json: String
): Response =
    execute {
        client.v(
            x_2.a_2()
                .i(url)
                .g(body(json))
                .b()
        ).e()
    }

//close JSON call//

private fun execute(call: () -> z_2): Response =
    try {
        val response = call()
        // Any response that fails this check becomes FailedResponse. If response.e() is null, the
        // !! throws inside the try, and the catch below reports it as ConnectionProblem.
        if (response.E()) right(response)
        else left(
            HttpError.FailedResponse(
                statusCode = response.o(),
                headers = response.D(),
                body = response.e()!!.D()
            )
        )
    } catch (e: java.lang.Exception) {
        recordException(e)
        val message = e.message ?: "No information"
        // Only SocketTimeoutException becomes Timeout; every other exception becomes
        // ConnectionProblem. A null message is replaced by "No information".
        if (e is SocketTimeoutException) left(HttpError.Timeout(message))
        else left(HttpError.ConnectionProblem(message))
    }
