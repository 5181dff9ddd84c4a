/*
 * Lists single recent calls without a code. Each row shows a relative time label, a duration, a
 * direction icon and a tint that marks incoming calls of zero duration. As in the grouped list,
 * the constructor stores today's and yesterday's date strings, the week window start and the
 * locale patterns in its own companion object. Every holder reads those values while formatting,
 * so labels stay relative to when the adapter was built.
 */
package app.ui

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.deeplink.formatDate
import app.deeplink.formatShortDate
import app.deeplink.formatDuration
import com.galrinex.galrinex_android.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit
import model.CallDirection
import model.RecentCall

internal class RecentCallsNoCodeAdapter(
  private val context: Context,
  private val calls: List<RecentCall>
) : RecyclerView.Adapter<RecentCallsNoCodeAdapter.NoCodeCallViewHolder>() {

  init {
    val now = System.currentTimeMillis()
    todayDate = now.formatShortDate()
    yesterdayDate = (now - TimeUnit.DAYS.toMillis(1L)).formatShortDate()
    weekStartMillis = computeWeekStart(now)
    datePattern = getDatePattern()
    timePattern = getTimePattern()
  }

  fun getDatePattern(): String =
    (DateFormat.getDateFormat(context) as SimpleDateFormat).toLocalizedPattern()

  // Local midnight six days before the given time.
  fun computeWeekStart(timestamp: Long): Long {
    // Example: at day 10, 15:00, this gives day 4, 00:00 local time, so the weekday form covers today
    // and the six days before.
    val start = Calendar.getInstance().apply {
      timeInMillis = timestamp - TimeUnit.DAYS.toMillis(6L)
      set(Calendar.HOUR_OF_DAY, 0)
      set(Calendar.MINUTE, 0)
      set(Calendar.SECOND, 0)
      set(Calendar.MILLISECOND, 0)
    }
    return start.timeInMillis
  }

  /**
   * "H" gives hours 0–23, so midnight shows as 0.
   */
  fun getTimePattern(): String =
    if (DateFormat.is24HourFormat(context)) "H:mm" else "h:mm a"

  override fun onBindViewHolder(viewHolder: NoCodeCallViewHolder, position: Int) {
    viewHolder.bind(calls[position])
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoCodeCallViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.recent_call_no_code, parent, false)
    return NoCodeCallViewHolder(context, view)
  }

  override fun getItemCount(): Int {
    return calls.size
  }

  internal class NoCodeCallViewHolder(
    private val context: Context,
    private val view: View
  ) : RecyclerView.ViewHolder(view) {

    fun bind(call: RecentCall): View {
      itemView.findViewById<TextView>(R.id.recent_call_time).text = formatTimestamp(call.timestamp.toLong() * 1000)
      itemView.findViewById<TextView>(R.id.recent_call_duration).text = formatDuration(call.duration)

      val directionView = itemView.findViewById<ImageView>(R.id.recent_call_direction)
      directionView.setImageResource(
        when (call.direction) {
          CallDirection.ANONYMOUS -> R.drawable.anonymous_call
          CallDirection.DIRECT_INCOMING -> R.drawable.direct_call_in
          CallDirection.DIRECT_OUTGOING -> R.drawable.direct_call_out
        }
      )

      // Zero or negative durations hide the field, so the text set from formatDuration just above
      // is not shown in that case.
      itemView.findViewById<TextView>(R.id.recent_call_duration).visibility =
        if (call.duration <= 0) View.GONE else View.VISIBLE

      // The tint starts grey and switches to primary only for incoming calls of zero duration. It
      // is applied on every bind to both the icon and the time text, so reused holders never keep
      // an earlier row's color.
      var tintColor = itemView.resources.getColor(com.galrinex.sdk.R.color.grv_text_grey_dark)
      if (call.duration == 0 && call.direction == CallDirection.DIRECT_INCOMING) {
        tintColor = itemView.resources.getColor(R.color.grv_primary)
      }

      // mutate gives this icon its own drawable state, so the filter does not tint other images
      // loaded from the same resource.
      itemView.findViewById<ImageView>(R.id.recent_call_direction).drawable.mutate()
        .colorFilter = PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
      itemView.findViewById<TextView>(R.id.recent_call_time).setTextColor(tintColor)

      return itemView
    }

    fun formatTimestamp(timestamp: Long): String {
      val dateString = timestamp.formatShortDate()
      val cache = RecentCallsNoCodeAdapter.Companion
      // Same order as the grouped list. If built on day 20 at 14:00, the week start is day 14 at
      // 00:00. A call on day 19 at 23:50 takes the yesterday form, and one on day 14 at 09:00
      // takes the weekday form. A call on day 13 shows the date pattern plus the time.
      return when {
        dateString == cache.todayDate ->
          timestamp.formatDate(cache.timePattern, context)
        dateString == cache.yesterdayDate ->
          context.getString(R.string.recent_calls_yesterday) + " " +
              timestamp.formatDate(cache.timePattern, context)
        timestamp > cache.weekStartMillis ->
          timestamp.formatDate("EEEE " + cache.timePattern, context)
        else ->
          timestamp.formatDate(cache.datePattern + " " + cache.timePattern, context)
      }
    }
  }

  /**
   * Kept apart from RecentCallsAdapter's companion, so each list holds its own copy of these
   * values.
   */
  companion object {
    var datePattern = ""
      private set
    var timePattern = ""
      private set
    var todayDate = ""
      private set
    var yesterdayDate = ""
      private set
    var weekStartMillis: Long = 0L
      private set
  }
}
