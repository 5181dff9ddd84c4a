/*
 * Lists grouped recent calls. Each row shows the code with a repeat count, a relative time label,
 * a direction icon and a highlight for incoming calls of zero duration. The constructor stores
 * today's and yesterday's date strings, the week window start and the locale's date and time
 * patterns in the companion object. Every holder reads those shared values when formatting, so
 * labels are relative to when the adapter was built, and a newer instance overwrites them. Row and
 * info-icon taps go back through RecentCallListener.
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
import com.galrinex.galrinex_android.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit
import model.CallDirection
import model.RecentCallGroup

internal class RecentCallsAdapter(
  private val context: Context,
  private val calls: List<RecentCallGroup>,
  private val listener: RecentCallListener
) : RecyclerView.Adapter<RecentCallsAdapter.RecentCallViewHolder>() {

  init {
    // One clock reading feeds all five values, so they agree on what today is.
    val now = System.currentTimeMillis()
    todayDate = now.formatShortDate()
    yesterdayDate = (now - TimeUnit.DAYS.toMillis(1L)).formatShortDate()
    weekStartMillis = computeWeekStart(now)
    datePattern = getDatePattern()
    timePattern = getTimePattern()
  }

  /**
   * The locale's system date format is cast to SimpleDateFormat to get its pattern text, later
   * joined with the time pattern for older calls.
   */
  fun getDatePattern(): String =
    (DateFormat.getDateFormat(context) as SimpleDateFormat).toLocalizedPattern()

  // Local midnight six days before the given time.
  fun computeWeekStart(timestamp: Long): Long {
    // Example: at day 10, 15:00, this gives day 4, 00:00 local time, so the weekday window covers
    // today plus six earlier days.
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
   * "H" gives hours 0–23, so a call just after midnight reads as 0:05.
   */
  fun getTimePattern(): String =
    if (DateFormat.is24HourFormat(context)) "H:mm" else "h:mm a"

  override fun onBindViewHolder(viewHolder: RecentCallViewHolder, position: Int) {
    viewHolder.bind(calls[position])
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentCallViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.recent_call, parent, false)
    return RecentCallViewHolder(context, view, listener)
  }

  override fun getItemCount(): Int {
    return calls.size
  }

  internal class RecentCallViewHolder(
    private val context: Context,
    private val view: View,
    private val listener: RecentCallListener
  ) : RecyclerView.ViewHolder(view) {

    fun bind(call: RecentCallGroup): View {
      // A group with code "X7" and count 3 shows "X7 (3)"; a single call shows the code alone.
      itemView.findViewById<TextView>(R.id.recent_call_code).text =
        if (call.count > 1) "${call.code} (${call.count})" else call.code

      // The stored value is multiplied by 1000, so it is taken as seconds and turned into
      // milliseconds for the formatters.
      itemView.findViewById<TextView>(R.id.recent_call_time).text =
        formatTimestamp(call.timestamp.toLong() * 1000)

      val directionView = itemView.findViewById<ImageView>(R.id.recent_call_direction)
      directionView.setImageResource(
        when (call.direction) {
          CallDirection.ANONYMOUS -> R.drawable.anonymous_call
          CallDirection.DIRECT_INCOMING -> R.drawable.direct_call_in
          CallDirection.DIRECT_OUTGOING -> R.drawable.direct_call_out
        }
      )

      // Incoming calls of zero duration get the primary color on both code text and icon. mutate
      // keeps the color filter off other images that share the same drawable.
      if (call.duration == 0 && call.direction == CallDirection.DIRECT_INCOMING) {
        val primaryColor = itemView.resources.getColor(R.color.grv_primary)
        itemView.findViewById<TextView>(R.id.recent_call_code).setTextColor(primaryColor)
        directionView.drawable.mutate()
          .colorFilter = PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_IN)
      } else {
        // The text color is reset because holders are reused and may still carry the highlight
        // from an earlier row.
        itemView.findViewById<TextView>(R.id.recent_call_code)
          .setTextColor(itemView.resources.getColor(com.galrinex.sdk.R.color.grv_text_grey_dark))
      }

      itemView.setOnClickListener { listener.onItemClick(call) }
      itemView.findViewById<ImageView>(R.id.recent_call_info).setOnClickListener {
        listener.onInfoClick(call)
      }
      return itemView
    }

    private fun formatTimestamp(timestamp: Long): String {
      val dateString = timestamp.formatShortDate()
      val cache = RecentCallsAdapter.Companion
      // Checks run in order, so today and yesterday win over the weekday form. If built on day 10,
      // a call on day 10 shows the time only, and day 9 shows the yesterday string plus the time.
      // Days 4 to 8 show the weekday name plus the time, except day 4 at exactly midnight, which
      // fails the strict comparison. Anything older shows the full date plus the time.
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

  interface RecentCallListener {
    fun onInfoClick(call: RecentCallGroup)
    fun onItemClick(call: RecentCallGroup)
  }

  /**
   * Written only by the constructor through the private setters, and shared by every instance of
   * this adapter.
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
