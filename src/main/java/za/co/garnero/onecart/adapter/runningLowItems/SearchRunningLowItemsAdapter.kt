/*
 * Shows a store's search products in a RecyclerView list, each row with a price, an optional
 * discount, an add-to-cart button and a tap target that opens the product page. Each row's view
 * type is ITEM or LOADING plus a POSITION_0 flag bit that only row 0 carries. When a holder with
 * that bit is created, the cart saved in SharedPrefManager is read again. Products for this
 * storeID are then matched to list indices in hashMapTest. Callers fill the list through add,
 * addAll and clear, and get add-to-cart clicks through the OnAddToCart callback.
 */
package za.co.garnero.onecart.adapter.runningLowItems

import android.content.Context
import android.graphics.Paint
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.app.kotlinbasews.custom.TfButton
import com.facebook.drawee.view.SimpleDraweeView
import com.google.firebase.analytics.FirebaseAnalytics
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.responseModels.ProductCartServerless
import za.co.garnero.onecart.model.responseModels.ResultsStore
import za.co.garnero.onecart.model.responseModels.SearchProduct
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.ProductPageActivity

/**
 * context supplies colours and starts the product page, storeID picks the cart vendor and is
 * passed to the product page, and onAddToCart receives each add-button click.
 */
class SearchRunningLowItemsAdapter(
    val context: BaseActivity,
    val categoryId: Int,
    val storeID: Int,
    var onAddToCart: OnAddToCart
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * ITEM (1) and LOADING (2) sit in the low bits and POSITION_0 (4) is a separate bit, so OR-ing
     * them never collides; for example, the first item row gets 4 or 1 = 5, and masking with
     * POSITION_0.inv() gives back 1.
     */
    companion object {
        const val ITEM = 1
        const val LOADING = 2
        // Flag bit added to the view type of the first row; it triggers a refresh of cart quantities
        const val POSITION_0 = 4
    }

    /**
     * Set by addLoadingFooter and removeLoadingFooter and reset by clear; onBindViewHolder reads
     * it to decide whether the progress bar is hidden.
     */
    private var isLoadingAdded = false
    private var mFireBaseAnalytics: FirebaseAnalytics? = null
    /**
     * Time from SystemClock.elapsedRealtime of the last accepted row tap; further taps within 1000
     * ms of it are ignored.
     */
    private var mLastClickTime = 0L
    var productList: MutableList<SearchProduct> = ArrayList()
    val isEmpty: Boolean get() = itemCount == 0
    var resultsStoreList: List<ResultsStore> = listOf()
    var productCartList: MutableList<ProductCartServerless> = mutableListOf()
    /**
     * Stays -1 until an add button is clicked, then holds that row's position.
     */
    private var currentSelectedPosition: Int = -1
    /**
     * Maps an index in productList to that product's cart quantity as a string; only quantities
     * above zero are stored.
     */
    var hashMapTest: HashMap<Int, String> = HashMap()

    var context1: Context? = context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val holder: RecyclerView.ViewHolder
        // RecyclerView only calls onCreateViewHolder when no recycled holder of this type is free,
        // so the cart refresh happens when a flagged holder is created, not on every bind of row
        // 0.
        if ((viewType and POSITION_0) == POSITION_0) {
            mFireBaseAnalytics = FirebaseAnalytics.getInstance(parent.context)
            // If no cart is saved, the whole refresh is skipped and the earlier lists and map stay
            // as they were.
            if (SharedPrefManager.getCartData(context) != null) {
                val cartData =
                    SharedPrefManager.getCartData(context)
                resultsStoreList = cartData?.vendors ?: listOf()
                // Both collections are emptied before refilling so that quantities from an earlier
                // cart state don't linger.
                hashMapTest.clear()
                productCartList.clear()
                // Collects the products of every vendor entry whose storeID equals this adapter's
                // storeID.
                for (i3 in 0 until resultsStoreList.size) {
                    if (resultsStoreList[i3].storeID == storeID) {
                        productCartList.addAll(resultsStoreList[i3].products)
                    }
                }
                // Cart products are matched on productID against each list entry's ID; for
                // example, cart product ID 7 with quantity 2 and productList[3].ID == 7 gives
                // hashMapTest[3] = "2".
                for (i2 in 0 until productCartList.size) {
                    for (i in 0 until productList.size) {
                        if (productCartList[i2].productID == productList[i].ID) {
                            if (productCartList[i2].quantity > 0) {
                                hashMapTest[i] = productCartList[i2].quantity.toString()
                            }
                        }
                    }
                }
            }
        }
        // Drops the flag bit so that row 0 uses the same layouts as the other rows; any type other
        // than ITEM or LOADING throws.
        when (viewType and POSITION_0.inv()) {
            ITEM -> {
                val v1 = inflater.inflate(R.layout.item_running_low_search, parent, false)
                holder = CurrentOrderViewHolder(v1)
            }
            LOADING -> {
                val v2 = inflater.inflate(R.layout.item_progress, parent, false)
                holder = LoadingVH(v2)
            }
            else -> throw TypeNotPresentException("ITEM and LOADING", null)
        }
        return holder
    }

    override fun getItemCount(): Int {
        return productList.size

    }


    class CurrentOrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }

    /**
     * Position 0 gets POSITION_0 or-ed with its base type; a position equal to productList.size is
     * typed LOADING; for example, position 3 of a 10-item list returns 1.
     */
    override fun getItemViewType(position: Int): Int {
        val res: Boolean = position == 0
        val res2: Boolean = position == productList.size
        return ((if (res) POSITION_0 else 0) or if (res2) LOADING else ITEM)
    }

    override fun onBindViewHolder(holder1: RecyclerView.ViewHolder, pos: Int) {
        // Uses the holder's current adapterPosition rather than pos, and the click listeners below
        // capture this value.
        val position = holder1.adapterPosition
        when (getItemViewType(position) and POSITION_0.inv()) {
            ITEM -> {

                val holder: CurrentOrderViewHolder = holder1 as CurrentOrderViewHolder

                holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_Product).visibility = View.VISIBLE
                // Discount row: shows the savings ticket, the struck-through old price and blue
                // prices; regular_price 25 and price 20 gives "Save R" plus formatNumber(5).
                if (productList[position].regular_price > productList[position].price) {
                    holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Product).visibility = View.VISIBLE
                    holder.itemView.findViewById<AppCompatImageView>(R.id.imgSavingsTicket).visibility = View.VISIBLE
                    holder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Product).visibility =
                        View.VISIBLE
                    holder.itemView.findViewById<TfTextView>(R.id.imgProductDis).visibility =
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
                    // OR-ing keeps the view's existing paint flags and adds strike-through.
                    holder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Product).paintFlags =
                        holder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Product).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    holder.itemView.findViewById<SimpleDraweeView>(R.id.imgProduct)
                        .setImageURI(productList[position].imageURL)
                    holder.itemView.findViewById<TfTextView>(R.id.txtRate_Product).text =
                        "R" + Functions.formatNumber(productList[position].price)
                    holder.itemView.findViewById<TfTextView>(R.id.txtContent_Product).text =
                        productList[position].name
                    holder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Product).text =
                        "R" + Functions.formatNumber(productList[position].regular_price)
                    holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Product).text =
                        "Save R" + Functions.formatNumber(productList[position].regular_price - productList[position].price)

                } else {
                    // INVISIBLE keeps the layout space of the savings views, and the colours are
                    // set back to black because a holder may be reused from a discounted row.
                    holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Product).visibility = View.INVISIBLE
                    holder.itemView.findViewById<AppCompatImageView>(R.id.imgSavingsTicket).visibility = View.INVISIBLE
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
                        .setImageURI(productList[position].imageURL)
                    holder.itemView.findViewById<TfTextView>(R.id.txtRate_Product).text =
                        "R" + Functions.formatNumber(productList[position].price)
                    holder.itemView.findViewById<TfTextView>(R.id.txtContent_Product).text =
                        productList[position].name
                }


                // Always sends quantity 1, then rebinds every row with notifyDataSetChanged.
                holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_Product).setOnClickListener {
                    currentSelectedPosition = position
                    onAddToCart.onSubstituteCartProduct(productList[currentSelectedPosition], 1)
                    notifyDataSetChanged()

                }
                // Opens the product page with the row's productID and vendorID plus this adapter's
                // storeID.
                holder.itemView.findViewById<ConstraintLayout>(R.id.constraintProductView).setOnClickListener { v ->
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return@setOnClickListener
                    }

                    mLastClickTime = SystemClock.elapsedRealtime()
                    ProductPageActivity.launchActivity(
                        context,
                        productList[position].productID,
                        productList[position].vendorID,
                        storeID
                    )
                }


            }
            LOADING -> {
                val loadingVH: LoadingVH = holder1 as LoadingVH

                // Hides the progress bar when no footer was requested; otherwise it stays as the
                // layout inflated it.
                if (!isLoadingAdded) {
                    loadingVH.mProgressBar.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Appends the product and announces an insert at the new last index.
     */
    fun add(r: SearchProduct) {
        productList.add(r)
        notifyItemInserted(productList.size - 1)
    }

    /**
     * Adds the items one at a time, so each item sends its own insert notification.
     */
    fun addAll(moveResults: List<SearchProduct>) {
        for (result in moveResults) {
            add(result)
        }
    }

    /**
     * Empties the list, refreshes every row and clears the footer flag.
     */
    fun clear() {
        productList.clear()
        notifyDataSetChanged()
        isLoadingAdded = false
    }

    /**
     * Only sets the flag, with no notify call, so the change shows at the loading row's next bind.
     */
    fun addLoadingFooter() {
        isLoadingAdded = true

    }

    fun removeLoadingFooter() {
        isLoadingAdded = false

    }

    /**
     * Looks up the progress bar once, when the holder is created, so binding doesn't search for it
     * again.
     */
    inner class LoadingVH(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val mProgressBar: ProgressBar =
            itemView.findViewById<View>(R.id.loadmore_progress) as ProgressBar


        override fun onClick(v: View) {
        }
    }

    /**
     * Implemented by the host, which receives the tapped product and a quantity when an add button
     * is clicked.
     */
    interface OnAddToCart {
        fun onSubstituteCartProduct(searchProduct: SearchProduct, qty: Int)
    }
}
