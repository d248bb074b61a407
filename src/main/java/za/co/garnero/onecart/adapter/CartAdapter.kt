/*
 * Renders the cart as one row per store, each with a formatted total, a title built from the store
 * name plus one subtitle word, an image, and a nested list of that store's products shown by
 * SubCartAdapter. Quantity changes from a nested list are passed up through this adapter's
 * OnAddToCart to the screen that owns it. Remove events are tagged with the store row's position,
 * while add events keep the position the nested adapter reports. setDataList swaps in a new store
 * list and rebinds every row.
 */
package za.co.garnero.onecart.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView

import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.model.responseModels.ResultsStore
import za.co.garnero.onecart.ui.BaseActivity

class CartAdapter(
    val context: BaseActivity, var resultsStoreList: List<ResultsStore>,
    val onAddToCart :CartAdapter.OnAddToCart
    ) :
    RecyclerView.Adapter<CartAdapter.StoreVH>() {

    /**
     * Implemented by the host screen: onAddToCart receives the product-level position reported by
     * the nested adapter, while onRemoveCart receives the position of the store row.
     */
    interface OnAddToCart {
        fun onAddToCart(
            productID: Int,
            qty: Int,
            storeID: Int,
            position : Int,
            text: String,
            productName: String
        )
        fun onRemoveCart(productID: Int, quantity: Int, storeID: Int,position: Int)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreVH {
        val view = LayoutInflater.from(context).inflate(R.layout.item_cart, parent, false)
        return StoreVH(view)
    }

    override fun getItemCount(): Int {
        return resultsStoreList.size
    }

    override fun onBindViewHolder(holder: StoreVH, position: Int) {
        // The holder's adapter position replaces the bound argument, and this is the value the
        // nested remove callback below captures.
        val position  = holder.adapterPosition
        // First subtitle word that differs from the store name is appended to the title
        var mall = ""
        // For name "Fresh" and subtitle "fresh Mall Road", "fresh" matches ignoring case and is
        // skipped, so mall becomes " - Mall"; a null subtitle gives an empty list and leaves mall
        // empty.
        val subtitleList = resultsStoreList[position].subtitle?.split(" ") ?: emptyList()
        for (sub in subtitleList) {
            if (!sub.equals(resultsStoreList[position].name, true)) {
                mall = " - $sub"
                break
            }
        }

        holder.itemView.findViewById<TfTextView>(R.id.txtStoreTotal_Cart).text = "R" + Functions.formatNumber(resultsStoreList[position].storeTotal)
        holder.itemView.findViewById<TfTextView>(R.id.txtStoreName_Cart).text = resultsStoreList[position].name + mall
        holder.itemView.findViewById<SimpleDraweeView>(R.id.txtStoreImage_Cart).setImageURI(resultsStoreList[position].storeImage)

        // A fresh layout manager and a fresh SubCartAdapter are created on every bind, so the
        // nested list always shows the products of the store now bound to this holder.
        holder.itemView.findViewById<RecyclerView>(R.id.rvCartSubList).layoutManager = LinearLayoutManager(context)
        holder.itemView.findViewById<RecyclerView>(R.id.rvCartSubList).adapter = SubCartAdapter(
            context,
            resultsStoreList[position].products,
            object : SubCartAdapter.OnAddToCart {

                override fun onAddToCart(
                    productID: Int,
                    qty: Int,
                    storeID: Int,
                    position : Int,
                    text: String,
                    productName: String
                ) {
                    onAddToCart.onAddToCart(productID, qty, storeID,  position,text, productName)
                }


                override fun onRemoveCart(productID: Int, qty: Int, storeID: Int) {
                    onAddToCart.onRemoveCart(productID, qty, storeID, position)
                }

            }, resultsStoreList[position].name
        )
    }

    class StoreVH(view: View) : RecyclerView.ViewHolder(view)


    /**
     * Replaces the backing list and redraws all rows; the argument is cast to MutableList before
     * being stored.
     */
    fun setDataList(it: List<ResultsStore>){
        resultsStoreList = ArrayList()
        resultsStoreList = it as MutableList<ResultsStore>
        notifyDataSetChanged()
    }
}
