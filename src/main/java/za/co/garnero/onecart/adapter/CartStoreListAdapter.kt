/*
 * Shows a list of store names, each titled from the store name plus the first subtitle word that
 * differs from it, with a single row highlighted as selected. The selected row is tracked in
 * rowIndex, and before any tap the first row is drawn as selected. A tap records the new row,
 * rebinds every row so the old highlight clears, and then reports the store and its position to
 * OnStoreClick.
 */
package za.co.garnero.onecart.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.model.responseModels.ResultsStore
import za.co.garnero.onecart.ui.BaseActivity

class CartStoreListAdapter(
    val context: BaseActivity,
    val resultsStoreList: List<ResultsStore>, private val onStoreClick: OnStoreClick
) :
    RecyclerView.Adapter<CartStoreListAdapter.StoreVH>() {

    interface OnStoreClick{
        fun onStoreClick(
            resultsStore: ResultsStore,
            position: Int
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreVH {
        val view = LayoutInflater.from(context).inflate(R.layout.item_cart_store_list, parent, false)
        return StoreVH(view)
    }
    /**
     * A value of -1 means nothing has been tapped yet, which makes row 0 render as the selected
     * row.
     */
    private var rowIndex = -1

    override fun getItemCount(): Int {
        return resultsStoreList.size
    }

    override fun onBindViewHolder(holder: StoreVH, position: Int) {
        // First subtitle word that differs from the store name is appended to the title
        var mall = ""
        val subtitleList = resultsStoreList[position].subtitle?.split(" ") ?: emptyList()
        for (sub in subtitleList) {
            if (!sub.equals(resultsStoreList[position].name, true)) {
                mall = " - $sub"
                break
            }
        }

        holder.txtStoreName_Cart.text = resultsStoreList[position].name + mall

        // notifyDataSetChanged runs before the callback, so the highlight has already moved when
        // the host reacts; tapping row 2 sets rowIndex to 2 and row 0 then rebinds as unselected.
        holder.itemView.setOnClickListener {
            rowIndex = position
            notifyDataSetChanged()
            onStoreClick.onStoreClick(resultsStoreList[position], position)


        }
        // Every branch sets both the background and the text colour, so a recycled holder never
        // keeps another row's highlight.
        if(rowIndex==-1 && position==0) {
            holder.txtStoreName_Cart.setBackgroundResource(R.drawable.btn_todayspecial_rectangle)
            holder.txtStoreName_Cart.setTextColor(ContextCompat.getColor(context, R.color.white))
        }else{
            if (rowIndex == position) {
                holder.txtStoreName_Cart.setBackgroundResource(R.drawable.btn_todayspecial_rectangle)
                holder.txtStoreName_Cart.setTextColor(ContextCompat.getColor(context, R.color.white))
            } else {
                holder.txtStoreName_Cart.setBackgroundResource(R.drawable.white_rectangle)
                holder.txtStoreName_Cart.setTextColor(ContextCompat.getColor(context, R.color.green))
            }
        }
    }

    /**
     * The name view is looked up once per holder and reused on each bind.
     */
    class StoreVH(view: View) : RecyclerView.ViewHolder(view) {
        val txtStoreName_Cart = itemView.findViewById<TfTextView>(R.id.txtStoreName_Cart)
    }
}
