package api

import com.galrinex.galrinex_android.App
import com.galrinex.galrinex_android.R
import okhttp3.Headers

sealed class HttpError {
    /**
     * The message counts only for equality and hashing, since toString ignores it.
     */
    class Timeout(private val message: String) : HttpError() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Timeout

            if (message != other.message) return false

            return true
        }

        override fun hashCode(): Int {
            return message.hashCode()
        }

        override fun toString(): String {
            // Returns an empty string when there is no context or no resources.
            return App.getAppContext()?.resources?.getString(R.string.login_screen_connection_failed) ?: ""
        }
    }

    class ConnectionProblem(val message: String) : HttpError() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as ConnectionProblem

            if (message != other.message) return false

            return true
        }

        override fun hashCode(): Int {
            return message.hashCode()
        }

        override fun toString(): String {
            return App.getAppContext()?.resources?.getString(R.string.no_internet_connection) ?: ""
        }
    }

    /**
     * body holds the error text already read by execute, and parseErrorBody reads it later.
     * headers is private and is used only by equals and hashCode.
     */
    class FailedResponse(val statusCode: Int, private val headers: Headers, val body: String) : HttpError() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as FailedResponse

            if (statusCode != other.statusCode) return false
            if (headers != other.headers) return false
            if (body != other.body) return false

            return true
        }

        override fun hashCode(): Int {
            var result = statusCode
            result += 31 * result + headers.hashCode()
            result += 31 * result + body.hashCode()
            return result
        }

        /**
         * With no context this returns only the code, for example "503".
         */
        override fun toString(): String {
            return App.getAppContext()?.resources?.run {
                // A 404, for example, falls to else and gives the generic server-error text
                // followed by " 404".
                when (statusCode) {
                    503 -> getString(R.string.login_screen_server_unavailable)
                    403 -> getString(R.string.login_screen_incorrect_credentials)
                    else -> getString(R.string.login_screen_server_error) + " $statusCode"
                }
            } ?: statusCode.toString()
        }
    }

    class InvalidContent(val message: String) : HttpError() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as InvalidContent

            if (message != other.message) return false

            return true
        }

        override fun hashCode(): Int {
            return message.hashCode()
        }

        override fun toString(): String {
            // The raw exception message is appended after the resource text.
            return "${App.getAppContext()?.resources?.getString(R.string.login_screen_bad_content)} $message"
        }
    }

}
