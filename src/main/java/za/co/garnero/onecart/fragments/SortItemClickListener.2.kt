package za.co.garnero.onecart.fragments

import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.SortStoreListDialog
import za.co.garnero.onecart.custom.TfTextView

/**
 * Applies a sort choice from the sort dialog to the fragment's search results and rebuilds the
 * adapter from them. Positions 1 to 4 are the four sort orders; any other position only shows a
 * warning toast.
 */
class SortItemClickListener(
    private val fragment: StorePageFragment
) : SortStoreListDialog.OnItemClickSort {
    
    override fun onItemClickSort(pos: Int, item: String) {
        when (pos) {
            1 -> {
                fragment.view!!.findViewById<TfTextView>(R.id.txtRelavance).text = "Price(Low-High)"
                val searchProducts = fragment.getSearchResultsProductsList()
                // Sorting is skipped for zero or one item because the order cannot change.
                if (searchProducts.size > 1)
                    searchProducts.sortBy { it.price }
                // The list is sorted in place, so it is read back from the fragment after clear()
                // rather than reused. The quantity map is emptied before the refill and rebuilt
                // after addAll so quantities follow the new positions before the redraw.
                fragment.adapter!!.let { adapter ->
                    with(adapter) {
                        hashMapTest.clear()
                        clear()
                        setSearchFlag(true)
                        addAll(fragment.getSearchResultsProductsList())
                        updateQuantityHashMap()
                        notifyDataSetChanged()
                    }
                }
            }
            2 -> {
                fragment.view!!.findViewById<TfTextView>(R.id.txtRelavance).text = "Price(High-Low)"
                val searchProducts = fragment.getSearchResultsProductsList()
                if (searchProducts.size > 1)
                    searchProducts.sortByDescending { it.price }
                fragment.adapter!!.let { adapter ->
                    with(adapter) {
                        hashMapTest.clear()
                        clear()
                        setSearchFlag(true)
                        addAll(fragment.getSearchResultsProductsList())
                        updateQuantityHashMap()
                        notifyDataSetChanged()
                    }
                }
            }
            3 -> {
                fragment.view!!.findViewById<TfTextView>(R.id.txtRelavance).text = "Name(A-Z)"
                val searchProducts = fragment.getSearchResultsProductsList()
                if (searchProducts.size > 1)
                    // Sorting by name compares strings as they are, so upper case sorts before
                    // lower case.
                    searchProducts.sortBy { it.name }
                fragment.adapter!!.let { adapter ->
                    with(adapter) {
                        hashMapTest.clear()
                        clear()
                        setSearchFlag(true)
                        addAll(fragment.getSearchResultsProductsList())
                        updateQuantityHashMap()
                        notifyDataSetChanged()
                    }
                }
            }
            4 -> {
                fragment.view!!.findViewById<TfTextView>(R.id.txtRelavance).text = "Name(Z-A)"
                val searchProducts = fragment.getSearchResultsProductsList()
                if (searchProducts.size > 1)
                    searchProducts.sortByDescending { it.name }
                fragment.adapter!!.let { adapter ->
                    with(adapter) {
                        hashMapTest.clear()
                        clear()
                        setSearchFlag(true)
                        addAll(fragment.getSearchResultsProductsList())
                        updateQuantityHashMap()
                        notifyDataSetChanged()
                    }
                }
            }
            else -> MDToast.makeText(fragment.getBaseActivity()!!, "Sort by else", MDToast.TYPE_WARNING, MDToast.LENGTH_LONG).show()
        }
    }
}
