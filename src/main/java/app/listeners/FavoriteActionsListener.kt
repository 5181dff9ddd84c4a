package app.listeners

import androidx.recyclerview.widget.RecyclerView

/**
 * What a favorites row asks of its list: remove the row, or start dragging it.
 */
interface FavoriteActionsListener {
    fun onRemove(position: Int)
    fun onDragStart(holder: RecyclerView.ViewHolder)
}
