package za.co.garnero.onecart.adapter.chat

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.getstream.chat.android.client.models.Channel
import io.getstream.chat.android.client.models.ContentUtils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import za.co.garnero.onecart.R

/**
 * Lists the chat channels of the signed-in user: the channel name, its last message and when it
 * came, and how many messages the user has not read yet.
 */
class ChannelsAdapter(val context: Context) : RecyclerView.Adapter<ChannelsAdapter.ChannelVH>() {

    private val channelsList = mutableListOf<Channel>()
    private var clickListener: ClickListener? = null

    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    /**
     * Replaces the whole list, in the order given, and redraws every row.
     */
    fun setChannelsData(channelsList: MutableList<Channel>) {
        this.channelsList.clear()
        this.channelsList.addAll(channelsList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelVH {
        val view = LayoutInflater.from(context).inflate(R.layout.item_chat_channel, parent, false)
        return ChannelVH(view)
    }

    override fun getItemCount(): Int {
        return channelsList.size
    }

    override fun onBindViewHolder(holder: ChannelVH, position: Int) {
        holder.setChannel(channelsList[position])
    }

    inner class ChannelVH(view: View) : RecyclerView.ViewHolder(view) {
        private val txtChannelName: TextView = view.findViewById(R.id.txtChannelName)
        private val txtLastMessage: TextView = view.findViewById(R.id.txtLastMessage)
        private val txtLastMessageTime: TextView = view.findViewById(R.id.txtLastMessageTime)
        private val txtUnreadCount: TextView = view.findViewById(R.id.txtUnreadCount)

        private var channel: Channel? = null

        init {
            // Set once per holder; it reads the channel last bound to this row.
            view.setOnClickListener {
                channel?.let { clickListener?.onChannelClicked(it) }
            }
        }

        fun setChannel(channel: Channel) {
            this.channel = channel
            txtChannelName.text = ContentUtils.getName(channel)

            // The newest message is the last one the channel holds; a photo without a caption
            // reads "Photo".
            val lastMessage = channel.messages.lastOrNull()
            txtLastMessage.text = when {
                lastMessage == null -> ""
                lastMessage.text.isNotBlank() -> lastMessage.text
                lastMessage.attachments.isNotEmpty() -> "Photo"
                else -> ""
            }

            val lastMessageAt = channel.lastMessageAt ?: lastMessage?.createdAt
            txtLastMessageTime.text = if (lastMessageAt != null) formatTime(lastMessageAt) else ""

            val unreadCount = channel.unreadCount ?: 0
            if (unreadCount > 0) {
                txtUnreadCount.visibility = View.VISIBLE
                txtUnreadCount.text = if (unreadCount > 99) "99+" else unreadCount.toString()
            } else {
                txtUnreadCount.visibility = View.GONE
            }
        }

        /**
         * Today's messages show the time only, older ones the day and month.
         */
        private fun formatTime(date: Date): String {
            val pattern = if (DateUtils.isToday(date.time)) "HH:mm" else "dd MMM"
            return SimpleDateFormat(pattern, Locale.getDefault()).format(date)
        }
    }

    interface ClickListener {
        fun onChannelClicked(channel: Channel)
    }
}
