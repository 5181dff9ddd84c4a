/*
 * Hosts the call screen, a full-screen activity holding one CallContainerFragment that receives
 * its back presses. On a fresh start, onCreate creates the fragment from the launching intent and
 * adds it. After recreation, onCreate finds the fragment that the fragment manager restored, so
 * fragment is set before any back press.
 */
package com.galrinex.sdk.ui

import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.galrinex.sdk.R
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class CallActivity : AppCompatActivity() {
    internal lateinit var fragment: CallContainerFragment

    private fun transparentStatusBar() {
        window.statusBarColor = ContextCompat.getColor(applicationContext, R.color.grv_status_bar_transparent)
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context with ViewPump lets its interceptors act on the views inflated
        // in this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onBackPressed() {
        // The default back handling never runs: back leaves the chat if it is shown, and otherwise
        // disconnects.
        if (fragment.isChatVisible) {
            fragment.returnFromChat()
        } else {
            fragment.disconnectWithoutBackgrounding()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies when the layout inflates.
        setTheme(R.style.GrvAppTheme_FullScreen)
        super.onCreate(savedInstanceState)

        // The window resizes when the keyboard opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        setContentView(R.layout.grv_activity_call)
        if (savedInstanceState == null) {
            fragment = CallContainerFragment.getInstance(intent)
            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit()
        } else {
            fragment = supportFragmentManager.findFragmentById(R.id.fragment_container) as CallContainerFragment
        }

        transparentStatusBar()
    }
}
