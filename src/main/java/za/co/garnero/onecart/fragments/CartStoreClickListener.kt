/*
 * Handles store picks in the cart's store list: position 0 reloads the full cart, and any other
 * position narrows it to the chosen store.
 */
package za.co.garnero.onecart.fragments

import androidx.recyclerview.widget.RecyclerView

import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.CartAdapter
import za.co.garnero.onecart.adapter.CartStoreListAdapter
import za.co.garnero.onecart.model.responseModels.ResultsStore

class CartStoreClickListener(private val fragment: CartFragment) : CartStoreListAdapter.OnStoreClick {

    override fun onStoreClick(resultsStore: ResultsStore, position: Int) {
        if (position == 0) {
            fragment.getCartApi()
        } else {
            // A new one-item list replaces the fragment's list; the rvCart adapter must be a
            // CartAdapter or the cast throws.
            fragment.resultsStoreList = ArrayList<ResultsStore>()
            fragment.resultsStoreList.add(resultsStore)
            (fragment.requireView().findViewById<RecyclerView>(R.id.rvCart).adapter as CartAdapter)
                .setDataList(fragment.resultsStoreList)
        }
    }
}
