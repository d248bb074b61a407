/*
 * Shows wish-list categories, each with its name, item count and first product image. The add
 * button passes the category ID to OnClickBtnAdd. Tapping a row opens ShoppingDetailActivity, or
 * shows a toast when the category is empty. Delete opens RemoveShopingWishlistDialog. Its yes
 * callback removes the entry from the mutable list the caller passed in, clears the stored
 * wish-list id and calls onRemove, in that order.
 */
package za.co.garnero.onecart.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.item_shopping_list.view.*
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.RemoveShopingWishlistDialog
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.responseModels.GetWishListCategoryResponse
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.ShoppingDetailActivity

class ShoppingListAdapter(
    val context: BaseActivity,
    val wishListProduct: MutableList<GetWishListCategoryResponse>,
    var onClickBtnAdd: ShoppingListAdapter.OnClickBtnAdd
) :
    RecyclerView.Adapter<ShoppingListAdapter.AllStoresVH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AllStoresVH {
        val view = LayoutInflater.from(context).inflate(R.layout.item_shopping_list, parent, false)
        return AllStoresVH(view)
    }

    override fun getItemCount(): Int {
        return wishListProduct.size
    }

    override fun onBindViewHolder(holder: AllStoresVH, position: Int) {
        holder.txtSLTopTitle.text = wishListProduct[position].categoryName
        // The count comes from the products list, so three products read "3 Item(s)" and none
        // reads "0 Item(s)".
        holder.txtSLItem.text = "${wishListProduct[position].products.size} Item(s)"
        if (wishListProduct[position].products.isNotEmpty()) {
            holder.itemView.imgProductShopping.setImageURI(wishListProduct[position].products[0].imageURL)
        } else {
            // Setting the placeholder when there are no products keeps a recycled row from showing
            // an earlier category's image.
            holder.itemView.imgProductShopping.setActualImageResource(R.drawable.oc_placeholder)
        }
        holder.btnSLAddToCart.setOnClickListener {
            // Sends the category's ID, not its adapter position.
            onClickBtnAdd.onClickBtnadd(wishListProduct[position].ID)
        }
        holder.itemView.setOnClickListener {
            // An empty category shows a message instead of opening a detail screen that would have
            // no products.
            if (wishListProduct[position].products.isEmpty()) {
                Functions.showToast(
                    context,
                    "Shopping list has no items. Please add item in Shopping list.",
                    MDToast.TYPE_SUCCESS
                )
            } else {
                ShoppingDetailActivity.launchActivity(context, wishListProduct[position])
            }

        }


        holder.imgDeleteShoppingList.setOnClickListener {
            // The dialog gets both the position and the ID. The position it hands back to
            // onItemClickYes picks the entry to remove locally.
            RemoveShopingWishlistDialog(context, position,
                wishListProduct[position].ID,
                object : RemoveShopingWishlistDialog.OnItemClickYes {
                    override fun onItemClickYes(pos: Int) {
                        wishListProduct.remove(wishListProduct[pos])
                        // A full refresh rebinds every row, so the click listeners pick up
                        // positions that shifted after the removal.
                        notifyDataSetChanged()
                        // The saved wish-list id is set to null before the owner is told through
                        // onRemove.
                        SharedPrefManager.setWishListId(context, null)
                        onClickBtnAdd.onRemove()
                    }
                }
            )
        }
    }


    /**
     * Keeps the title, count, button and delete icon found once per row. The product image is
     * still looked up through itemView on each bind.
     */
    class AllStoresVH(view: View) : RecyclerView.ViewHolder(view) {
        val txtSLTopTitle = view.txtSLTopTitle
        val txtSLItem = view.txtSLItem
        val btnSLAddToCart=view.btnSLAddToCart
        val imgDeleteShoppingList=view.imgDeleteShoppingList

    }
    /**
     * The owner implements this interface. onClickBtnadd gets a category ID, and onRemove runs
     * only after the entry has already left the list.
     */
    interface OnClickBtnAdd {
        fun onClickBtnadd(wishlistId: Int)
        fun onRemove( )
    }

}
