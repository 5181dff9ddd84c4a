/*
 * Maps an HttpError to a DomainError. Each FailedResponse status is matched against a fixed set of
 * codes, and for 400, 403 and 500 the JSON error body is also parsed. The other HttpError kinds
 * map by type and keep their message, where they have one. Anything unmatched, such as a
 * FailedResponse with status 502 or 404, becomes Unknown holding the original error.
 */
package api

import app.deeplink.recordException
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

fun toDomainError(e: HttpError): DomainError =
    try {
        when {
            // The branches are tried in order, and status checks run before the type checks; each
            // status check also requires FailedResponse.
            e.isBadRequest() -> {
                // The cast holds because isBadRequest already checked the type, and parseErrorBody
                // may return null, which is passed on inside BadRequest.
                val error = (e as HttpError.FailedResponse).parseErrorBody()
                DomainError.BadRequest(error)
            }
            e.isForbidden() -> {
                val error = (e as HttpError.FailedResponse).parseErrorBody()
                DomainError.Forbidden(error)
            }
            // These three statuses carry no parsed body.
            e.isMethodNotAllowed() -> DomainError.MethodNotAllowed
            e.isNotAcceptable() -> DomainError.NotAcceptable
            e.isUnsupportedMediaType() -> DomainError.UnsupportedMediaType
            e.isServerError() -> {
                val error = (e as HttpError.FailedResponse).parseErrorBody()
                DomainError.ServerError(error)
            }
            // Timeout's message is private, so it is dropped here.
            e is HttpError.Timeout -> DomainError.Timeout
            e is HttpError.InvalidContent -> DomainError.InvalidContent(e.message)
            e is HttpError.ConnectionProblem -> DomainError.ConnectionProblem(e.message)
            else -> DomainError.Unknown(e)
        }
    } catch (exception: JsonSyntaxException) {
        // If reading the body throws JsonSyntaxException, it is recorded and the original HttpError is kept inside
        // Unknown.
        exception.recordException()
        // Only JsonSyntaxException is caught here, and any other exception from parsing propagates
        // to the caller.
        DomainError.Unknown(e)
    }

private fun HttpError.isBadRequest(): Boolean =
    this is HttpError.FailedResponse && statusCode == 400

private fun HttpError.isForbidden(): Boolean =
    this is HttpError.FailedResponse && statusCode == 403

private fun HttpError.isMethodNotAllowed(): Boolean =
    this is HttpError.FailedResponse && statusCode == 405

private fun HttpError.isNotAcceptable(): Boolean =
    this is HttpError.FailedResponse && statusCode == 406

private fun HttpError.isUnsupportedMediaType(): Boolean =
    this is HttpError.FailedResponse && statusCode == 415

/**
 * Only 500 matches, so 502 and 503 fall through to Unknown.
 */
private fun HttpError.isServerError(): Boolean =
    this is HttpError.FailedResponse && statusCode == 500

fun HttpError.FailedResponse.parseErrorBody(): ErrorBody? {
    // This uses a new Gson instance, not the one held in HttpConfig. An empty body gives null.
    return Gson().fromJson(body, ErrorBody::class.java)
}
