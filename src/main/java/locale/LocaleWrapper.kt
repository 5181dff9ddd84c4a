package locale

import android.content.Context
import io.github.inflationx.viewpump.ViewPumpContextWrapper

/**
 * Wraps a screen's base context the way HomeActivity does, so the settings screens inflate their
 * views through the same ViewPump context.
 */
object LocaleWrapper {
    fun wrap(context: Context): Context = ViewPumpContextWrapper.wrap(context)
}
