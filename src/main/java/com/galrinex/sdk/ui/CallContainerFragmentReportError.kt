/*
 * Logs a socket or connection error, then chooses a recovery by exception type and by whether
 * isOurConnectionOK is set. While it is unset, every type retries the socket. SSL errors also stop
 * pings and mark the connection down first.
 */
package com.galrinex.sdk.ui

import com.galrinex.sdk.extensions.logCs
import java.net.ConnectException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

internal class CallContainerFragmentReportError(val throwable: Throwable, val fragment: CallContainerFragment) : () -> Unit {

    override fun invoke() {
        "CallContainerFragment $throwable".logCs()
        throwable.logCs()

        when (throwable) {
            is UnknownHostException -> {
                // Keep retrying the socket until our connection is established.
                if (!CallContainerFragment.isOurConnectionOK) {
                    fragment.tryReconnectingSocket()
                } else {
                    // Once the connection is established, a failed host lookup ends the call
                    // through disconnectNoConnection instead of retrying.
                    fragment.disconnectNoConnection()
                }
            }
            is SSLException -> {
                // Passing null clears every pending ping callback and message on the handler.
                fragment.pingHandler.removeCallbacksAndMessages(null)

                // The drop is reported before the retry, whatever the value of isOurConnectionOK.
                fragment.connectionChanged(false)
                fragment.tryReconnectingSocket()

            }
            is ConnectException -> {
                if (!CallContainerFragment.isOurConnectionOK) {
                    fragment.tryReconnectingSocket()
                } else {
                    // ConnectException and all other errors share this path, and only
                    // UnknownHostException uses disconnectNoConnection.
                    fragment.disconnectWithoutBackgrounding()
                }
            }
            else -> if (!CallContainerFragment.isOurConnectionOK) {
                fragment.tryReconnectingSocket()
            } else {
                fragment.disconnectWithoutBackgrounding()
            }
        }
    }

}
