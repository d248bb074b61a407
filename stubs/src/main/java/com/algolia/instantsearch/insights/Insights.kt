// Stand-in for Algolia InstantSearch Insights Android (2.0 API): Insights, registered per index, which batches
// click and conversion events. The replacement server has no insights service, so a batch of minBatchSize events
// is "sent" by moving it into events, the last events sent, kept in memory.
package com.algolia.instantsearch.insights

import android.content.Context
import com.algolia.instantsearch.insights.event.EventObjects
import com.algolia.instantsearch.insights.event.InsightsEvent
import java.util.UUID

class Insights private constructor(
    val appId: String,
    val apiKey: String,
    val indexName: String,
    configuration: Configuration
) {

    class Configuration(val connectTimeoutInMilliseconds: Int, val readTimeoutInMilliseconds: Int)

    var configuration: Configuration = configuration
        private set

    /** How many events are kept back before they are sent together. */
    var minBatchSize: Int = 10

    /** The user the events are about; sent with each event. */
    @set:JvmName("userToken")
    var userToken: String? = "anonymous-" + UUID.randomUUID()

    fun setUserToken(userToken: String?) {
        this.userToken = userToken
    }

    private val lock = Any()
    private val pending = mutableListOf<InsightsEvent>()
    private val sent = ArrayDeque<InsightsEvent>()

    /** The last events sent (at most MAX_SENT), oldest first. */
    val events: List<InsightsEvent>
        get() = synchronized(lock) { sent.toList() }

    /** The events kept back until the batch reaches minBatchSize. */
    val pendingEvents: List<InsightsEvent>
        get() = synchronized(lock) { pending.toList() }

    fun clicked(eventName: String, objectIDs: EventObjects.IDs) {
        track(InsightsEvent.Click(check(eventName, objectIDs), indexName, userToken, now(), null, objectIDs, null))
    }

    fun clickedAfterSearch(eventName: String, queryId: String, objectIDs: EventObjects.IDs, positions: List<Int>) {
        require(queryId.isNotBlank()) { "The queryId is blank" }
        require(positions.size == objectIDs.objectIDs.size) { "There must be one position for each objectID" }
        track(InsightsEvent.Click(check(eventName, objectIDs), indexName, userToken, now(), queryId, objectIDs, positions))
    }

    fun converted(eventName: String, objectIDs: EventObjects.IDs) {
        track(InsightsEvent.Conversion(check(eventName, objectIDs), indexName, userToken, now(), null, objectIDs))
    }

    fun convertedAfterSearch(eventName: String, queryId: String, objectIDs: EventObjects.IDs) {
        require(queryId.isNotBlank()) { "The queryId is blank" }
        track(InsightsEvent.Conversion(check(eventName, objectIDs), indexName, userToken, now(), queryId, objectIDs))
    }

    private fun check(eventName: String, objectIDs: EventObjects.IDs): String {
        require(eventName.isNotBlank() && eventName.length <= 64) { "The event name must have 1 to 64 characters" }
        require(objectIDs.objectIDs.size in 1..20) { "An event is about 1 to 20 objectIDs" }
        return eventName
    }

    private fun now() = System.currentTimeMillis()

    private fun track(event: InsightsEvent) {
        synchronized(lock) {
            pending += event
            if (pending.size >= minBatchSize) {
                sent.addAll(pending)
                pending.clear()
                while (sent.size > MAX_SENT) sent.removeFirst()
            }
        }
    }

    companion object {
        private const val MAX_SENT = 100
        private val insightsMap = mutableMapOf<String, Insights>()
        private var lastRegistered: Insights? = null

        /**
         * Registers Insights for an index and makes it the shared one. Registering the same index with the same
         * credentials again keeps its instance (its user token, batch size and events) and takes the new configuration.
         */
        @JvmStatic
        fun register(
            context: Context,
            appId: String,
            apiKey: String,
            indexName: String,
            configuration: Configuration = Configuration(5000, 5000)
        ): Insights = synchronized(insightsMap) {
            val known = insightsMap[indexName]
            val insights = if (known != null && known.appId == appId && known.apiKey == apiKey) {
                known.also { it.configuration = configuration }
            } else {
                Insights(appId, apiKey, indexName, configuration)
            }
            insightsMap[indexName] = insights
            lastRegistered = insights
            insights
        }

        /** The Insights registered for the index; throws if none is. */
        @JvmStatic
        fun shared(indexName: String): Insights = synchronized(insightsMap) {
            insightsMap[indexName] ?: throw IllegalStateException("Index $indexName is not registered with Insights")
        }

        /** The Insights registered last, if any. */
        @JvmStatic
        fun shared(): Insights? = synchronized(insightsMap) { lastRegistered }
    }
}
