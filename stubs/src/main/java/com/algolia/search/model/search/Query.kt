// Stand-in for Algolia's search client (1.x API): the search parameters the app sets (mutable, as in the library).
package com.algolia.search.model.search

data class Query(
    var query: String? = null,
    var filters: String? = null,
    var page: Int? = null,
    var hitsPerPage: Int? = null,
    var analytics: Boolean? = null,
    var clickAnalytics: Boolean? = null
)
