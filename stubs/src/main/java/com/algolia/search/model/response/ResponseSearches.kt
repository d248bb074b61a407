// Stand-in for Algolia's search client (1.x API): the answers of a multiple-queries call, one per query, in order.
package com.algolia.search.model.response

data class ResponseSearches(val results: List<ResponseSearch>)
