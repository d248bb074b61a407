/*
 * Store-click handler for the cart store list whose callback ignores every click and position.
 */
package za.co.garnero.onecart.fragments

import za.co.garnero.onecart.adapter.CartStoreListAdapter
import za.co.garnero.onecart.model.responseModels.ResultsStore

class CartInitStoreClickListener : CartStoreListAdapter.OnStoreClick {
    override fun onStoreClick(resultsStore: ResultsStore, position: Int) {}
}
