/*
 * Binds a list of handle strings to rows of a RecyclerView and reports which link a user taps.
 * Each row shows the handle as a "callapp.example/@handle" link. The adapter gives the click
 * callback from its constructor to every view holder it creates, and each holder calls it with the
 * row's link text. Calling setHandles replaces the whole list and redraws every row.
 */
package app.handle

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrinex.galrinex_android.R

class HandleAdapter(private val clickHandleListener: (handle: String) -> Unit) :
    RecyclerView.Adapter<HandleAdapter.HandleViewHolder>() {

    /**
     * Starts empty, so getItemCount is zero until setHandles is called.
     */
    private var handles: List<String> = ArrayList()

    override fun onBindViewHolder(viewHolder: HandleViewHolder, position: Int) {
        viewHolder.bind(handles[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HandleViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.handle_item, parent, false)
        return HandleViewHolder(view, clickHandleListener)
    }

    /**
     * Keeps the given list itself rather than a copy, then rebinds every visible row, because no
     * finer change events are sent.
     */
    fun setHandles(data: List<String>) {
        handles = data
        notifyDataSetChanged()
    }

    override fun getItemCount() = handles.size

    class HandleViewHolder(itemView: View, private val clickHandleListener: (handle: String) -> Unit) :
        RecyclerView.ViewHolder(itemView) {

        private val linkView: TextView = itemView.findViewById(R.id.profile_share_call_link)

        /**
         * Recycled holders get bound again, so the click listener is set again on each bind.
         */
        fun bind(text: String) {
            linkView.text = "callapp.example/@$text"
            linkView.setOnClickListener { onLinkClicked(it) }
        }

        // Passes the full displayed link text to the listener
        private fun onLinkClicked(view: View) {
            clickHandleListener.invoke(linkView.text as String)
        }
    }
}
