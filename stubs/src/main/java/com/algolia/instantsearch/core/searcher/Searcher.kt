// Stand-in for Algolia InstantSearch Android (2.x API): the searcher contract and connecting a view to its responses.
package com.algolia.instantsearch.core.searcher

import com.algolia.instantsearch.core.connection.Connection
import com.algolia.instantsearch.core.connection.ConnectionImpl
import com.algolia.instantsearch.core.subscription.SubscriptionValue
import kotlinx.coroutines.Job

interface Searcher<R> {
    /** The latest response, set on the main thread. */
    val response: SubscriptionValue<R?>
    /** The latest search failure, set on the main thread. */
    val error: SubscriptionValue<Throwable?>

    fun setQuery(text: String?)
    fun searchAsync(): Job
    fun cancel()
}

/** While connected, each new response of the searcher goes through presenter and the result to view. */
fun <R, T> Searcher<R>.connectView(view: (T) -> Unit, presenter: (R?) -> T): Connection {
    val searcher = this
    return object : ConnectionImpl() {
        private val subscription: (R?) -> Unit = { response -> view(presenter(response)) }

        override fun connect() {
            super.connect()
            searcher.response.subscribe(subscription)
        }

        override fun disconnect() {
            super.disconnect()
            searcher.response.unsubscribe(subscription)
        }
    }
}
