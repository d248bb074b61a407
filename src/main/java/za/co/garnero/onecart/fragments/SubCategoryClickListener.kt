/*
 * Reacts to the subcategory dialog. A subcategory pick resets paging and loads that category's
 * products into a cleared category adapter. Going back builds a category list dialog over
 * categoryList, and a pick there does the same after recording its position in subPos and
 * notifying the adapters. Both paths hide the store category, search and full views, show the
 * category view, and store the id as catId before calling getProductByCategorySelect.
 */
package za.co.garnero.onecart.fragments

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.CategoryListDialog
import za.co.garnero.onecart.custom.SubCategoryListDialog

class SubCategoryClickListener(val fragment: StorePageFragment) : SubCategoryListDialog.OnSubCategoryItemClick {
    override fun onSubCategoryItemClick(categoryId: Int, pos: Int) {
        fragment.initCatFullViewAdapter()
        fragment.catFullViewAdapter!!.clear()
        fragment.view!!.findViewById<RecyclerView>(R.id.rvCate).adapter = fragment.catFullViewAdapter
        // Paging restarts for the new category: page one, not the last page, no load in progress.
        fragment.lastPage = false
        fragment.loading = false
        fragment.currentPage = 1

        fragment.view!!.findViewById<RecyclerView>(R.id.rvStoreCategory).visibility = View.GONE
        fragment.view!!.findViewById<RecyclerView>(R.id.rvSearch).visibility = View.GONE
        fragment.view!!.findViewById<LinearLayout>(R.id.llFullView)?.visibility = (View.GONE)
        fragment.view!!.findViewById<LinearLayout>(R.id.llCateView).visibility = View.VISIBLE
        fragment.catId = categoryId.toString()
        // The same string id is given to catId and to the request, so both refer to the picked
        // subcategory.
        fragment.getProductByCategorySelect(categoryId.toString())
    }

    override fun onSubcategoryBackpressed() {
        // This dialog's item handler has the same body as
        // SubPosCategoryClickListener.onCategoryItemClick.
        CategoryListDialog(fragment.baseActivityInstance!!,fragment.categoryList,object :CategoryListDialog.OnCategoryItemClick{
            override fun onCategoryItemClick(categoryId: Int,pos : Int) {
                fragment.subPos = pos
                fragment.initCatFullViewAdapter()
                fragment.catFullViewAdapter!!.clear()
                fragment.view!!.findViewById<RecyclerView>(R.id.rvCate).adapter = fragment.catFullViewAdapter
                fragment.lastPage = false
                fragment.loading = false
                // The paging reset comes before getProductByCategorySelect so the request starts
                // from the first page of the newly picked category.
                fragment.currentPage = 1

                fragment.notifyAdapters()
                fragment.view!!.findViewById<RecyclerView>(R.id.rvStoreCategory).visibility = View.GONE
                fragment.view!!.findViewById<RecyclerView>(R.id.rvSearch).visibility = View.GONE
                fragment.view!!.findViewById<LinearLayout>(R.id.llFullView)?.visibility = (View.GONE)
                fragment.view!!.findViewById<LinearLayout>(R.id.llCateView).visibility = View.VISIBLE
                fragment.catId = categoryId.toString()
                fragment.getProductByCategorySelect(categoryId.toString())
            }
        })

    }

}
