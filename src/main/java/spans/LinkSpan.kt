package spans

import android.text.style.URLSpan
import android.view.View
import app.deeplink.openUrl

/**
 * A link that opens in a custom tab or browser through openUrl, never back in this app.
 */
class LinkSpan(url: String) : URLSpan(url) {
    override fun onClick(widget: View) {
        widget.context.openUrl(url)
    }
}
