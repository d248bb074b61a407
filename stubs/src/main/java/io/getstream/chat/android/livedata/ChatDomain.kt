// Stand-in for Stream chat's ChatDomain (stream-chat-android-offline 4.5–4.11, livedata package): channel lists
// and channels kept as LiveData, fed by the client's calls and the service's events, with the retry policy
// applied to its calls. "Offline" here keeps the last state in memory: a controller that has loaded once is
// still handed back when a later refresh fails.
package io.getstream.chat.android.livedata

import android.content.Context
import io.getstream.chat.android.client.ChatClient
import io.getstream.chat.android.client.api.models.QuerySort
import io.getstream.chat.android.client.call.Call
import io.getstream.chat.android.client.call.ChatCall
import io.getstream.chat.android.client.call.MainThread
import io.getstream.chat.android.client.api.ChatApi
import io.getstream.chat.android.client.errors.ChatException
import io.getstream.chat.android.client.events.ChatEvent
import io.getstream.chat.android.client.models.Channel
import io.getstream.chat.android.client.models.Message
import io.getstream.chat.android.client.utils.FilterObject
import io.getstream.chat.android.livedata.controller.ChannelController
import io.getstream.chat.android.livedata.controller.QueryChannelsController
import io.getstream.chat.android.livedata.utils.DefaultRetryPolicy
import io.getstream.chat.android.livedata.utils.RetryPolicy
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ChatDomain private constructor(internal val client: ChatClient) {

    var retryPolicy: RetryPolicy = DefaultRetryPolicy

    @Volatile
    internal var offlineEnabled = false

    @Volatile
    internal var userPresence = false

    internal val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "stream-chat-domain").apply { isDaemon = true }
    }

    private val queryControllers = LinkedHashMap<String, QueryChannelsController>()
    private val channelControllers = LinkedHashMap<String, ChannelController>()
    private val subscription = client.subscribe { onEvent(it) }

    class Builder(private val client: ChatClient, appContext: Context) {
        private var offline = false
        private var presence = false

        fun offlineEnabled(): Builder = apply { offline = true }

        fun userPresenceEnabled(): Builder = apply { presence = true }

        /** Makes the ChatDomain that instance() answers; for the same client the existing one is kept. */
        fun build(): ChatDomain = synchronized(LOCK) {
            val existing = current
            val domain = if (existing != null && existing.client === client) existing else ChatDomain(client)
            if (existing != null && existing !== domain) existing.subscription.dispose()
            domain.offlineEnabled = offline
            domain.userPresence = presence
            current = domain
            domain
        }
    }

    /** The channels matching the filter, kept up to date; the first page is loaded before the controller is handed back. */
    fun queryChannels(filter: FilterObject, sort: QuerySort<Channel>, limit: Int, messageLimit: Int): Call<QueryChannelsController> =
        ChatCall(executor) {
            val key = ChatApi.toJson(filter.data).toString()
            val controller = synchronized(this) {
                queryControllers.getOrPut(key) { QueryChannelsController(this, filter) }
            }
            controller.load(limit, messageLimit, showLoading = true)
            controller
        }

    /** Watches the channel and keeps its messages, typing users and read states up to date. */
    fun watchChannel(cid: String, messageLimit: Int): Call<ChannelController> = ChatCall(executor) {
        ChatApi.cidParts(cid)
        val controller = synchronized(this) {
            channelControllers.getOrPut(cid) { ChannelController(this, cid) }
        }
        controller.load(messageLimit)
        controller
    }

    /** Sends the message to its channel (message.cid); the watched channel shows it once the service has it. */
    fun sendMessage(message: Message): Call<Message> = ChatCall(executor) {
        if (message.id.isBlank()) message.id = (client.currentUser?.id ?: "user") + "-" + UUID.randomUUID()
        val sent = retrying { client.channel(message.cid).sendMessageNow(message) }
        val controller = synchronized(this) { channelControllers[message.cid] }
        if (controller != null) MainThread.post { controller.upsertMessage(sent) }
        sent
    }

    /** Runs the block, trying it again as the retry policy says while it fails. */
    internal fun <T> retrying(block: () -> T): T {
        var attempt = 0
        while (true) {
            try {
                return block()
            } catch (e: ChatException) {
                attempt++
                if (!retryPolicy.shouldRetry(client, attempt, e.error)) throw e
                Thread.sleep(retryPolicy.retryTimeout(client, attempt, e.error).toLong().coerceAtLeast(0))
            }
        }
    }

    /** On the main thread: passes an event to the controllers it concerns. */
    private fun onEvent(event: ChatEvent) {
        val (queries, channel) = synchronized(this) { queryControllers.values.toList() to channelControllers[event.cid] }
        queries.forEach { it.onEvent(event) }
        channel?.onEvent(event)
    }

    companion object {
        private val LOCK = Any()

        @Volatile
        private var current: ChatDomain? = null

        fun instance(): ChatDomain =
            current ?: throw IllegalStateException("ChatDomain.Builder(client, context).build() has not been called yet")
    }
}
