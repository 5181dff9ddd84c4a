/*
 * Shows a call's chat as a scrolling list in which each ChatMessage becomes an incoming or
 * outgoing bubble item, and a spacer item is added whenever the sender changes. lastMessageFrom
 * tracks the current run of messages from one sender, and only the first message of a run shows
 * its avatar. Each sender's colour and avatar come from the attached CallFragment, so callFragment
 * must be set before any message is handled. The send button adds the typed text locally as an
 * outgoing message and then passes it to the fragment. The button is active only while the trimmed
 * input is non-empty and the connection flag is true.
 */
package com.galrinex.sdk.ui

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.galrinex.sdk.R
import com.galrinex.sdk.extensions.afterTextChangedEvent
import com.galrinex.sdk.extensions.beInvisibleIf
import com.galrinex.sdk.extensions.beOpaqueIf
import com.galrinex.sdk.extensions.getValue
import com.galrinex.sdk.fragments.CallFragment
import com.galrinex.sdk.model.ChatAvatar
import com.galrinex.sdk.model.ChatMessage
import com.galrinex.sdk.utils.EmojiUtils

/**
 * callFragment is read with !! in message() and in the send click handler, so it must be assigned
 * before messages arrive or the button is tapped.
 */
class ChatView(context: Context, attrs: AttributeSet) : RxLayout(context, attrs) {
    internal var callFragment: CallFragment? = null

    /**
     * Sender of the last added message; resetting it to the empty string makes the next message
     * from any non-empty sender start a new run with a spacer.
     */
    private var lastMessageFrom = ""
    /**
     * While true, bubbles keep the item layout's own background; when false, each item gets the
     * solid bubble drawable, and incoming items also get the app's link colour.
     */
    internal var isTransparent = true
    /**
     * Combined with the input text in checkSendButton and changed only through
     * setConnectionStatus.
     */
    private var isConnectionOK = true
    /**
     * Both bubble drawables are loaded in onFinishInflate, and each item gets a new Drawable from
     * their constant state rather than sharing one instance across views.
     */
    lateinit var incomingSolidBg: Drawable
    lateinit var outgoingSolidBg: Drawable
    private var appColor = 0

    /**
     * Each access calls findViewById on the receiver view, so nothing is cached and the lookup
     * repeats every time.
     */
    private val View.chat_messages: RecyclerListView get() = findViewById(R.id.chat_messages)
    private val View.chat_screen_send_btn: Button get() = findViewById(R.id.chat_screen_send_btn)
    private val View.chat_screen_message_input: CustomFontEditText get() = findViewById(R.id.chat_screen_message_input)
    private val View.message_incoming_avatar: ImageView get() = findViewById(R.id.message_incoming_avatar)
    private val View.message_incoming_text: TextView get() = findViewById(R.id.message_incoming_text)
    private val View.message_incoming_text_background: View get() = findViewById(R.id.message_incoming_text_background)
    private val View.message_outgoing_avatar: ImageView get() = findViewById(R.id.message_outgoing_avatar)
    private val View.message_outgoing_text: TextView get() = findViewById(R.id.message_outgoing_text)
    private val View.message_outgoing_text_background: View get() = findViewById(R.id.message_outgoing_text_background)

