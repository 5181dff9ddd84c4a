/*
 * Plain RecyclerView holder that only wraps its item view.
 */
package com.galrinex.sdk.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
