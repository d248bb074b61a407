// Stand-in for Algolia InstantSearch Android (2.x API): a search box; it calls onQueryChanged as the text changes
// and onQuerySubmitted on submit, and a connector sets both while connected.
package com.algolia.instantsearch.core.searchbox

import com.algolia.instantsearch.core.Callback

interface SearchBoxView {
    var onQueryChanged: Callback<String?>?
    var onQuerySubmitted: Callback<String?>?

    fun setText(text: String?, submitQuery: Boolean = false)
}
