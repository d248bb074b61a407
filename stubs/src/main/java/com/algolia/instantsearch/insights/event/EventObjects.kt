// Stand-in for Algolia InstantSearch Insights Android (2.0 API): the objects an event is about.
package com.algolia.instantsearch.insights.event

sealed class EventObjects {

    data class IDs(val objectIDs: List<String>) : EventObjects() {
        constructor(vararg iDs: String) : this(iDs.toList())
    }
}
