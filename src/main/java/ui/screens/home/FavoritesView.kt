/*
 * Shows the saved favorite codes in a list that can be reordered, trimmed and added to. Each
 * emission of the store's favorites observable refreshes the empty placeholder and either builds
 * the adapter, with this view as its listener, or hands it the new list. The ItemTouchHelper is
 * made once, after the first adapter exists, and drags are started through onDragStart. Removal
 * updates the adapter, persists the list and leaves edit mode when the list empties, while adding
 * goes through a dialog and the store.
 */
package ui.screens.home

import app.ui.FavoritesAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import api.SessionStore
import app.AppContainer
import com.galrinex.galrinex_android.R
import com.galrinex.sdk.extensions.keepLabelsWithControls
import com.galrinex.sdk.ui.RxLayout
import app.dialog.AddFavoriteDialog
import app.deeplink.hideKeyboard
import app.deeplink.getRxActivity
import app.deeplink.setVisibleIf
import app.listeners.FavoriteActionsListener
import model.Favorite
import touch.FavoritesTouchCallback

class FavoritesView(context: Context, attrs: AttributeSet) : RxLayout(context, attrs), FavoriteActionsListener {
    /**
     * Stays null until the first favorites emission, so onDragStart does nothing before then.
     */
    private var itemTouchHelper: ItemTouchHelper? = null
    private val rxActivity get() = getRxActivity()
    private val addFavoriteButton: View get() = findViewById(R.id.addFavoriteButton)
    private val favorites_recyclerview: RecyclerView get() = findViewById(R.id.favorites_recyclerview)
    private val favorites_view_empty_holder: ViewGroup get() = findViewById(R.id.favorites_view_empty_holder)

    override fun onFinishInflate() {
        super.onFinishInflate()

        addFavoriteButton.setOnClickListener(::onAddClick)
        // The words under each row's remove and move handles show only with the handles.
        keepLabelsWithControls()
        val decoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
            setDrawable(context.resources.getDrawable(R.drawable.divider))
        }
        favorites_recyclerview.addItemDecoration(decoration)

        bind(AppContainer.from(context).store.favoritesObservable) {
            setupFavoritesAdapter(it)
        }
    }

    override fun onDragStart(holder: RecyclerView.ViewHolder) {
        itemTouchHelper?.startDrag(holder)
    }

    /**
     * position indexes the store's list; removeAt throws if it is out of range. This path persists
     * through SessionStore, while adding goes through store.updateFavorites.
     */
    override fun onRemove(position: Int) {
        val favorites = AppContainer.from(context).store.getFavorites().apply {
            removeAt(position)
        }

        (favorites_recyclerview.adapter as FavoritesAdapter).run {
            onItemRemoved(position, favorites)
        }

        SessionStore(context).saveFavorites(favorites)
        updateEmptyState(favorites)

        if (favorites.isEmpty()) {
            setEditing(false)
        }
    }

    /**
     * Safe to call before any adapter exists; it then does nothing.
     */
    fun setEditing(isEditing: Boolean) {
        (favorites_recyclerview.adapter as FavoritesAdapter?)?.setEditMode(isEditing)
    }

    /**
     * Reports the adapter's edit mode, and false when no adapter is set yet.
     */
    fun hasSelectedItems(): Boolean {
        val adapter = favorites_recyclerview.adapter as FavoritesAdapter?
        return adapter?.isEditMode() ?: false
    }

    private fun setupFavoritesAdapter(favorites: ArrayList<Favorite>) {
        updateEmptyState(favorites)

        val adapter = favorites_recyclerview.adapter
        // Later emissions reuse the existing adapter; tapping a row passes that favorite's code to
        // HomeActivity.onDeeplinkCode.
        if (adapter != null) {
            (adapter as FavoritesAdapter).setFavorites(favorites)
        } else {
            favorites_recyclerview.adapter = FavoritesAdapter(context, favorites, this) {
                (rxActivity as HomeActivity).onDeeplinkCode(it.code)
            }
        }

        // Created only once, after the block above ensures an adapter exists, because the callback
        // is built around that adapter.
        if (itemTouchHelper == null) {
            val favoritesAdapter = favorites_recyclerview.adapter as FavoritesAdapter
            val callback = FavoritesTouchCallback(favoritesAdapter)
            itemTouchHelper = ItemTouchHelper(callback).apply {
                attachToRecyclerView(favorites_recyclerview)
            }
        }
    }

    /**
     * The list and the placeholder get opposite conditions, so an empty list shows only the
     * placeholder.
     */
    private fun updateEmptyState(favorites: ArrayList<Favorite>) {
        favorites_recyclerview.setVisibleIf(favorites.isNotEmpty())
        favorites_view_empty_holder.setVisibleIf(favorites.isEmpty())
    }

    private fun onAddClick(v: View) {
        showAddFavoriteDialog()
    }

    /**
     * The dialog's callback gets the entered text: the keyboard is hidden first, empty text is
     * ignored, and a Favorite already in the list, as judged by its equals, is not added again.
     */
    private fun showAddFavoriteDialog() {
        AddFavoriteDialog(rxActivity) {
            rxActivity.hideKeyboard()

            if (it.isNotEmpty()) {
                with(AppContainer.from(context).store.getFavorites()) {
                    val favorite = Favorite(it)
                    if (!contains(favorite)) {
                        add(favorite)
                        AppContainer.from(context).store.updateFavorites(this)
                    }
                }
            }
        }
    }
}
