/*
 * Shows the about screen in portrait under the wrapped locale, and fills its version text by
 * formatting the about-screen version string with two fixed values.
 */
package ui.screens.settings

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import app.base.BaseActivity
import app.deeplink.applyPortraitLock
import com.galrinex.galrinex_android.R
import locale.LocaleWrapper
import com.galrinex.galrinex_android.R.id as ResourceIds

class AboutActivity : BaseActivity() {

    override fun attachBaseContext(newBase: Context) {
        // Wrapping happens before super so that resources, including the getString call in
        // onCreate, resolve through the wrapped context.
        super.attachBaseContext(LocaleWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.about_view)
        applyPortraitLock()

        val versionText: TextView = findViewById(ResourceIds.versionText)
        // The string resource needs two format placeholders, filled in order with the text and
        // then the integer.
        versionText.text = getString(R.string.about_screen_version).format(
            "6.8.4",
            371
        )
    }
}
