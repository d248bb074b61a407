// Stand-in for Algolia InstantSearch Android (2.x API): a view that shows a list of hits.
package com.algolia.instantsearch.core.hits

interface HitsView<T> {
    fun setHits(hits: List<T>)
}
