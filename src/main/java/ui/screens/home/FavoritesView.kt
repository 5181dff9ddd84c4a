package ui.screens.home

import adapters.FavoritesAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import api.SessionStore
import app.AppContainer
import com.galrinex.galrinex_android.R
import com.galrinex.sdk.ui.RxLayout
import app.dialog.AddFavoriteDialog
import extensions.hideKeyboard
import extensions.rxActivity
import extensions.setVisibleIf
import favorites.FavoriteActionsListener
import kotlinx.android.synthetic.main.view_favorites.view.*
import model.Favorite
import touch.FavoritesTouchCallback

/**
 * Shows the stored favorites, with drag-to-reorder, removal and an add dialog.
 */
class FavoritesView(context: Context, attrs: AttributeSet) : RxLayout(context, attrs), FavoriteActionsListener {
    private var itemTouchHelper: ItemTouchHelper? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        addFavoriteButton.setOnClickListener(::onAddClick)
        val decoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
            setDrawable(context.resources.getDrawable(R.drawable.divider))
        }
        favorites_recyclerview.addItemDecoration(decoration)

        // Each emission of the favorites list updates the adapter and the empty state.
        bind(this, AppContainer.of(this).store.favoritesObservable()) {
            setupFavoritesAdapter(it)
        }
    }

    override fun startDrag(holder: RecyclerView.ViewHolder) {
        itemTouchHelper?.startDrag(holder)
    }

    /**
     * Removes the item from the store's list itself, tells the adapter, and saves the list. Edit
     * mode ends when the list becomes empty.
     */
    override fun removeFavorite(position: Int) {
        val favorites = AppContainer.of(this).store.favorites.apply {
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
     * Does nothing until an adapter exists.
     */
    fun setEditing(isEditing: Boolean) {
        (favorites_recyclerview.adapter as FavoritesAdapter?)?.setEditMode(isEditing)
    }

    /**
     * True only while the adapter is in edit mode. False before an adapter exists.
     */
    fun hasSelectedItems(): Boolean {
        val adapter = favorites_recyclerview.adapter as FavoritesAdapter?
        return adapter?.isEditMode ?: false
    }

    private fun setupFavoritesAdapter(favorites: ArrayList<Favorite>) {
        updateEmptyState(favorites)

        val adapter = favorites_recyclerview.adapter
        // The adapter is created on the first emission and reused afterwards.
        if (adapter != null) {
            (adapter as FavoritesAdapter).setFavorites(favorites)
        } else {
            favorites_recyclerview.adapter = FavoritesAdapter(context, favorites, this) {
                (rxActivity as HomeActivity).onDeeplinkCode(it.code)
            }
        }

        // The touch helper is attached once and stays bound to the first adapter.
        if (itemTouchHelper == null) {
            val favoritesAdapter = favorites_recyclerview.adapter as FavoritesAdapter
            val callback = FavoritesTouchCallback(favoritesAdapter)
            itemTouchHelper = ItemTouchHelper(callback).apply {
                attachToRecyclerView(favorites_recyclerview)
            }
        }
    }

    private fun updateEmptyState(favorites: ArrayList<Favorite>) {
        setVisibleIf(favorites_recyclerview, favorites.isNotEmpty())
        setVisibleIf(favorites_view_empty_holder, favorites.isEmpty())
    }

    private fun onAddClick(v: View) {
        showAddFavoriteDialog()
    }

    private fun showAddFavoriteDialog() {
        AddFavoriteDialog(rxActivity) {
            rxActivity.hideKeyboard()

            // Blank input is ignored. A favorite already in the list, by equality, is not added
            // again.
            if (it.isNotEmpty()) {
                with(AppContainer.of(this@FavoritesView).store.favorites) {
                    val favorite = Favorite(it)
                    if (!contains(favorite)) {
                        add(favorite)
                        AppContainer.of(this@FavoritesView).store.updateFavorites(this)
                    }
                }
            }
        }
    }
}
