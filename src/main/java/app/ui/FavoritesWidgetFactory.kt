/*
 * Feeds a home-screen widget collection with one row per favorite. The list is reloaded from the
 * app store whenever the collection's data set is refreshed, and each row's tap carries the
 * favorite's code.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import app.AppContainer
import com.galrinex.galrinex_android.R
import model.Favorite

internal class FavoritesWidgetFactory(
  private val context: Context,
  private val intent: Intent
) : RemoteViewsService.RemoteViewsFactory {
  private var favorites = ArrayList<Favorite>()

  override fun onCreate() {
  }

  override fun onDataSetChanged() {
    favorites = AppContainer.from(context).store.getFavorites()
  }

  override fun onDestroy() {
  }

  override fun getCount(): Int = favorites.size

  override fun getViewAt(position: Int): RemoteViews {
    val favorite = favorites[position]
    return RemoteViews(context.packageName, R.layout.favorite_widget_item).apply {
      setTextViewText(R.id.favorite_code, favorite.code)
      // The system merges this fill-in intent into the collection's pending-intent template, so a
      // tap delivers the code under the CALL_FROM_WIDGET extra.
      setOnClickFillInIntent(R.id.favorite_holder, Intent().apply {
        action = "favorite_widget_click"
        putExtra("galrinex.CALL_FROM_WIDGET", favorite.code)
      })
    }
  }

  override fun getLoadingView() = null

  override fun getViewTypeCount(): Int = 1

  override fun getItemId(position: Int): Long = position.toLong()

  /**
   * Item ids are plain positions, which change when the list reorders, so they are not reported as
   * stable.
   */
  override fun hasStableIds(): Boolean = false
}
