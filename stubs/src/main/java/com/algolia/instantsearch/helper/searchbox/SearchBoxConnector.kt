// Stand-in for Algolia InstantSearch Android (2.x API): connects a search box to a searcher; each query change or
// submit of a connected SearchBoxView sets the searcher's query text and starts a new search.
package com.algolia.instantsearch.helper.searchbox

import com.algolia.instantsearch.core.Callback
import com.algolia.instantsearch.core.connection.Connection
import com.algolia.instantsearch.core.connection.ConnectionImpl
import com.algolia.instantsearch.core.searchbox.SearchBoxView
import com.algolia.instantsearch.core.searcher.Searcher

class SearchBoxConnector<R>(val searcher: Searcher<R>) : ConnectionImpl() {

    /** The query text last sent to the searcher. */
    var query: String? = null
        private set

    internal fun search(text: String?) {
        if (!isConnected) return
        query = text
        searcher.setQuery(text)
        searcher.searchAsync()
    }
}

/** While connected (and while the connector is), the view's query changes and submits search. */
infix fun <R> SearchBoxConnector<R>.connectView(view: SearchBoxView): Connection {
    val connector = this
    return object : ConnectionImpl() {
        private val onQueryChanged: Callback<String?> = { connector.search(it) }
        private val onQuerySubmitted: Callback<String?> = { connector.search(it) }

        override fun connect() {
            super.connect()
            view.onQueryChanged = onQueryChanged
            view.onQuerySubmitted = onQuerySubmitted
        }

        override fun disconnect() {
            super.disconnect()
            if (view.onQueryChanged === onQueryChanged) view.onQueryChanged = null
            if (view.onQuerySubmitted === onQuerySubmitted) view.onQuerySubmitted = null
        }
    }
}
