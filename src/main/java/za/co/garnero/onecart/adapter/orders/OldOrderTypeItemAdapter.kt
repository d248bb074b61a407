/*
 * Shows the products of one order as a fixed list, one row per product with its name, price, image
 * and quantity. The list is passed in at construction and no method replaces it, so new data needs
 * a new adapter. StoreVH looks up each row's views once, and onBindViewHolder writes the product
 * at each position into them.
 */
package za.co.garnero.onecart.adapter.orders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import za.co.garnero.onecart.R
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.model.responseModels.ProductCartServerless
import za.co.garnero.onecart.ui.BaseActivity

class OldOrderTypeItemAdapter(val context: BaseActivity, val productList: List<ProductCartServerless>) : RecyclerView.Adapter<OldOrderTypeItemAdapter.StoreVH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OldOrderTypeItemAdapter.StoreVH {
        return StoreVH(
            LayoutInflater.from(context).inflate(R.layout.item_order_details, parent, false))
    }

    override fun getItemCount(): Int {
        return productList.size
    }

    override fun onBindViewHolder(holder: OldOrderTypeItemAdapter.StoreVH, position: Int) {


        holder.txtProductName.text = productList[position].name
        // The price text is "R" followed by whatever Functions.formatNumber returns for the price.
        holder.txtProductPrice.text = "R" + Functions.formatNumber(productList[position].price)
        // SimpleDraweeView loads the image itself from the URL string.
        holder.imgProduct.setImageURI(productList[position].imageURL)
        // The quantity is shown with an "x" prefix, so 3 gives "x3".
        holder.txtProductQuantity.text = "x" + productList[position].quantity
    }

    class StoreVH(view: View) : RecyclerView.ViewHolder(view) {
        val txtProductName = view.findViewById<TextView>(R.id.txtOrderItem)
        val imgProduct = view.findViewById<SimpleDraweeView>(R.id.imgProduct)
        val txtProductPrice: TextView
        val txtProductQuantity: TextView

        init {
            txtProductPrice = view.findViewById(R.id.txtRate_Product)
            txtProductQuantity = view.findViewById(R.id.txtItemNumber)
        }
    }

}
