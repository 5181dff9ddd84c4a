/*
 * Shows the info screen locked to portrait under the wrapped locale, and makes its learn-more text
 * open a URL read from a string resource. The click listener hands the activity to a companion
 * helper, which reads the URL only when the link is clicked, through the same wrapped context.
 */
package ui.screens.settings

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.base.BaseActivity
import app.deeplink.applyPortraitLock
import app.deeplink.openLink
import com.galrinex.galrinex_android.R
import locale.LocaleWrapper
import com.galrinex.galrinex_android.R.id as ResourceIds

class InfoActivity : BaseActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.info_view)
        applyPortraitLock()

        // setContentView must run first, or findViewById returns null and this line throws.
        findViewById<TextView>(ResourceIds.learnMoreLink).setOnClickListener { openLearnMoreUrl(this, it) }
    }

    companion object {
        private fun openLearnMoreUrl(activity: InfoActivity, view: View) {
            activity.openLink(activity.getString(R.string.info_screen_direct_learn_more_url))
        }
    }
}
