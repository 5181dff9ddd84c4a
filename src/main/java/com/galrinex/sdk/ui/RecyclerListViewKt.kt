/*
 * Wraps a layout id and a view binder into a ListItem.
 */
@file:JvmName("RecyclerListViewKt")

package com.galrinex.sdk.ui

import android.view.View

inline fun showAs(layoutId: Int, noinline show: View.() -> Unit): ListItem {
    return ListItem(layoutId, show)
}
