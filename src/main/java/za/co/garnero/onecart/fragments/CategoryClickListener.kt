/*
 * Handles a pick from the category list dialog on the store page. It swaps the results list to a
 * cleared category adapter, shows only the category view, narrows the second Algolia query to the
 * current store and the picked category, then resubmits the search box text. useLvl1Categories is
 * set only after that search, so the first pick after a store selection filters on lvl0 and later
 * picks filter on lvl1.
 */
package za.co.garnero.onecart.fragments

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.algolia.search.model.multipleindex.IndexQuery
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.CategoryListDialog
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.model.responseModels.StoreCategory

class CategoryClickListener (val fragment: StorePageFragment) : CategoryListDialog.OnCategoryItemClick{

    override fun onCategoryItemClick(categoryId: Int,pos : Int) {
        fragment.initCatFullViewAdapter()
        fragment.catFullViewAdapter!!.clear()
        fragment.view!!.findViewById<RecyclerView>(R.id.rvCate).adapter = fragment.catFullViewAdapter

        fragment.notifyAdapters()
        fragment.view!!.findViewById<RecyclerView>(R.id.rvStoreCategory).visibility = View.GONE
        fragment.view!!.findViewById<RecyclerView>(R.id.rvSearch).visibility = View.GONE
        fragment.view!!.findViewById<LinearLayout>(R.id.llFullView)?.visibility = (View.GONE)
        fragment.view!!.findViewById<LinearLayout>(R.id.llCateView).visibility = View.VISIBLE
        // The name is read from searchCategoryList at pos, not from categoryId, and the cast
        // throws if that entry is not a StoreCategory.
        val name = (fragment.searchCategoryList[pos] as StoreCategory).name

        if (fragment.currentStore?.vendorID != null && !fragment.currentStore?.vendorID.toString().isNullOrBlank()) {

            // Restrict the product search to the current store and the chosen category level
            if(fragment.useLvl1Categories){
                (fragment.searcher.queries[1] as IndexQuery).query.filters = "pricing.storeId:${fragment.currentStore?.storeID} AND categories.lvl1:\"${name}\""

            }else{
                (fragment.searcher.queries[1] as IndexQuery).query.filters = "pricing.storeId:${fragment.currentStore?.storeID} AND categories.lvl0:\"${name}\""
            }

        }
        // This runs after the filter is set so the search uses it; for storeID 12 and name Dairy
        // on the lvl0 path, the filter is pricing.storeId:12 AND categories.lvl0:"Dairy".
        fragment.searchBoxView.onQuerySubmitted!!.invoke(fragment.searchBoxView.searchView.query.toString())

        fragment.useLvl1Categories = true
        fragment.view!!.findViewById<TfTextView>(R.id.txtCategory).text = name
        fragment.view!!.findViewById<TfTextView>(R.id.txtAlgoliaCategoryName)?.visibility = View.VISIBLE
        fragment.view!!.findViewById<TfTextView>(R.id.txtAlgoliaCategoryName)?.text = name
        fragment.searchBoxView.searchView.clearFocus()
    }
}
