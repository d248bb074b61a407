// Stand-in for Algolia InstantSearch Android (2.x API): a searcher that runs several index queries in one
// multiple-queries call through ClientSearch, off the main thread, and sets its response on the main thread.
package com.algolia.instantsearch.helper.searcher

import android.os.Handler
import android.os.Looper
import com.algolia.instantsearch.core.searcher.Searcher
import com.algolia.instantsearch.core.subscription.SubscriptionValue
import com.algolia.search.client.ClientSearch
import com.algolia.search.model.multipleindex.IndexQuery
import com.algolia.search.model.response.ResponseSearches
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class SearcherMultipleIndex(
    val client: ClientSearch,
    val queries: List<IndexQuery>
) : Searcher<ResponseSearches> {

    override val response = SubscriptionValue<ResponseSearches?>(null)
    override val error = SubscriptionValue<Throwable?>(null)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val lock = Any()
    /** Numbers of the last search started, the last one whose answer was handed over, and the last one cancelled. */
    private var started = 0
    private var delivered = 0
    private var cancelledUpTo = 0

    /** Sets the query text of every index query. */
    override fun setQuery(text: String?) {
        queries.forEach { it.query.query = text }
    }

    /**
     * Searches with the queries as they are now (later changes to them go to the next search). The answer is set on
     * the main thread unless a later search's answer came first or the searcher was cancelled since.
     */
    override fun searchAsync(): Job {
        val snapshot = queries.map { it.copy(query = it.query.copy()) }
        val number = synchronized(lock) { ++started }
        return scope.launch {
            val result = try {
                Result.success(client.multipleQueries(snapshot))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            mainHandler.post { deliver(number, result) }
        }
    }

    /** Stops the searches under way; their answers are dropped. */
    override fun cancel() {
        synchronized(lock) { cancelledUpTo = started }
        scope.coroutineContext.cancelChildren()
    }

    private fun deliver(number: Int, result: Result<ResponseSearches>) {
        synchronized(lock) {
            if (number <= delivered || number <= cancelledUpTo) return
            delivered = number
        }
        result.fold({ response.value = it }, { error.value = it })
    }
}
