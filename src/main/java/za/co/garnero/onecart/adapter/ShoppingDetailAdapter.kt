package za.co.garnero.onecart.adapter

import android.graphics.Paint
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.reqPojo.ProductDetailReq
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.ProductX
import za.co.garnero.onecart.model.serviceController.ProductService
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.ProductPageActivity

/**
 * Shows the products of one shopping list in a grid. Each product can be added to the cart, its
 * cart quantity changed, or taken off the list; the heart removes it from the list through the
 * server and then reports onRemoveProd, so the list is fetched again.
 */
class ShoppingDetailAdapter(
    val context: BaseActivity,
    val productList: List<ProductX>,
    val onAddToCart: ShoppingDetailAdapter.OnAddToCart
) : RecyclerView.Adapter<ShoppingDetailAdapter.ProductVH>() {

    /**
     * Quantities set from this list since it was shown, by product ID. They are shown at once,
     * before the cached cart is refreshed from the server.
     */
    private val changedQuantities = HashMap<Int, Int>()
    private var mLastClickTime: Long = 0

    interface OnAddToCart {
        fun onRemoveProd()

        /**
         * cartProdQty is the quantity the cart line should have after the tap.
         */
        fun onAddToCart(
            productID: Int,
            position: Int,
            storeID: Int,
            cartProdQty: Int,
            productName: String,
            price: Double
        )

        fun onRemoveCart(productID: Int, storeID: Int, productName: String, price: Double)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductVH {
        val view = LayoutInflater.from(context).inflate(R.layout.item_shopping_detail, parent, false)
        return ProductVH(view)
    }

    override fun getItemCount(): Int {
        return productList.size
    }

    /**
     * The quantity of the product in the cached cart, looked up in the product's own store.
     */
    private fun cartQuantity(product: ProductX): Int {
        val vendors = SharedPrefManager.getCartData(context)?.vendors ?: return 0
        for (store in vendors) {
            if (store.storeID != product.storeID) continue
            for (line in store.products) {
                if (line.productID == product.productID) return line.quantity
            }
        }
        return 0
    }

    override fun onBindViewHolder(holder: ProductVH, position: Int) {
        val product = productList[position]
        val qty = changedQuantities[product.productID] ?: cartQuantity(product)

        holder.imgProduct.setImageURI(product.imageURL)
        holder.txtProductName.text = product.name
        holder.txtPrice.text = "R" + Functions.formatNumber(product.price)
        // The regular price is struck through only when the product is cheaper than usual.
        if (product.regular_price > product.price) {
            holder.txtOldPrice.visibility = View.VISIBLE
            holder.txtOldPrice.paintFlags = holder.txtOldPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            holder.txtOldPrice.text = "R" + Functions.formatNumber(product.regular_price)
        } else {
            holder.txtOldPrice.visibility = View.INVISIBLE
        }

        if (qty > 0) {
            holder.txtAddToCart.visibility = View.GONE
            holder.llQuantity.visibility = View.VISIBLE
            holder.txtQty.text = qty.toString()
            // At one item the minus shows the dustbin, since it then takes the product out of the
            // cart.
            holder.txtDecrement.background = ContextCompat.getDrawable(
                context,
                if (qty == 1) R.drawable.ic_dustbin else R.drawable.ic_remove
            )
        } else {
            holder.txtAddToCart.visibility = View.VISIBLE
            holder.llQuantity.visibility = View.GONE
        }

        holder.llProduct.setOnClickListener {
            // mis-clicking prevention, using threshold of 1000 ms
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return@setOnClickListener
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            ProductPageActivity.launchActivity(context, product.productID, product.vendorID, product.storeID)
        }

        holder.txtAddToCart.setOnClickListener {
            setQuantity(product, position, 1)
        }

        holder.txtIncrement.setOnClickListener {
            setQuantity(product, position, qty + 1)
        }

        holder.txtDecrement.setOnClickListener {
            setQuantity(product, position, qty - 1)
        }

        holder.imgRemove.setOnClickListener {
            removeFromList(product)
        }
    }

    private fun setQuantity(product: ProductX, position: Int, quantity: Int) {
        if (!Functions.isConnected(context)) {
            Functions.openAlertDialog(context)
            return
        }
        changedQuantities[product.productID] = quantity
        notifyItemChanged(position)
        if (quantity > 0) {
            onAddToCart.onAddToCart(product.productID, position, product.storeID, quantity, product.name, product.price)
        } else {
            onAddToCart.onRemoveCart(product.productID, product.storeID, product.name, product.price)
        }
    }

    /**
     * Takes the product off the shopping lists, refreshes the cached wishlist IDs and reports
     * onRemoveProd. A failed request leaves the list as it is.
     */
    private fun removeFromList(product: ProductX) {
        if (!Functions.isConnected(context)) {
            Functions.openAlertDialog(context)
            return
        }
        if (!context.isFinishing) context.showProgress()
        ProductService.removeWishlist(
            PrefUtils.getSESSION(context),
            ProductDetailReq(product.productID.toString(), product.storeID),
            object : ProductService.OnRemoveWishlistProductList {
                override fun onRemoveWishlistProductList(response: BaseResponse<Any>) {
                    context.closeProgress()
                    if (response.status == "200") {
                        // The cached wishlist IDs drive the hearts on the other product lists.
                        context.getWishList()
                        onAddToCart.onRemoveProd()
                    } else {
                        Functions.showToast(context, response.message, MDToast.TYPE_ERROR)
                    }
                }

                override fun onError() {
                    context.closeProgress()
                }
            })
    }

    inner class ProductVH(view: View) : RecyclerView.ViewHolder(view) {
        val llProduct: LinearLayout = view.findViewById(R.id.llProduct_ShoppingDetail)
        val imgProduct: SimpleDraweeView = view.findViewById(R.id.imgProduct_ShoppingDetail)
        val imgRemove: AppCompatImageView = view.findViewById(R.id.imgRemove_ShoppingDetail)
        val txtProductName: TfTextView = view.findViewById(R.id.txtProductName_ShoppingDetail)
        val txtPrice: TfTextView = view.findViewById(R.id.txtPrice_ShoppingDetail)
        val txtOldPrice: TfTextView = view.findViewById(R.id.txtOldPrice_ShoppingDetail)
        val txtAddToCart: TfTextView = view.findViewById(R.id.txtAddToCart_ShoppingDetail)
        val llQuantity: LinearLayout = view.findViewById(R.id.llQuantity_ShoppingDetail)
        val txtDecrement: TfTextView = view.findViewById(R.id.txtDecrement_ShoppingDetail)
        val txtQty: TfTextView = view.findViewById(R.id.txtQty_ShoppingDetail)
        val txtIncrement: TfTextView = view.findViewById(R.id.txtIncrement_ShoppingDetail)
    }
}
