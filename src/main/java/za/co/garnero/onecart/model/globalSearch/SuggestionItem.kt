package za.co.garnero.onecart.model.globalSearch

import com.algolia.instantsearch.core.highlighting.HighlightedString
import com.algolia.instantsearch.helper.highlighting.Highlightable
import com.algolia.search.model.Attribute
import com.algolia.search.model.ObjectID
import com.algolia.search.model.indexing.Indexable
import kotlinx.serialization.json.JsonObject

/**
 * A row of the global search suggestion list.
 */
sealed class SuggestionItem {

    /**
     * A hit of the query suggestions index: the suggested query text, with Algolia's highlight of
     * the typed text in it.
     */
    data class Suggestion(
        val query: String,
        override val objectID: ObjectID,
        override val _highlightResult: JsonObject?
    ) : SuggestionItem(), Indexable, Highlightable {

        /**
         * Null when the hit carries no highlight for the query.
         */
        val highlightedQuery: HighlightedString?
            get() = getHighlight(Attribute("query"))
    }
}
