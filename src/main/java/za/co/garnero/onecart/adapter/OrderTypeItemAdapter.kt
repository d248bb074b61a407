/*
 * Lists the products of one order section, with the row layout fixed by the ListType given at
 * construction. getItemViewType returns that type's number for every position, and
 * onCreateViewHolder maps the number to one of three layouts. onBindViewHolder fills in the name,
 * price, image and quantity, and adds the substitute's name only in the substituted section.
 */
package za.co.garnero.onecart.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import za.co.garnero.onecart.R
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.model.responseModels.orders.OrderedProduct
import za.co.garnero.onecart.ui.BaseActivity

class OrderTypeItemAdapter(val context: BaseActivity, listType: ListType, val productList: List<OrderedProduct>) : RecyclerView.Adapter<OrderTypeItemAdapter.StoreVH>() {

   private val listType: ListType

   init {
      this.listType = listType
   }



   /**
    * The viewType numbers are only compared in onCreateViewHolder to pick a layout.
    */
   enum class ListType(val viewType: Int) {
      FOUND_ITEMS_VIEW(1),
      SUBSTITUTED_ITEMS_VIEW(2),
      OUT_OF_STOCK_ITEMS_VIEW(3)

   }

   override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreVH {
      var holder: StoreVH
      if (viewType == ListType.FOUND_ITEMS_VIEW.viewType) {
         val v = LayoutInflater.from(context).inflate(R.layout.item_order_found_products, parent, false)
         holder = StoreVH(v)
      } else if (viewType == ListType.SUBSTITUTED_ITEMS_VIEW.viewType) {
         val v = LayoutInflater.from(context).inflate(R.layout.item_order_substituted_products, parent, false)
         holder = StoreVH(v)
      } else if (viewType == ListType.OUT_OF_STOCK_ITEMS_VIEW.viewType) {
         val v = LayoutInflater.from(context).inflate(R.layout.item_order_out_of_stock_products, parent, false)
         holder = StoreVH(v)
      } else {
         // Any unknown view type falls back to the found-items layout.
         val v = LayoutInflater.from(context).inflate(R.layout.item_order_found_products, parent, false)
         holder = StoreVH(v)
      }
      return holder
   }

   override fun getItemCount(): Int {
        return productList.size
   }


   /**
    * The fields are non-null, so every inflated layout must contain all five ids. A missing one
    * makes construction throw a NullPointerException.
    */
   class StoreVH(view: View) : RecyclerView.ViewHolder(view) {
      val txtOrderItem: TextView = view.findViewById(R.id.txtOrderItem)
      val txtSubstituteName: TextView = view.findViewById(R.id.txtSubstituteName)
      val imgProduct: SimpleDraweeView = view.findViewById(R.id.imgProduct)
      val txtRate_Product: TextView = view.findViewById(R.id.txtRate_Product)
      val txtItemNumber: TextView = view.findViewById(R.id.txtItemNumber)
   }

   override fun onBindViewHolder(holder: StoreVH, position: Int) {
      holder.txtOrderItem.text = productList.get(position).name;
      holder.txtRate_Product.text = "R" + Functions.formatNumber(productList.get(position).price);
      holder.imgProduct.setImageURI(productList.get(position).imageURL);
      // The quantity shows as "x" plus the count, so an orderQuantity of 2 gives "x2".
      holder.txtItemNumber.text = "x" + productList.get(position).orderQuantity;

      // In the other sections, txtSubstituteName keeps whatever the layout defines for it.
      if (listType == ListType.SUBSTITUTED_ITEMS_VIEW) {
         holder.txtSubstituteName.text = productList.get(position).substitutionName;
      }

   }

   override fun getItemViewType(position: Int): Int {
      return listType.viewType
   }

}