    /**
     * Before binding, registers the sender with the fragment if it is new: a colour through
     * assignUserColor using the message's partyOrder, and a default small avatar flagged as not an
     * image. For example, the first message from "a" registers both, and later messages from "a"
     * reuse them.
     */
    private fun message(message: ChatMessage, isSameSender: Boolean): ListItem {
        val channel = message.from
        val callFragment = callFragment!!

        if (!callFragment.participantColors.containsKey(channel)) callFragment.assignUserColor(channel, message.partyOrder)
        if (!callFragment.participantAvatars.containsKey(channel)) callFragment.participantAvatars[channel] = ChatAvatar(callFragment.resources.getDrawable(R.drawable.grv_avatar_small), false)
        // The !! depends on assignUserColor having stored an entry for this channel.
        val color = callFragment.participantColors[channel]!!

        return if (message.incoming) {
            showAs(R.layout.grv_chat_incoming_item) {
                val avatar = this@ChatView.callFragment!!.participantAvatars[channel]!!
                // Continuation messages hide the avatar and clear its drawable, so only the first
                // bubble of a run shows who sent it.
                message_incoming_avatar.beInvisibleIf(isSameSender)
                message_incoming_avatar.setImageDrawable(if (isSameSender) null else avatar.drawable)
                message_incoming_text.text = EmojiUtils.replaceInText(message.message)
                if (!isTransparent) {
                    message_incoming_text_background.background = incomingSolidBg.constantState?.newDrawable()
                    message_incoming_text.setLinkTextColor(appColor)
                }
                // Image avatars drop their padding so the picture fills the view; placeholder
                // avatars instead have their background tinted with the sender's colour through
                // SRC_IN, which keeps the background's shape and replaces its colour.
                if (avatar.isImage) {
                    message_incoming_avatar.setPadding(0, 0, 0, 0)
                } else {
                    message_incoming_avatar.background.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                }
            }
        } else {
            showAs(R.layout.grv_chat_outgoing_item) {
                val avatar = this@ChatView.callFragment!!.participantAvatars[channel]!!
                message_outgoing_avatar.beInvisibleIf(isSameSender)
                message_outgoing_avatar.setImageDrawable(if (isSameSender) null else avatar.drawable)
                message_outgoing_text.text = EmojiUtils.replaceInText(message.message)
                if (!isTransparent) {
                    message_outgoing_text_background.background = outgoingSolidBg.constantState?.newDrawable()
                }
                if (avatar.isImage) {
                    message_outgoing_avatar.setPadding(0, 0, 0, 0)
                } else {
                    message_outgoing_avatar.background.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                }
            }
        }
    }

    /**
     * Empty item placed between runs of different senders.
     */
    private fun space() = showAs(R.layout.grv_chat_space) {}

    /**
     * Rebuilds the whole list. Clearing lastMessageFrom first makes the first replayed message
     * start with a spacer, and replaying in order through handleMessage gives the same grouping as
     * live messages.
     */
    internal fun addChatMessages(chatMessages: ArrayList<ChatMessage>) {
        lastMessageFrom = ""
        chat_messages.clear()
        chatMessages.forEach(::handleMessage)
    }

    internal fun handleMessage(chatMessage: ChatMessage) {
        // Example: messages from A, A, B produce a spacer, A with avatar, A without avatar, a
        // spacer, then B with avatar.
        val isSenderContinuous = chatMessage.from == lastMessageFrom

        if (!isSenderContinuous) chat_messages.add(space())

        chat_messages.scrollBottom()
        lastMessageFrom = chatMessage.from
        chat_messages.add(message(chatMessage, isSenderContinuous))
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        val r = context.resources
        incomingSolidBg = r.getDrawable(R.drawable.grv_ic_chat_bubble_incoming)
        outgoingSolidBg = r.getDrawable(R.drawable.grv_ic_chat_bubble_outgoing)
        appColor = r.getColor(R.color.grv_primary)

        // The send button is rechecked on every input change; startWith("") runs the check once at
        // once, so the button starts inactive before any typing.
        afterTextChangedEvent(R.id.chat_screen_message_input).startWith("").bind {
            checkSendButton(it.trim().toString())
        }

        chat_screen_send_btn.setOnClickListener {
            // The message goes out with incoming false and sender "sender". It is shown locally
            // first, then the input is cleared, which fires the text listener and disables the
            // button, and then it is passed to the fragment.
            val msg = chat_screen_message_input.getValue()

            val message = ChatMessage(msg, false, "sender")
            handleMessage(message)
            chat_screen_message_input.setText(null)
            callFragment!!.sendChatMessage(message)
        }
    }

    /**
     * Makes the adapter rebind every item; the adapter must already be set because of the !!.
     */
    internal fun refreshAvatars() {
        chat_messages.adapter!!.notifyDataSetChanged()
    }

    /**
     * Example: "hi" while the connection is down leaves the button inactive. Opacity and enabled
     * state are set together so the button's look matches whether it can be clicked.
     */
    private fun checkSendButton(text: String) {
        val shouldBeActive = text.isNotEmpty() && isConnectionOK
        chat_screen_send_btn.beOpaqueIf(shouldBeActive)
        chat_screen_send_btn.isEnabled = shouldBeActive
    }

    /**
     * Rechecks against the current input, so a change in connection updates the button without
     * waiting for the next keystroke.
     */
    fun setConnectionStatus(isOK: Boolean) {
        this.isConnectionOK = isOK
        checkSendButton(chat_screen_message_input.getValue())
    }
}
