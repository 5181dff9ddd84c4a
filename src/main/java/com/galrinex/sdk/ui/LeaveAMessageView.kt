/*
 * Builds a leave-a-message form inside a scroll view and sends its contents through the parent
 * CallContainerFragment. setParentFragment must run first: it wires the cancel, submit and
 * background-tap handlers and decides whether the contact field is shown. On submit the view
 * builds a LeaveAMessageRequest from token, contact and message and hands it to
 * parent.trySendMessage.
 */
package com.galrinex.sdk.ui

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.beVisibleIf
import com.galrinex.sdk.extensions.getValue
import com.galrinex.sdk.extensions.hideKeyboard
import com.galrinex.sdk.extensions.isVisible
import com.galrinex.sdk.model.request.LeaveAMessageRequest

class LeaveAMessageView(context: Context, attrs: AttributeSet) : ScrollView(context, attrs) {

    /**
     * Sent unchanged as the first field of every request.
     */
    var token = ""

    fun setMessage(message: String? = null) {
        findViewById<TextView>(R.id.leave_message_title).text = resources.getString(R.string.grv_leave_message_title)
        // A null or empty message falls back to the default text resource.
        val text = if (message == null || message.isEmpty()) resources.getString(R.string.grv_leave_message_text) else message
        findViewById<TextView>(R.id.leave_message_text).text = text
    }

    private fun submitMessage(parent: CallContainerFragment) {
        // A hidden contact field sends an empty string, even if it holds prefilled text.
        val from = if (findViewById<CustomFontEditText>(R.id.leave_message_contact).isVisible()) findViewById<CustomFontEditText>(R.id.leave_message_contact).getValue() else ""
        val message = findViewById<CustomFontEditText>(R.id.leave_message_message).getValue()
        parent.trySendMessage(LeaveAMessageRequest(token, from, message))
    }

    fun setParentFragment(parent: CallContainerFragment) {
        val userName = parent.userName

        // Cancel and submit run 100 ms later through a Handler on the calling thread's looper, not
        // right away.
        findViewById<TextView>(R.id.leave_message_cancel).setOnClickListener { Handler().postDelayed({ parent.dismissLeaveMessage() }, 100) }
        findViewById<Button>(R.id.leave_message_submit).setOnClickListener { Handler().postDelayed({ submitMessage(parent) }, 100) }
        findViewById<LinearLayout>(R.id.leave_message_holder).setOnClickListener { parent.activity?.hideKeyboard() }


        // The contact field is shown when there is no user name, or when parent.sendCodeWithRing
        // is false; a known name is prefilled as "@name".
        findViewById<CustomFontEditText>(R.id.leave_message_contact).beVisibleIf(userName.isEmpty() || !parent.sendCodeWithRing)
        if (userName.isNotEmpty()) findViewById<CustomFontEditText>(R.id.leave_message_contact).setText("@$userName")
    }
}
