/*
 * Binds one search suggestion row. It shows the highlighted query when one is present, and the
 * plain query otherwise. Tapping the row hides the keypad and hands the plain query to the
 * callback.
 */
package za.co.garnero.onecart.adapter.globalSearch

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.algolia.instantsearch.helper.android.highlighting.toSpannedString
import za.co.garnero.onecart.R
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.model.globalSearch.SuggestionItem

class SuggestionViewHolder(val view: View, private val clickCallBack: (String) -> Unit) :
  RecyclerView.ViewHolder(view) {

  fun bind(suggestion: SuggestionItem.Suggestion) {
    view.findViewById<TextView>(R.id.suggestionName).text =
      suggestion.highlightedQuery?.toSpannedString() ?: suggestion.query

    view.setOnClickListener {
      Functions.hideKeyPad(view.context, view)
      // Passes the unhighlighted query, so the callback never receives highlight spans.
      clickCallBack(suggestion.query)
    }
  }
}
