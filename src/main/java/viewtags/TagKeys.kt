package viewtags

import com.galrinex.galrinex_android.R

/**
 * Keys for View.setTag(key, value); a key must be a resource id.
 */
object TagKeys {
    val viewTag = R.id.view_tag
}

/**
 * A value kept on a view under TagKeys.viewTag.
 */
interface ViewTag
