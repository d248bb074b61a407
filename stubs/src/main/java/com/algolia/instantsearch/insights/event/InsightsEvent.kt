// Stand-in for Algolia InstantSearch Insights Android (2.0 API): the click and conversion events an Insights sends.
package com.algolia.instantsearch.insights.event

sealed class InsightsEvent {
    abstract val eventName: String
    abstract val indexName: String
    abstract val userToken: String?
    abstract val timestamp: Long
    abstract val queryID: String?
    abstract val resources: EventObjects

    data class Click(
        override val eventName: String,
        override val indexName: String,
        override val userToken: String?,
        override val timestamp: Long,
        override val queryID: String?,
        override val resources: EventObjects,
        val positions: List<Int>?
    ) : InsightsEvent()

    data class Conversion(
        override val eventName: String,
        override val indexName: String,
        override val userToken: String?,
        override val timestamp: Long,
        override val queryID: String?,
        override val resources: EventObjects
    ) : InsightsEvent()
}
