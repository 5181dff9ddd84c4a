/*
 * Builds a home-screen list widget and turns its taps into launches of HomeActivity. onUpdate
 * calls populateWidget, which attaches WidgetService as the list adapter and points the title,
 * empty view and rows back at this provider. onReceive stores the context, then sends row taps to
 * handleFavoriteClick and title or empty-view taps to handleOpenAction, which share one click
 * cooldown.
 */
package providers

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.widget.RemoteViews

import com.galrinex.galrinex_android.R
import com.galrinex.sdk.Galrinex

import services.WidgetService

import ui.screens.home.HomeActivity

class MyWidgetListProvider : AppWidgetProvider() {
    companion object {
        /**
         * Kept in the companion so the cooldown is shared by every provider instance in the
         * process rather than reset with each new instance.
         */
        private var clickAllowed = true
        private fun enableClicks() {
            clickAllowed = true
        }
    }

    private val openFavoritesAction = "open_favorites"
    private val resetDelayMillis = 3000L
    private val handler = Handler()

    lateinit var context: Context
    lateinit var remoteViews: RemoteViews

    private fun bindClickIntent(viewId: Int) {
        // Targets this provider with the open_favorites action; with request code 0 and
        // FLAG_UPDATE_CURRENT, every view bound here shares one PendingIntent.
        val intent = Intent(context, MyWidgetListProvider::class.java)
        intent.action = openFavoritesAction
        val pendingIntentFlag: Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, pendingIntentFlag)
        remoteViews.setOnClickPendingIntent(viewId, pendingIntent)
    }

    // Ignores further widget clicks until resetDelayMillis has passed.
    private fun startCooldown() {
        clickAllowed = false
        handler.removeCallbacksAndMessages(null)
        // For example, a tap at 0 ms blocks further taps until enableClicks runs at 3000 ms.
        handler.postDelayed({ enableClicks() }, resetDelayMillis)
    }

    private fun handleFavoriteClick(intent: Intent) {
        if (!clickAllowed) return
        startCooldown()

        Galrinex.endCall()
        // Filled in from the tapped row's fill-in intent merged into the template from
        // populateWidget; null if the row set no such extra.
        val code = intent.getStringExtra("galrinex.CALL_FROM_WIDGET")
        HomeActivity.setFavoritesOnReturn(false)
        val openHomeActivity = Intent(context, HomeActivity::class.java)
        openHomeActivity.putExtra("galrinex.CALL_FROM_WIDGET", code)
        // Clearing the task makes HomeActivity the root of a fresh task, and NEW_TASK is required
        // because a receiver context has no activity task.
        openHomeActivity.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
        )
        context.startActivity(openHomeActivity)
    }

    private fun populateWidget(context: Context) {
        this.context = context
        remoteViews = RemoteViews(context.packageName, R.layout.widget_layout)
        val adapter = Intent(context, WidgetService::class.java)
        // Using the intent's own URI as its data keeps this adapter intent distinct when intents
        // are compared by filterEquals.
        adapter.data = Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME))
        remoteViews.setRemoteAdapter(R.id.widget_list, adapter)

        // On API 31+ the template must be mutable so the rows' fill-in intents can add their
        // action and extras.
        val pendingIntentFlag =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            else
                PendingIntent.FLAG_UPDATE_CURRENT
        val pendingIntent = PendingIntent.getBroadcast(
            context, 0,
            Intent(context, MyWidgetListProvider::class.java),
            pendingIntentFlag
        )
        remoteViews.setPendingIntentTemplate(R.id.widget_list, pendingIntent)
        remoteViews.setEmptyView(R.id.widget_list, R.id.widget_list_empty)

        bindClickIntent(R.id.widget_list_empty)
        bindClickIntent(R.id.widget_title)

        val widget = ComponentName(context, MyWidgetListProvider::class.java)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Covers every placed instance of this widget, not only the ids passed to onUpdate.
        val appWidgetIds = appWidgetManager.getAppWidgetIds(widget)
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews)
        // Makes the list reload its rows through the remote adapter.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list)
    }

    private fun handleOpenAction() {
        if (!clickAllowed) return
        startCooldown()

        Galrinex.endCall()
        HomeActivity.setLaunchedFromWidget(true)
        val openHomeActivity = Intent(context, HomeActivity::class.java)
        openHomeActivity.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
        )
        context.startActivity(openHomeActivity)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Set first because both click handlers read the lateinit context; other actions, widget
        // updates included, go to the superclass, which calls onUpdate.
        this.context = context
        when (intent.action) {
            "favorite_widget_click" -> handleFavoriteClick(intent)
            openFavoritesAction -> handleOpenAction()
            else -> super.onReceive(context, intent)
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        populateWidget(context)
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }
}
