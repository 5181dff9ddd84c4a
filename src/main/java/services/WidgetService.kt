package services

import android.content.Intent
import android.widget.RemoteViewsService
import app.ui.FavoritesWidgetFactory

/**
 * Hands the favourites widget's list its rows.
 */
class WidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        FavoritesWidgetFactory(applicationContext, intent)
}
