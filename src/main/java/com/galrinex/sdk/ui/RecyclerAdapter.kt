/*
 * Keeps a list of ListItems and uses each one's layoutId as its view type. This way
 * onCreateViewHolder inflates that layout directly and onBindViewHolder runs the item's show
 * lambda on the inflated view.
 */
package com.galrinex.sdk.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

internal class RecyclerAdapter : RecyclerView.Adapter<ViewHolder>() {

    private val items = ArrayList<ListItem>()

    fun addItem(item: ListItem) {
        items.add(item)
        // After the add, itemCount - 1 is the index of the new item.
        notifyItemInserted(itemCount - 1)
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        // Items sharing a layout id share a view type, so their views can be reused for one
        // another.
        return items[position].layoutId
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
        LayoutInflater.from(parent.context).inflate(
            viewType, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = items[position].show(holder.itemView)
}
