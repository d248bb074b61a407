package za.co.garnero.onecart.adapter.chat

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView

import io.getstream.chat.android.client.models.ChannelUserRead
import io.getstream.chat.android.client.models.Message
import io.getstream.chat.android.client.models.name

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import za.co.garnero.onecart.R

/**
 * The messages of one chat channel, oldest first: the current user's on the right with their read
 * state, the other members' on the left with the sender's name. Image attachments show above the
 * message text.
 */
class ChatAdapter(val context: Context) : RecyclerView.Adapter<ChatAdapter.MessageVH>() {

    companion object {
        const val SENT = 1
        const val RECEIVED = 2
    }

    private val messagesList = mutableListOf<Message>()
    private var currentUserID: String = ""
    private var isViewChatHistory: Boolean = false
    /**
     * Set once a message of the current user was sent from this screen; from then on the newest
     * own message shows whether it was seen.
     */
    private var isMessageSentUpdate: Boolean = false
    /**
     * Up to when each other member has read the channel, by user id.
     */
    private val lastReads = mutableMapOf<String, Date>()

    fun setCurrentUserID(currentUserID: String) {
        this.currentUserID = currentUserID
    }

    /**
     * History is read-only, so no read state is shown in it.
     */
    fun setIsViewChatHistory(isViewChatHistory: Boolean) {
        this.isViewChatHistory = isViewChatHistory
    }

    fun setIsMessageSentUpdate(isMessageSentUpdate: Boolean) {
        this.isMessageSentUpdate = isMessageSentUpdate
    }

    /**
     * Replaces the whole list with a copy of the given messages and redraws every row.
     */
    fun setMessages(messagesList: List<Message>) {
        this.messagesList.clear()
        this.messagesList.addAll(messagesList)
        notifyDataSetChanged()
    }

    /**
     * Records how far another member has read; the rows are redrawn only when that moved on.
     */
    fun updateReadReceipts(read: ChannelUserRead) {
        val lastRead = read.lastRead ?: return
        val known = lastReads[read.user.id]
        if (known == null || lastRead.after(known)) {
            lastReads[read.user.id] = lastRead
            notifyDataSetChanged()
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (messagesList[position].user.id == currentUserID) SENT else RECEIVED
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageVH {
        val layout = if (viewType == SENT) R.layout.item_chat_message_sent else R.layout.item_chat_message_received
        val view = LayoutInflater.from(context).inflate(layout, parent, false)
        return MessageVH(view)
    }

    override fun getItemCount(): Int {
        return messagesList.size
    }

    override fun onBindViewHolder(holder: MessageVH, position: Int) {
        holder.setMessage(messagesList[position], position)
    }

    /**
     * True when another member's last read is at or after the message.
     */
    private fun isSeen(message: Message): Boolean {
        val createdAt = message.createdAt ?: return false
        return lastReads.values.any { !it.before(createdAt) }
    }

    inner class MessageVH(view: View) : RecyclerView.ViewHolder(view) {
        private val txtMessage: TextView = view.findViewById(R.id.txtMessage)
        private val txtMessageTime: TextView = view.findViewById(R.id.txtMessageTime)
        private val imgMessageAttachment: SimpleDraweeView = view.findViewById(R.id.imgMessageAttachment)
        // Only the received row has the sender's name, only the sent row the read state.
        private val txtSenderName: TextView? = view.findViewById(R.id.txtSenderName)
        private val txtMessageStatus: TextView? = view.findViewById(R.id.txtMessageStatus)

        fun setMessage(message: Message, position: Int) {
            txtSenderName?.text = message.user.name

            val imageUrl = message.attachments.firstOrNull { it.type == "image" && !it.imageUrl.isNullOrBlank() }?.imageUrl
            if (imageUrl != null) {
                imgMessageAttachment.visibility = View.VISIBLE
                imgMessageAttachment.setImageURI(imageUrl)
            } else {
                imgMessageAttachment.visibility = View.GONE
            }

            // A photo sent without a caption shows the photo only.
            txtMessage.visibility = if (message.text.isBlank() && imageUrl != null) View.GONE else View.VISIBLE
            txtMessage.text = message.text

            val createdAt = message.createdAt
            txtMessageTime.text = if (createdAt != null) formatTime(createdAt) else ""

            txtMessageStatus?.let { status ->
                val seen = isSeen(message)
                // The read state is shown under the newest own message only.
                val isNewestOwn = messagesList.indexOfLast { it.user.id == currentUserID } == position
                if (!isViewChatHistory && isNewestOwn && (seen || isMessageSentUpdate)) {
                    status.visibility = View.VISIBLE
                    status.text = if (seen) "Seen" else "Sent"
                } else {
                    status.visibility = View.GONE
                }
            }
        }

        /**
         * Today's messages show the time only, older ones the date too.
         */
        private fun formatTime(date: Date): String {
            val pattern = if (DateUtils.isToday(date.time)) "HH:mm" else "dd MMM, HH:mm"
            return SimpleDateFormat(pattern, Locale.getDefault()).format(date)
        }
    }
}
