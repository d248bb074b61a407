/*
 * Handles a category pick the same way as SubPosCategoryClickListener. It stores pos in subPos,
 * swaps rvCate to a cleared category adapter, resets paging to page one, notifies the adapters and
 * shows only the category view. It then loads the picked category's products through
 * getProductByCategorySelect, with catId set to that id.
 */
package za.co.garnero.onecart.fragments

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.CategoryListDialog

class SubPosCategoryClickListener2(val fragment: StorePageFragment) : CategoryListDialog.OnCategoryItemClick {
    override fun onCategoryItemClick(categoryId: Int, pos: Int) {
        fragment.subPos = pos
        fragment.initCatFullViewAdapter()
        fragment.catFullViewAdapter!!.clear()
        fragment.view!!.findViewById<RecyclerView>(R.id.rvCate).adapter = fragment.catFullViewAdapter
        fragment.lastPage = false
        fragment.loading = false
        fragment.currentPage = 1

        fragment.notifyAdapters()
        fragment.view!!.findViewById<RecyclerView>(R.id.rvStoreCategory).visibility = View.GONE
        fragment.view!!.findViewById<RecyclerView>(R.id.rvSearch).visibility = View.GONE
        fragment.view!!.findViewById<LinearLayout>(R.id.llFullView)?.visibility = (View.GONE)
        fragment.view!!.findViewById<LinearLayout>(R.id.llCateView).visibility = View.VISIBLE
        fragment.catId = categoryId.toString()
        // The id is turned into a string both for catId and for the request.
        fragment.getProductByCategorySelect(categoryId.toString())
    }
}
