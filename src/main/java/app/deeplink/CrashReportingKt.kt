/*
 * Forwards a Throwable to Firebase Crashlytics as a non-fatal report.
 */
package app.deeplink

import com.google.firebase.crashlytics.FirebaseCrashlytics

fun Throwable.recordException() {
    FirebaseCrashlytics.getInstance().recordException(this)
}
