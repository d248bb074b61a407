package za.co.garnero.onecart.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.model.responseModels.SubCategory
import za.co.garnero.onecart.ui.BaseActivity

/**
 * Lists the subcategories of SubCategoryListDialog, each as its name and product count, and
 * reports the tapped subcategory's ID with its position.
 */
class SubCategoryListDialogAdapter(
    val context: BaseActivity,
    val subCategoryList: List<SubCategory>,
    val onSubCategoryItemClick: OnSubCategoryItemClick
) :
    RecyclerView.Adapter<SubCategoryListDialogAdapter.SubCategoryVH>() {

    interface OnSubCategoryItemClick {
        fun onSubCategoryItemClick(categoryId: Int, pos: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubCategoryVH {
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_sub_category_list_dialog, parent, false)
        return SubCategoryVH(view)
    }

    override fun getItemCount(): Int {
        return subCategoryList.size
    }

    override fun onBindViewHolder(holder: SubCategoryVH, position: Int) {
        // The last row has no divider under it.
        if (position == subCategoryList.size - 1) {
            holder.view_sub_category.visibility = View.GONE
        } else {
            holder.view_sub_category.visibility = View.VISIBLE
        }
        // A count is shown only when the subcategory has products, e.g. "Milk (12)".
        if (subCategoryList[position].totalproduct > 0) {
            holder.txtSubCategoryName.text =
                subCategoryList[position].name + " (" + subCategoryList[position].totalproduct + ")"
        } else {
            holder.txtSubCategoryName.text = subCategoryList[position].name
        }

        holder.itemView.setOnClickListener {
            onSubCategoryItemClick.onSubCategoryItemClick(subCategoryList[position].categoryID, position)
        }
    }

    inner class SubCategoryVH(view: View) : RecyclerView.ViewHolder(view) {
        var txtSubCategoryName = view.findViewById<TfTextView>(R.id.txtSubCategoryName)
        var view_sub_category = view.findViewById<View>(R.id.view_sub_category)
    }

}
