/*
 * Validates the client id and call code for Galrinex.initCall and builds the two values that
 * initCall compares with the app's certificate digest. Each validator returns GRV_INIT_OK or a
 * Galrinex error string, and initCall returns the first non-OK result to its caller.
 */
package com.galrinex.sdk

import android.util.Base64
import com.galrinex.sdk.Galrinex.Companion.CALL_CODE_REGEX
import com.galrinex.sdk.Galrinex.Companion.GRV_INIT_INVALID_CALL_CODE
import com.galrinex.sdk.Galrinex.Companion.GRV_INIT_MISSING_CALL_CODE
import com.galrinex.sdk.Galrinex.Companion.GRV_INIT_MISSING_CLIENT_ID
import com.galrinex.sdk.Galrinex.Companion.GRV_INIT_OK
import com.galrinex.sdk.interfaces.CallActions

/**
 * Process-wide state shared between the public Galrinex API and the call screen.
 */
class Internals {

    companion object {

        /**
         * Reassigned by Galrinex.initCall at each call start. It is true only when the package is
         * recognized as the Galrinex app and the extras carry EXTRA_IS_DEBUG set to true.
         */
        internal var isDebug = false
        /**
         * The call control methods in Galrinex return null while this is null.
         */
        internal var callActions: CallActions? = null

        internal const val EXTRA_GCM_TOKEN = "galrinex.private.GCM_TOKEN"
        internal const val EXTRA_DIRECT_CODE = "galrinex.private.DIRECT_CODE"
        internal const val EXTRA_IS_CALLEE = "galrinex.private.IS_CALLEE"
        internal const val EXTRA_IS_DEBUG = "galrinex.private.IS_DEBUG"
        internal const val EXTRA_USER_NAME = "galrinex.private.USER_NAME"
        internal const val EXTRA_SEND_CODE_WITH_RING = "galrinex.private.SEND_CODE_WITH_RING"
        internal const val EXTRA_USER_RECORDER_LAYOUT = "galrinex.private.USER_RECORDER_LAYOUT"
        internal const val EXTRA_REFERRER = "galrinex.private.REFERRER"
        internal const val EXTRA_USER_TOKEN = "galrinex.private.USER_TOKEN"
        internal const val EXTRA_USER_NAME_SECONDARIES = "galrinex.private.USER_NAME_SECONDARIES"

        /**
         * Joins two decoded parts. The Base64 text of the second part is reversed before it is
         * decoded.
         */
        internal fun getGalrinexDevSignature(): String {
            val s1 = String(Base64.decode("RFJzZ1JLeDg5a0ZIcg==", Base64.DEFAULT))
            val s2 = String(Base64.decode("9sWbBVlR1hjMkZzZ1xWU".reversed(), Base64.DEFAULT))
            return s1 + s2
        }

        /**
         * Built the other way round: the first part is a reversed literal, and the second is
         * decoded first and then reversed.
         */
        internal fun getGalrinexSignature(): String {

            val s1 = "i9Spa0xZtUsDyv".reversed()
            val s2 = String(Base64.decode("PUU0dE9ZalRhZ2xYd3U=", Base64.DEFAULT)).reversed()
            return s1 + s2
        }

        internal fun isCodeValid(c: String): Boolean {

            val callCode = c.removePrefix("@")
            return callCode.matches(CALL_CODE_REGEX.toRegex())
        }

        internal fun validateApiAuth(clientId: String): String {

            // Only emptiness is checked. The Builder already trims the id, so input made only of
            // whitespace counts as missing.
            return if (clientId.isEmpty())
                GRV_INIT_MISSING_CLIENT_ID
            else
                GRV_INIT_OK
        }

        internal fun validateCallCode(callCode: String, isGrv: Boolean): String {

            if (callCode.isEmpty()) {

                return GRV_INIT_MISSING_CALL_CODE
            }

            // The Galrinex app skips the pattern check, so any non-empty code is accepted for it.
            return if (isGrv || isCodeValid(callCode)) GRV_INIT_OK else GRV_INIT_INVALID_CALL_CODE
        }
    }
}
