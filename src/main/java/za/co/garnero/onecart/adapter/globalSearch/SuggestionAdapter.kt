/*
 * Shows search query suggestions as rows that call clickCallBack when tapped, filled either
 * directly through setSuggestionsData or as the results view of an Algolia search.
 */
package za.co.garnero.onecart.adapter.globalSearch

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter

import com.algolia.instantsearch.core.hits.HitsView

import za.co.garnero.onecart.R
import za.co.garnero.onecart.model.globalSearch.SuggestionItem

/**
 * Also acts as an Algolia HitsView: setHits, like setSuggestionsData, fills the separate list that
 * binding and item count read, while submitList feeds the ListAdapter's own list, which neither reads.
 */
class SuggestionAdapter(private val clickCallBack:(suggestion:String) -> Unit) : ListAdapter<SuggestionItem.Suggestion, SuggestionViewHolder>(SuggestionAdapter),
    HitsView<SuggestionItem.Suggestion> {

    /**
     * The list that item count and binding actually read; each update replaces it whole.
     */
    private val suggestionsList = mutableListOf<SuggestionItem.Suggestion>()

    fun setSuggestionsData(suggestionsList: List<SuggestionItem.Suggestion>) {
        this.suggestionsList.clear()
        this.suggestionsList.addAll(suggestionsList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_suggestion, parent, false)
        // Every holder gets the same callback, which receives the suggestion text.
        return SuggestionViewHolder(view,clickCallBack)
    }

    override fun onBindViewHolder(holder: SuggestionViewHolder, position: Int) {
        holder.bind(suggestionsList[position])
    }

    override fun getItemCount(): Int {
        return suggestionsList.size
    }

    override fun setHits(hits: List<SuggestionItem.Suggestion>) {
        setSuggestionsData(hits)
    }

    /**
     * Used only by the ListAdapter's own list. areItemsTheSame compares classes, so any two
     * Suggestions count as the same item, and whether a row changed is decided by query alone.
     */
    companion object : DiffUtil.ItemCallback<SuggestionItem.Suggestion>() {
        override fun areItemsTheSame(
            oldItem: SuggestionItem.Suggestion,
            newItem: SuggestionItem.Suggestion
        ): Boolean {
            return oldItem::class == newItem::class
        }

        override fun areContentsTheSame(
            oldItem: SuggestionItem.Suggestion,
            newItem: SuggestionItem.Suggestion
        ): Boolean {
            return oldItem.query == newItem.query
        }
    }
}
