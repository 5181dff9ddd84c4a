/*
 * Stores a ViewTag on a view under the TagKeys.viewTag key.
 */
package viewtags

import android.view.View

fun View.setViewTag(tag: ViewTag) {
    setTag(TagKeys.viewTag, tag)
}
