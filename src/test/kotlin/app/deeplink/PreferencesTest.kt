package app.deeplink

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {

    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun codeValidationRegexFallsBackToDefaultThenReadsTheStoredOne() {
        assertEquals("^[a-zA-Z0-9]+$", context.getValidationRegex())

        context.editPreferences("galrinex.prefs.code_validation_regex" to "^[a-z]{3,}$").apply()

        assertEquals("^[a-z]{3,}$", context.getValidationRegex())
    }
}
