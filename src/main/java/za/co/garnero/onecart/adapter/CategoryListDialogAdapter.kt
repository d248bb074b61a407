/*
 * Lists store categories for a dialog, labelling each row with its product count and reporting
 * taps as the category ID and row position through OnCategoryItemClick. A divider view separates
 * the rows and is hidden under the last one.
 */
package za.co.garnero.onecart.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.model.responseModels.StoreCategory
import za.co.garnero.onecart.ui.BaseActivity

class CategoryListDialogAdapter(
    val context: BaseActivity,
    val categoryList: List<StoreCategory>,
    val onCategoryItemClick: OnCategoryItemClick
) :
    RecyclerView.Adapter<CategoryListDialogAdapter.CategoryVH>() {

    interface OnCategoryItemClick {
        fun onCategoryItemClick(categoryId: Int, pos: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryVH {
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_category_list_dialog, parent, false)
        return CategoryVH(view)
    }

    override fun getItemCount(): Int {

        return categoryList.size
    }

    override fun onBindViewHolder(holder: CategoryVH, position: Int) {

        // Only the final row hides its divider; every other row sets it back to visible, because a
        // recycled view may arrive with it hidden.
        if (position == categoryList.size - 1) {
            holder.view_category.visibility = View.GONE
        } else {
            holder.view_category.visibility = View.VISIBLE
        }
        // Persistent-search rows never show a count, and a zero count shows no name at all; that
        // case clears the text, so a recycled view never keeps a previous row's
        // label.
        if (categoryList[position].totalproduct > 0 && !categoryList[position].isPersistentSearch) {
            // For name "Dairy" with totalproduct 4 and no persistent search, the label reads
            // "Dairy (4)".
            holder.txtCategoryName.text =
                categoryList[position].name + " (" + categoryList[position].totalproduct + ")"
        } else if (categoryList[position].isPersistentSearch) {
            holder.txtCategoryName.text = categoryList[position].name
        } else {
            holder.txtCategoryName.text = ""
        }

        // The click passes the position captured at bind time together with that row's categoryID.
        holder.itemView.setOnClickListener {
            onCategoryItemClick.onCategoryItemClick(categoryList[position].categoryID, position)
        }


    }


    inner class CategoryVH(view: View) : RecyclerView.ViewHolder(view) {
        var txtCategoryName = view.findViewById<TfTextView>(R.id.txtCategoryName)
        var view_category = view.findViewById<View>(R.id.view_category)
    }

}
