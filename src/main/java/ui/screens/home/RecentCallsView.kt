/*
 * Lists recent calls from the store, merging runs of consecutive calls that share a code into one
 * group and showing the newest groups first. RecentCallsBinder rebuilds the groups and sets a
 * fresh adapter on every emission. It shows an empty placeholder when the list is empty. Clicking
 * a row's info opens RecentsActivity for that code. Clicking a row itself re-opens the code
 * through HomeActivity, but only for codes that are not location codes.
 */
package ui.screens.home

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.widget.RelativeLayout

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import app.ui.RecentCallsAdapter

import app.AppContainer

import app.deeplink.getRxActivity
import app.deeplink.setVisibleIf

import com.galrinex.galrinex_android.R
import com.galrinex.sdk.ui.RxLayout

import model.RecentCall
import model.RecentCallGroup

import ui.screens.settings.RecentsActivity

class RecentCallsView(context: Context, attrs: AttributeSet) : RxLayout(context, attrs) {
    /**
     * Passes the group's code and location flag as extras, which is all RecentsActivity receives.
     */
    private val callListener = object : RecentCallsAdapter.RecentCallListener {
        override fun onInfoClick(call: RecentCallGroup) {
            val intent = Intent(context, RecentsActivity::class.java)
            intent.putExtra("galrinex.CODE", call.code)
            intent.putExtra("galrinex.IS_LOCATION", call.isLocationCode)
            this@RecentCallsView.getRxActivity().startActivity(intent)
        }

        override fun onItemClick(call: RecentCallGroup) {
            // Location codes are not opened on click. This branch also requires the hosting
            // activity to be a HomeActivity, because it casts to it.
            if (!call.isLocationCode) {
                (this@RecentCallsView.getRxActivity() as HomeActivity).onDeeplinkCode(call.code)
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        val divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        divider.setDrawable(context.resources.getDrawable(R.drawable.divider))
        findViewById<RecyclerView>(R.id.recent_calls_recyclerview)
            .addItemDecoration(divider)

        bind(AppContainer.from(context).store.recentCallsObservable, RecentCallsBinder())
    }

    /**
     * Turns the flat call list into groups and redraws the list.
     */
    private inner class RecentCallsBinder: (ArrayList<RecentCall>) -> Unit {
        override fun invoke(calls: ArrayList<RecentCall>) {
            val recentCallGroups = ArrayList<RecentCallGroup>()
            if (calls.isNotEmpty()) {
                // group consecutive calls with the same code
                var code: String = ""
                var counter = 0
                var firstCall = calls.first()
                // code starts empty, so the first call only increments the counter. A group is
                // closed when the code changes, and the last run is added after the loop. For
                // example, codes A, A, B give group A with count 2, built from the first A, and
                // group B with count 1. Non-consecutive repeats such as A, B, A give three groups.
                for (call in calls) {
                    if (code.isNotEmpty() && call.code != code) {
                        recentCallGroups.add(RecentCallGroup(
                                firstCall.code, counter, firstCall.timestamp, firstCall.duration, firstCall.direction, firstCall.isLocationCode
                        ))
                        counter = 1
                        firstCall = call
                    } else {
                        counter++
                    }
                    code = call.code
                }

                // Each group takes its timestamp, duration and direction from the first call of
                // its run.
                recentCallGroups.add(RecentCallGroup(firstCall.code, counter, firstCall.timestamp, firstCall.duration, firstCall.direction, firstCall.isLocationCode))
            }

            // reverse sort
            if (recentCallGroups.size > 1) {
                recentCallGroups.sortWith(TimestampComparator())
            }

            // Visibility is decided from the raw call list, not from the groups. The two are empty
            // together, though.
            findViewById<RelativeLayout>(R.id.recent_calls_empty_holder).setVisibleIf(calls.isEmpty())
            findViewById<RecyclerView>(R.id.recent_calls_recyclerview).setVisibleIf(calls.isNotEmpty())

            findViewById<RecyclerView>(R.id.recent_calls_recyclerview).adapter = RecentCallsAdapter(
                    context, recentCallGroups, callListener
            )
        }

        /**
         * The arguments are compared in reversed order, so groups sort from newest timestamp to
         * oldest.
         */
        inner class TimestampComparator: Comparator<RecentCallGroup> {
            override fun compare(o1: RecentCallGroup, o2: RecentCallGroup) = compareValues(
                    o2.timestamp, o1.timestamp
            )
        }
    }
}
