/*
 * Shows the saved favorites in a RecyclerView, with an edit mode that reveals remove and drag
 * controls on each row. The adapter holds the list and the editMode flag, and every bind passes
 * both to FavoriteViewHolder. The holder sends row taps to itemClickHandler and sends remove or
 * drag touches to actionsListener. Reordering arrives through onItemMove, which swaps entries,
 * updates the view and writes the new order to SessionStore. Removals and full replacements arrive
 * as a new list that is already updated.
 */
package app.ui

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.MotionEventCompat
import androidx.recyclerview.widget.RecyclerView
import api.SessionStore
import app.deeplink.setVisibleIf
import app.listeners.BackgroundStyled
import app.listeners.FavoriteActionsListener
import app.listeners.FavoriteListListener
import com.galrinex.galrinex_android.R
import java.util.Collections
import model.Favorite

internal class FavoritesAdapter(
  private val context: Context,
  private var favorites: List<Favorite>,
  private val actionsListener: FavoriteActionsListener,
  private val itemClickHandler: (Favorite) -> Unit
) : RecyclerView.Adapter<FavoritesAdapter.FavoriteViewHolder>(), FavoriteListListener {
  /**
   * Shared by all rows, so a change shows only once rows are rebound, which is why setEditMode
   * refreshes the whole data set.
   */
  private var editMode = false

  override fun onBindViewHolder(viewHolder: FavoriteViewHolder, position: Int) {
    viewHolder.bindFavorite(favorites[position], editMode)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoriteViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.favorite, parent, false)
    return FavoriteViewHolder(context, view, actionsListener, itemClickHandler)
  }

  override fun getItemCount(): Int = favorites.size

  override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
    // Swaps only the two given slots; moving 2 to 3 exchanges those two entries. The whole list is
    // then saved, so storage matches the displayed order after every move.
    Collections.swap(favorites, fromPosition, toPosition)
    notifyItemMoved(fromPosition, toPosition)
    SessionStore(context).saveFavorites(favorites as ArrayList<Favorite>)
    // Returning true reports the move to the caller as accepted.
    return true
  }

  /**
   * The caller passes the list with the item already taken out; the view is told of the removal
   * before the new list replaces the old one.
   */
  fun onItemRemoved(position: Int, updatedFavorites: List<Favorite>) {
    notifyItemRemoved(position)
    favorites = updatedFavorites
  }

  fun setEditMode(isEditMode: Boolean) {
    editMode = isEditMode
    notifyDataSetChanged()
  }

  fun isEditMode(): Boolean = editMode

  fun setFavorites(favorites: List<Favorite>) {
    this.favorites = favorites
    notifyDataSetChanged()
  }

  internal class FavoriteViewHolder(
    private val context: Context,
    private val view: View,
    private val actionsListener: FavoriteActionsListener,
    private val itemClickHandler: (Favorite) -> Unit
  ) : RecyclerView.ViewHolder(view), BackgroundStyled {

    override fun setSelectableBackground() {
      val attr = TypedValue()
      context.theme.resolveAttribute(android.R.attr.selectableItemBackground, attr, true)
      itemView.setBackgroundResource(attr.resourceId)
    }

    override fun setSelectedBackground() {
      itemView.setBackgroundResource(R.color.selector_foreground)
    }

    fun bindFavorite(item: Favorite, editMode: Boolean): View {
      itemView.findViewById<TextView>(R.id.favorite_code).text = item.code

      val removeButton = itemView.findViewById<ImageView>(R.id.favorite_remove)
      removeButton.setVisibleIf(editMode)

      val moveButton = itemView.findViewById<ImageView>(R.id.favorite_move)
      moveButton.setVisibleIf(editMode)

      removeButton.setOnClickListener {
        // layoutPosition is read at click time, not captured at bind, so after moves the removal
        // uses the row's current slot.
        actionsListener.onRemove(layoutPosition)
      }

      itemView.setOnClickListener { itemClickHandler(item) }

      // Only ACTION_DOWN starts a drag, handing this holder to the listener; returning false
      // leaves the touch unconsumed for other handlers.
      moveButton.setOnTouchListener { _, event ->
        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
          actionsListener.onDragStart(this)
        }
        false
      }

      return itemView
    }
  }
}
