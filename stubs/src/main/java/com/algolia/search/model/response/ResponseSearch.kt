// Stand-in for Algolia's search client (1.x API): one index's search answer; each hit keeps its record as a JsonObject.
package com.algolia.search.model.response

import com.algolia.search.model.QueryID
import kotlinx.serialization.json.JsonObject

data class ResponseSearch(
    val hits: List<Hit>,
    val nbHits: Int,
    val page: Int,
    val nbPages: Int,
    val hitsPerPage: Int,
    val query: String,
    val queryIDOrNull: QueryID? = null
) {
    /** The search's ID, given when the query asked for clickAnalytics; throws when there is none. */
    val queryID: QueryID
        get() = queryIDOrNull ?: throw IllegalStateException("The search has no queryID: set clickAnalytics = true")

    data class Hit(val json: JsonObject)
}
