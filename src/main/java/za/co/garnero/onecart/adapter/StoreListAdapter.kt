/*
 * Shows stores in a dialog list, each with an image loaded from its imageURL and its name, and
 * hands the tapped StoreServerless to the OnClick listener. The holder keeps no view references,
 * so every bind looks the views up with findViewById.
 */
package za.co.garnero.onecart.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.model.responseModels.StoreServerless
import za.co.garnero.onecart.ui.BaseActivity

class StoreListAdapter(val context: BaseActivity, private val homeStoreList: List<StoreServerless>, val onClick: OnClick) : RecyclerView.Adapter<StoreListAdapter.StoreListVH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreListVH {
        val v = LayoutInflater.from(context).inflate(R.layout.item_dialog_store_list, parent, false)
        return StoreListVH(v)
    }

    override fun getItemCount(): Int {
        return homeStoreList.size
    }


    override fun onBindViewHolder(holder: StoreListVH, position: Int) {
        holder.itemView.findViewById<SimpleDraweeView>(R.id.imgHomeStoreList).setImageURI(homeStoreList[position].imageURL)
        holder.itemView.findViewById<TfTextView>(R.id.txtStorePageList).text = homeStoreList[position].name

        // The divider is hidden only on the last row, so the list ends without a trailing
        // separator.
        if (position == homeStoreList.size - 1)
            holder.itemView.findViewById<View>(R.id.viewMallsNames).visibility = View.GONE
        else
            holder.itemView.findViewById<View>(R.id.viewMallsNames).visibility = View.VISIBLE

        // The listener uses the position captured when the row was bound.
        holder.itemView.setOnClickListener {
            onClick.onClick(homeStoreList[position])
        }
    }

    class StoreListVH(view: View) : RecyclerView.ViewHolder(view)


    interface OnClick {
        fun onClick(storeServerless: StoreServerless)
    }

}
