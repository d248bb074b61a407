// Stand-in for Stream chat's ChannelController (stream-chat-android-offline 4.x, livedata package): a watched
// channel's messages, typing users and read states as LiveData, updated by the service's events.
package io.getstream.chat.android.livedata.controller

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.getstream.chat.android.client.call.MainThread
import io.getstream.chat.android.client.errors.ChatException
import io.getstream.chat.android.client.events.ChatEvent
import io.getstream.chat.android.client.events.MessageReadEvent
import io.getstream.chat.android.client.events.NewMessageEvent
import io.getstream.chat.android.client.events.TypingStartEvent
import io.getstream.chat.android.client.events.TypingStopEvent
import io.getstream.chat.android.client.models.ChannelUserRead
import io.getstream.chat.android.client.models.Message
import io.getstream.chat.android.client.models.TypingEvent
import io.getstream.chat.android.client.models.User
import io.getstream.chat.android.livedata.ChatDomain
import java.util.Date

class ChannelController internal constructor(private val domain: ChatDomain, private val cid: String) {

    private val channelId = cid.substringAfter(':')
    private val messagesData = MutableLiveData<List<Message>>()
    private val typingData = MutableLiveData(TypingEvent(channelId, emptyList()))
    private val readsData = MutableLiveData<List<ChannelUserRead>>()

    val messages: LiveData<List<Message>> = messagesData
    val typing: LiveData<TypingEvent> = typingData
    val reads: LiveData<List<ChannelUserRead>> = readsData

    /** Who is typing (not the connected user), with when they were last seen typing. */
    private val typingUsers = LinkedHashMap<String, Pair<User, Long>>()

    @Volatile
    private var loaded = false

    /** On a background thread: watches the channel and loads its last messages. */
    internal fun load(messageLimit: Int) {
        try {
            val channel = domain.retrying { domain.client.channel(cid).watchNow(messageLimit) }
            loaded = true
            MainThread.post {
                messagesData.value = channel.messages
                readsData.value = channel.read
            }
        } catch (e: ChatException) {
            if (!(domain.offlineEnabled && loaded)) throw e
        }
    }

    /** On the main thread: adds the message, or replaces the one with its id. */
    internal fun upsertMessage(message: Message) {
        val list = messagesData.value ?: emptyList()
        val index = list.indexOfFirst { it.id == message.id }
        messagesData.value = if (index < 0) list + message else list.take(index) + message + list.drop(index + 1)
    }

    /** On the main thread. */
    internal fun onEvent(event: ChatEvent) {
        when (event) {
            is NewMessageEvent -> {
                upsertMessage(event.message)
                markRead(event.user, event.message.createdAt ?: event.createdAt, othersUnread = 1)
                if (typingUsers.remove(event.user.id) != null) publishTyping()
            }
            is MessageReadEvent -> markRead(event.user, event.createdAt, othersUnread = 0)
            is TypingStartEvent -> {
                if (event.user.id == domain.client.currentUser?.id) return
                typingUsers[event.user.id] = event.user to System.currentTimeMillis()
                publishTyping()
                MainThread.postDelayed(TYPING_TIMEOUT_MS) { expireTyping() }
            }
            is TypingStopEvent -> if (typingUsers.remove(event.user.id) != null) publishTyping()
            else -> Unit
        }
    }

    private fun markRead(user: User, at: Date, othersUnread: Int) {
        val read = ChannelUserRead(user, at, 0)
        var found = false
        val reads = (readsData.value ?: emptyList()).map {
            if (it.user.id == user.id) {
                found = true
                read
            } else {
                it.copy(unreadMessages = it.unreadMessages + othersUnread)
            }
        }
        readsData.value = if (found) reads else reads + read
    }

    private fun expireTyping() {
        val now = System.currentTimeMillis()
        if (typingUsers.values.removeAll { now - it.second >= TYPING_TIMEOUT_MS }) publishTyping()
    }

    private fun publishTyping() {
        typingData.value = TypingEvent(channelId, typingUsers.values.map { it.first })
    }

    private companion object {
        const val TYPING_TIMEOUT_MS = 7_000L
    }
}
