package api

import app.deeplink.logWarning

/**
 * What an HttpError means to the app (toDomainError). Only 400, 403 and 500 carry the server's
 * ErrorBody, null when the body was empty.
 */
sealed class DomainError {
    class BadRequest(val body: ErrorBody?) : DomainError()
    object Unauthorized : DomainError()
    class Forbidden(val body: ErrorBody?) : DomainError()
    object NotFound : DomainError()
    object MethodNotAllowed : DomainError()
    object NotAcceptable : DomainError()
    object Conflict : DomainError()
    object UnsupportedMediaType : DomainError()
    class ServerError(val body: ErrorBody?) : DomainError()
    object Timeout : DomainError()
    object NoNetwork : DomainError()
    object Cancelled : DomainError()
    class InvalidContent(val message: String) : DomainError()
    class ConnectionProblem(val message: String) : DomainError()
    class Unknown(val error: HttpError) : DomainError()

    /**
     * Logs which error it was.
     */
    fun handle() = "domain error ${javaClass.simpleName}".logWarning()
}

/**
 * The JSON body of a 400, 403 or 500 response, such as {"code":"security.signup_conflicting_email"}.
 */
data class ErrorBody(val code: String?)
