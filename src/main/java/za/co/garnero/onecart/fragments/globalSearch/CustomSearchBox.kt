package za.co.garnero.onecart.fragments.globalSearch

import androidx.appcompat.widget.SearchView
import com.algolia.instantsearch.core.Callback
import com.algolia.instantsearch.core.searchbox.SearchBoxView

/**
 * An Algolia search box over an androidx SearchView that also tells the screen about each text
 * change and submit, so it can switch between suggestions and results.
 */
class CustomSearchBox(val searchView: SearchView, private val queryTextListener: QueryTextListener) :
    SearchBoxView {

    override var onQueryChanged: Callback<String?>? = null
    override var onQuerySubmitted: Callback<String?>? = null

    init {
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // The screen is told first, so what it sets on the searcher (e.g. a store filter)
                // applies to the search the connector starts next.
                queryTextListener.onQueryTextSubmit(query)
                onQuerySubmitted?.invoke(query)
                // False lets the SearchView hide the keyboard.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                queryTextListener.onQueryTextChange(newText)
                onQueryChanged?.invoke(newText)
                return false
            }
        })
    }

    /**
     * Sets the box text; a change reaches the listener and the connector like typed text does, while
     * the text the box already holds changes nothing (so clearing a blank box starts no search).
     */
    override fun setText(text: String?, submitQuery: Boolean) {
        if (searchView.query.toString() == (text ?: "") && !submitQuery) return
        searchView.setQuery(text, submitQuery)
    }

    interface QueryTextListener {
        fun onQueryTextSubmit(query: String?)
        fun onQueryTextChange(query: String?)
    }
}
