/*
 * Binds a list of products into RecyclerView rows. Each row shows an image, a name and a price, a
 * discount block when the regular price is above the current price, and an out-of-stock state.
 * When type is 1, a trailing cell shows how many products are not listed. getItemViewType packs
 * the layout choice and a position-zero flag into bits. onCreateViewHolder reads the layout bit to
 * pick one of two layouts; when it sees the position-zero flag it reloads the stored cart and
 * records which listed products already have a quantity for storeID. Product taps open the product
 * page behind a one-second debounce shared by all rows, the add button passes the product with
 * quantity 1 to OnAddToCart and redraws the list, and the trailing cell asks the listener for more
 * items in categoryId.
 */
package za.co.garnero.onecart.adapter.runningLowItems

import android.graphics.Paint
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.app.kotlinbasews.custom.TfButton
import com.facebook.drawee.view.SimpleDraweeView
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.responseModels.Product
import za.co.garnero.onecart.model.responseModels.ProductCartServerless
import za.co.garnero.onecart.model.responseModels.ResultsStore
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.ProductPageActivity

/**
 * productList holds the products shown, while totalProducts is the full count used by the trailing
 * cell; storeID is the fallback when a product's own storeID is not positive.
 */
class RunningLowItemsAdapter(
    val context: BaseActivity,
    val productList: List<Product>,
    private val totalProducts: Int,
    val type: Int,
    val categoryId: String,
    val storeID: Int,
    var onAddToCart: OnAddToCart
) :
    RecyclerView.Adapter<RunningLowItemsAdapter.AllStoresVH>() {

    /**
     * One value for the whole adapter, so an accepted tap on any row blocks taps on every row for
     * a second.
     */
    private var mLastClickTime: Long = 0
    /**
     * Replaced from SharedPrefManager's cart data each time a position-zero holder is created, and
     * stays empty when no cart is stored.
     */
    var resultsStoreList: List<ResultsStore> = emptyList()
    /**
     * Cleared and refilled with only the cart lines whose vendor storeID equals storeID.
     */
    var productCartList: MutableList<ProductCartServerless> = ArrayList()

    private var currentSelectedPosition: Int = -1
    /**
     * Keys are indexes into productList and values are the cart quantity as text. Only quantities
     * above zero are stored, and a later cart line for the same product overwrites an earlier one.
     */
    private val hashMapTest = HashMap<Int, String>()

    /**
     * Bit flags that getItemViewType combines. POSITION_0_TYPE is 4, so it can be OR'ed with
     * either layout bit without overlap; for example, type 1 at position 0 gives 1 or 4 = 5.
     */
    companion object {
        const val NONE_TYPE: Int = 0
        const val VIEW_1_TYPE: Int = 1
        const val VIEW_2_TYPE: Int = 2
        const val POSITION_0_TYPE: Int = 4
    }


    interface OnAddToCart {
        fun onSubstituteCartProduct(product: Product, qty: Int)
        fun onViewMoreItems(categoryId: String)
    }

    /**
     * Holds no view references, so every bind looks its views up again with findViewById.
     */
    class AllStoresVH(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AllStoresVH {
        val view: View

        /**
         * Runs only when a holder is created for the position-zero view type, not on every bind,
         * so a recycled holder does not refresh the cart data.
         */
        if (viewType and POSITION_0_TYPE == POSITION_0_TYPE && SharedPrefManager.getCartData(
                context
            ) != null
        ) {
            resultsStoreList = SharedPrefManager.getCartData(context)?.vendors ?: emptyList()
            hashMapTest.clear()
            productCartList.clear()

            // If several vendors share storeID, the products of all of them are collected.
            for (i2 in resultsStoreList.indices) {
                if (resultsStoreList[i2].storeID == storeID) {
                    productCartList.addAll(resultsStoreList[i2].products)
                }
            }
            // Map product positions to the quantity already in the cart for this store
            for (i3 in productCartList.indices) {
                for (i4 in productList.indices) {
                    if (productCartList[i3].productID == productList[i4].ID && productCartList[i3].quantity > 0) {
                        hashMapTest[i4] = "${productCartList[i3].quantity}"
                    }
                }
            }
        }

        /**
         * Only the VIEW_1_TYPE bit chooses the layout, so every type other than 1 inflates
         * item_product_detail.
         */
        return if (viewType and VIEW_1_TYPE == VIEW_1_TYPE) {
            view =
                LayoutInflater.from(context).inflate(R.layout.item_running_low_product, parent, false)
            AllStoresVH(view)
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.item_product_detail, parent, false)
            AllStoresVH(view)
        }
    }

    /**
     * For example, type 2 at position 3 returns 2, and type 2 at position 0 returns 6.
     */
    override fun getItemViewType(position: Int): Int {
        val viewType: Int =
            if (type == 1) VIEW_1_TYPE else VIEW_2_TYPE
        var others: Int = NONE_TYPE
        if (position == 0) others = POSITION_0_TYPE

        return viewType or others
    }

    /**
     * For type 1 the extra slot after the products is the trailing more-items cell.
     */
    override fun getItemCount(): Int {
        return if (type == 1) {
            productList.size + 1
        } else {
            productList.size
        }
    }

    override fun onBindViewHolder(holder: AllStoresVH, pos: Int) {
        // Uses the holder's current adapter position rather than pos, and the click listeners
        // below capture this value.
        val index = holder.adapterPosition

        // The last adapter position is the more-items cell. With 10 products and totalProducts 25
        // it shows 15; with totalProducts at or below 10 it stays hidden, although its click
        // listener is still set.
        if (index == itemCount - 1) {
            holder.itemView.findViewById<ConstraintLayout>(R.id.constraintProductView).visibility =
                View.GONE
            if (totalProducts > productList.size) {
                holder.itemView.findViewById<LinearLayout>(R.id.linearProductMoreItems).visibility =
                    View.VISIBLE
                holder.itemView.findViewById<TfTextView>(R.id.txtProductCount).text =
                    String.format("%s", "${(totalProducts - productList.size)}")
            } else {
                holder.itemView.findViewById<LinearLayout>(R.id.linearProductMoreItems).visibility =
                    View.GONE
            }
            holder.itemView.findViewById<LinearLayout>(R.id.linearProductMoreItems).setOnClickListener {
                onAddToCart.onViewMoreItems(categoryId)
            }
            return
        } else {
            // Holders are reused, so a holder that last showed the more-items cell must get its
            // product view back and the more-items view hidden.
            holder.itemView.findViewById<ConstraintLayout>(R.id.constraintProductView).visibility =
                View.VISIBLE
            holder.itemView.findViewById<LinearLayout>(R.id.linearProductMoreItems).visibility =
                View.GONE
        }

        // For example, regular_price 30 and price 25 show the old rate struck through and "Save R"
        // with formatNumber(5).
        if (productList[index].regular_price > productList[index].price) {
            holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Product).visibility =
                View.VISIBLE
            holder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Product).visibility =
                View.VISIBLE
            holder.itemView.findViewById<TfTextView>(R.id.txtRate_Product).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.lightBlue
                )
            )
            holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Product).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.lightBlue
                )
            )

            holder.itemView.findViewById<AppCompatImageView>(R.id.imgSavingsTicket).visibility =
                View.VISIBLE
            holder.itemView.findViewById<TfTextView>(R.id.imgProductDis).visibility = View.VISIBLE
            // OR adds strike-through while keeping the other paint flags the text already has.
            holder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Product).paintFlags =
                holder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Product).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

            holder.itemView.findViewById<SimpleDraweeView>(R.id.imgProduct)
                .setImageURI(productList[index].imageURL)
            holder.itemView.findViewById<TfTextView>(R.id.txtRate_Product).text =
                "R" + Functions.formatNumber(productList[index].price)

            holder.itemView.findViewById<TfTextView>(R.id.txtContent_Product).text =
                productList[index].name

            holder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Product).text =
                "R" + Functions.formatNumber(productList[index].regular_price)

            holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Product).text =
                "Save R" + Functions.formatNumber(productList[index].regular_price - productList[index].price)
        } else {
            // INVISIBLE keeps the space these views take, unlike GONE. The colours are set back to
            // black because a reused holder may still carry the blue from a discounted product.
            holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Product).visibility =
                View.INVISIBLE
            holder.itemView.findViewById<AppCompatImageView>(R.id.imgSavingsTicket).visibility =
                View.INVISIBLE
            holder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Product).visibility =
                View.INVISIBLE
            holder.itemView.findViewById<TfTextView>(R.id.imgProductDis).visibility =
                View.INVISIBLE
            holder.itemView.findViewById<TfTextView>(R.id.txtRate_Product).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.black
                )
            )
            holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Product).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.black
                )
            )

            holder.itemView.findViewById<SimpleDraweeView>(R.id.imgProduct)
                .setImageURI(productList[index].imageURL)
            holder.itemView.findViewById<TfTextView>(R.id.txtRate_Product).text =
                "R" + Functions.formatNumber(productList[index].price)

            holder.itemView.findViewById<TfTextView>(R.id.txtContent_Product).text =
                productList[index].name
        }

        // An unknown quantity is treated as in stock
        val qty = productList[index].quantity
        if (qty == null || qty > 0) {
            // Safe calls, because findViewById returns null when the inflated layout has no view
            // with that id.
            holder.itemView.findViewById<TextView>(R.id.txtOutOfStock)?.visibility =
                View.GONE
            holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)?.isEnabled = true
            holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)?.background =
                ContextCompat.getDrawable(context, R.drawable.btn_todayspecial_rectangle)
        } else {
            holder.itemView.findViewById<TextView>(R.id.txtOutOfStock)?.visibility =
                View.VISIBLE
            holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)?.isEnabled = false
            holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)?.background =
                ContextCompat.getDrawable(
                    context,
                    R.drawable.pb_rectangle
                )
        }

        holder.itemView.findViewById<ConstraintLayout>(R.id.constraintProductView)
            .setOnClickListener {
                // Taps that come within 1000 ms of the last accepted tap are dropped.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return@setOnClickListener
                }
                mLastClickTime = SystemClock.elapsedRealtime()

                // Uses the product's own storeID when it is positive and otherwise the adapter's
                // storeID.
                ProductPageActivity.launchActivity(
                    context,
                    productList[index].productID,
                    productList[index].vendorID,
                    if (productList[index].storeID > 0) productList[index].storeID else storeID
                )
            }

        holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)
            .setOnClickListener {
                // notifyDataSetChanged afterwards rebinds every row.
                currentSelectedPosition = index
                onAddToCart.onSubstituteCartProduct(productList[index], 1)
                notifyDataSetChanged()
            }

    }

    /**
     * The id is the position, so ids follow positions rather than products.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
