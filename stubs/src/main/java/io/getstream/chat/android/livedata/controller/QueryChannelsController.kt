// Stand-in for Stream chat's QueryChannelsController (stream-chat-android-offline 4.x, livedata package): a
// channel list as LiveData, newest activity first, updated by new messages and reads.
package io.getstream.chat.android.livedata.controller

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.getstream.chat.android.client.call.MainThread
import io.getstream.chat.android.client.errors.ChatException
import io.getstream.chat.android.client.events.ChatEvent
import io.getstream.chat.android.client.events.MessageReadEvent
import io.getstream.chat.android.client.events.NewMessageEvent
import io.getstream.chat.android.client.models.Channel
import io.getstream.chat.android.client.models.ChannelUserRead
import io.getstream.chat.android.client.utils.FilterObject
import io.getstream.chat.android.livedata.ChatDomain

class QueryChannelsController internal constructor(private val domain: ChatDomain, private val filter: FilterObject) {

    private val channelsData = MutableLiveData<List<Channel>>()
    private val loadingData = MutableLiveData(false)
    private val endOfChannelsData = MutableLiveData(false)

    val channels: LiveData<List<Channel>> = channelsData
    val loading: LiveData<Boolean> = loadingData
    val endOfChannels: LiveData<Boolean> = endOfChannelsData

    @Volatile
    private var limit = 10

    @Volatile
    private var messageLimit = 10

    @Volatile
    private var loaded = false

    @Volatile
    private var refreshing = false

    /** On a background thread: (re)loads the first page. */
    internal fun load(limit: Int, messageLimit: Int, showLoading: Boolean) {
        this.limit = limit
        this.messageLimit = messageLimit
        if (showLoading) MainThread.post { loadingData.value = true }
        try {
            val found = domain.retrying {
                domain.client.queryChannelsNow(filter, limit, 0, messageLimit, domain.userPresence)
            }
            loaded = true
            MainThread.post {
                channelsData.value = found
                endOfChannelsData.value = found.size < limit
                loadingData.value = false
            }
        } catch (e: ChatException) {
            MainThread.post { loadingData.value = false }
            if (!(domain.offlineEnabled && loaded)) throw e
        }
    }

    /** On the main thread. */
    internal fun onEvent(event: ChatEvent) {
        val list = channelsData.value ?: return
        val cid = event.cid ?: return
        val index = list.indexOfFirst { it.cid == cid }
        when (event) {
            is NewMessageEvent -> {
                if (index < 0) {
                    refresh()
                    return
                }
                val channel = list[index]
                val message = event.message
                val mine = event.user.id == domain.client.currentUser?.id
                val updated = channel.copy(
                    messages = (channel.messages.filter { it.id != message.id } + message).takeLast(maxOf(messageLimit, 1)),
                    lastMessageAt = message.createdAt ?: event.createdAt,
                    unreadCount = if (mine) 0 else (channel.unreadCount ?: 0) + 1,
                    read = channel.read.map {
                        when {
                            it.user.id == event.user.id -> it.copy(lastRead = message.createdAt ?: event.createdAt, unreadMessages = 0)
                            else -> it.copy(unreadMessages = it.unreadMessages + 1)
                        }
                    }
                )
                channelsData.value = (list.take(index) + updated + list.drop(index + 1))
                    .sortedByDescending { (it.lastMessageAt ?: it.createdAt)?.time ?: 0L }
            }
            is MessageReadEvent -> {
                if (index < 0) return
                val channel = list[index]
                val read = ChannelUserRead(event.user, event.createdAt, 0)
                val reads = channel.read.filter { it.user.id != event.user.id } + read
                val mine = event.user.id == domain.client.currentUser?.id
                val updated = channel.copy(read = reads, unreadCount = if (mine) 0 else channel.unreadCount)
                channelsData.value = list.take(index) + updated + list.drop(index + 1)
            }
            else -> Unit
        }
    }

    /** A message in a channel not in the list: the list is asked for again. */
    private fun refresh() {
        if (refreshing) return
        refreshing = true
        domain.executor.execute {
            try {
                load(limit, messageLimit, showLoading = false)
            } catch (e: Exception) {
                // The list stays as it was.
            } finally {
                refreshing = false
            }
        }
    }
}
