/*
 * Checks the favourites home-screen widget. A widget is created with the shadow AppWidgetManager,
 * and showRows plays the widget host: it turns the WidgetService factory's RemoteViews into rows
 * in a real ListView, so the texts and clicks can be checked. Changing favourites in the store
 * must redraw the widget. Tapping a row must open HomeActivity with the code, and further taps are
 * ignored until 3 s have passed since the last accepted tap.
 */
package providers

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.TextView
import app.AppContainer
import com.galrinex.galrinex_android.R
import model.Favorite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import services.WidgetService
import ui.screens.home.HomeActivity
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MyWidgetListProviderTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))
    private val store = AppContainer.from(context).store
    /**
     * A getter, so each read takes the next started activity; it returns null when none was
     * started since the last read.
     */
    private val started get() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** What the widget host puts in the list: the rows WidgetService's factory hands out. */
    private fun showRows(list: ListView): ListView {
        // onDataSetChanged loads the rows before count and getViewAt are asked for them.
        val factory = Robolectric.buildService(WidgetService::class.java).create().get().onGetViewFactory(Intent())
        factory.onDataSetChanged()
        list.adapter = object : BaseAdapter() {
            override fun getCount() = factory.count
            override fun getItem(position: Int) = null
            override fun getItemId(position: Int) = factory.getItemId(position)
            // Each row's RemoteViews is flagged as a collection child, then inflated into the
            // list.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) = factory.getViewAt(position)
                .apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(context, parent)
        }
        // Measuring and laying out at 400 by 400 makes the ListView create its child rows; without
        // it childCount stays 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 400, 400)
        return list
    }

    private fun placeWidget() = widgets.createWidget(MyWidgetListProvider::class.java, R.layout.widget_layout)

    @Test
    fun widgetListsTheFavouritesAndRefreshesWhenTheyChange() {
        // Views are rebuilt on every update, so a refresh gives a new view object that
        // assertNotSame can tell apart.
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        val id = placeWidget()
        val before = widgets.getViewFor(id)

        store.updateFavorites(arrayListOf(Favorite("abc"), Favorite("@dan")))
        // Idling runs the widget update the store change posted.
        shadowOf(Looper.getMainLooper()).idle()

        val after = widgets.getViewFor(id)
        assertNotSame(before, after)
        val list = showRows(after.findViewById(R.id.widget_list))
        assertEquals(listOf("abc", "@dan"), (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.favorite_code).text.toString() })
    }

    @Test
    fun tappingAFavouriteOpensHomeToCallItAndTapsWithinThreeSecondsAreIgnored() {
        store.updateFavorites(arrayListOf(Favorite("abc")))
        val list = showRows(widgets.getViewFor(placeWidget()).findViewById(R.id.widget_list))
        // Clicks the first row the same way the list dispatches a user tap.
        val tap = { list.performItemClick(list.getChildAt(0), 0, 0) }

        tap()
        shadowOf(Looper.getMainLooper()).idle()

        val home = started
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertEquals("abc", home.getStringExtra("galrinex.CALL_FROM_WIDGET"))

        tap()
        // 2.9 s after the first tap nothing has been started, so the second tap was dropped rather
        // than delayed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertNull(started)

        // This brings the time since the first tap to 3 s, after which a tap is accepted again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        tap()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("abc", started.getStringExtra("galrinex.CALL_FROM_WIDGET"))
    }
}
