/*
 * Pairs a layout resource id with a binder that runs on the inflated view.
 */
package com.galrinex.sdk.ui

import android.view.View

data class ListItem(val layoutId: Int, val show: View.() -> Unit)
