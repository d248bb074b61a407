/*
 * Shows a list of deal categories, each row holding its own product list backed by a separate
 * DealProductsAdapter. setCategoryData builds the inner adapters and resets their saved states,
 * and onBindViewHolder hands a row the adapter at its position, saving the outgoing adapter's
 * scroll state and restoring the incoming one's. Product, wishlist and quantity events from the
 * inner adapters are forwarded unchanged to the single ClickListener set here.
 * setCartAndWishlistData only reaches adapters already built, so it must follow setCategoryData to
 * take effect.
 */
package za.co.garnero.onecart.adapter.deals

import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.model.responseModels.ProductCartServerless
import za.co.garnero.onecart.model.responseModels.RecursiveCategory
import za.co.garnero.onecart.model.responseModels.WishlistOnlyProductIDResponse
import za.co.garnero.onecart.model.responseModels.deals.DealProduct
import za.co.garnero.onecart.ui.BaseActivity

class DealCategoriesAdapter(private val context: BaseActivity) :
    RecyclerView.Adapter<DealCategoriesAdapter.DealCategoryVH>(), DealProductsAdapter.ClickListener {
    /**
     * Parallel to productAdapterState and indexed by row position; a null entry marks a child
     * category whose products are null.
     */
    private val productAdapterList: MutableList<DealProductsAdapter?> = mutableListOf()
    /**
     * Saved layout-manager state per row position, filled when a row's adapter is swapped out and
     * read when that position is bound again.
     */
    private val productAdapterState: MutableList<Parcelable?> = mutableListOf()
    private var topCategory = RecursiveCategory()
    /**
     * Read in the DealCategoryVH init block, so a change only affects view holders created
     * afterwards.
     */
    private var isSeeAllVisible = true

    interface ClickListener {
        fun onSeeAllClicked(category: RecursiveCategory)
        fun onClickProduct(dealProduct: DealProduct)
        fun onAddToWishlist(dealProduct: DealProduct)
        fun onRemoveFromWishlist(dealProduct: DealProduct)
        fun onIncrementQuantity(
            dealProduct: DealProduct, qty: Int,
            incrementQuantityForProductCallBack: () -> Unit
        )

        fun onDecrementQuantity(
            dealProduct: DealProduct, qty: Int,
            decrementQuantityForProduct: () -> Unit
        )
    }

    private var clickListener: ClickListener? = null

    fun setClickListener(clickListener: ClickListener?) {
        this.clickListener = clickListener
    }

    fun setSeeAllVisible(seeAllVisible: Boolean) {
        isSeeAllVisible = seeAllVisible
    }

    inner class DealCategoryVH(view: View) : RecyclerView.ViewHolder(view) {
        private var dealCategory: RecursiveCategory? = null
        private val txtCategory: TfTextView = view.findViewById(R.id.txtCategory)
        private val txtSeeAll: TfTextView = view.findViewById(R.id.txtSeeAll)
        private val rvDealProducts: RecyclerView = view.findViewById(R.id.rvDealProducts)

        init {
            // Checked once per holder at creation; setCategory may still hide the link later but
            // never attaches a listener.
            if (isSeeAllVisible) {
                txtSeeAll.setOnClickListener {
                    dealCategory?.let {
                        clickListener?.onSeeAllClicked(it)
                    }
                }
                txtSeeAll.visibility = View.VISIBLE
            } else {
                txtSeeAll.setOnClickListener(null)
                txtSeeAll.visibility = View.INVISIBLE
            }
        }

        fun setCategory(dealCategory: RecursiveCategory) {
            this.dealCategory = dealCategory
            txtCategory.text = dealCategory.name
            // No children hides the link; with children it is made visible only when see-all is
            // enabled, otherwise the visibility from init is left as it is.
            if (dealCategory.children.isNullOrEmpty()) txtSeeAll.visibility = View.INVISIBLE else if (isSeeAllVisible) txtSeeAll.visibility =
                View.VISIBLE
        }

        /**
         * For example, with adapters [A, null, C], a holder showing A that is rebound to position
         * 2 stores A's scroll state in slot 0, then restores slot 2 only if something was saved
         * there.
         */
        fun setCategoryAdapter(adapter: DealProductsAdapter, position: Int) {
            val oldAdapter = rvDealProducts.adapter
            if (oldAdapter != null) {
                // Keep the scroll state of the adapter being replaced
                val layoutManager = rvDealProducts.layoutManager
                val parcelable = layoutManager?.onSaveInstanceState()
                // The outgoing adapter is found by comparing against each stored adapter, so its
                // state lands in that adapter's own slot rather than the new position.
                productAdapterList.forEachIndexed { index, innerAdapter ->
                    if (innerAdapter == null)
                        return@forEachIndexed

                    if (innerAdapter == oldAdapter) {
                        productAdapterState[index] = parcelable
                    }
                }
            }

            rvDealProducts.adapter = adapter
            // Requires productAdapterState to have an entry for position, which setCategoryData
            // creates one for each adapter it stores.
            if (productAdapterState[position] != null
            )
                rvDealProducts.layoutManager?.onRestoreInstanceState(
                    productAdapterState[position]
                )
        }
    }

    fun setCategoryData(topCategory: RecursiveCategory) {
        productAdapterList.clear()
        productAdapterState.clear()
        this.topCategory = topCategory

        // When the top category carries its own products, a single adapter is stored at index 0
        // and the children are not walked.
        if (!topCategory.products.isNullOrEmpty()) {
            val dealProductsAdapter = DealProductsAdapter(context)
            dealProductsAdapter.setProductsDataOld(topCategory.products!!)
            dealProductsAdapter.setClickListener(this)
            productAdapterList.add(dealProductsAdapter)
            productAdapterState.add(null)
            this.notifyDataSetChanged()
            return
        }
        // One entry per child keeps both lists aligned with children; an empty but non-null
        // product list still gets an adapter.
        this.topCategory.children?.forEach {
            if (it.products != null) {
                val dealProductsAdapter = DealProductsAdapter(context)
                dealProductsAdapter.setProductsDataOld(it.products!!)
                dealProductsAdapter.setClickListener(this)
                productAdapterList.add(dealProductsAdapter)
            } else productAdapterList.add(null)
            productAdapterState.add(null)
        }
        this.notifyDataSetChanged()
    }

    fun setCartAndWishlistData(
        cartData: List<ProductCartServerless>?,
        wishlistData: List<WishlistOnlyProductIDResponse>?
    ) {
        productAdapterList.forEach {
            // Null cart or wishlist data is replaced by an empty list before being passed to each
            // non-null inner adapter.
            if (cartData != null) it?.setCartAndWishlistData(cartData, wishlistData ?: emptyList())
            else it?.setCartAndWishlistData(emptyList(), wishlistData ?: emptyList())
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DealCategoryVH {
        val view = LayoutInflater.from(context).inflate(R.layout.item_deal_category, parent, false)
        return DealCategoryVH(view)
    }

    override fun getItemCount(): Int {
        // Rows come from children only; null children give zero rows.
        return topCategory.children?.size ?: 0
    }

    override fun onBindViewHolder(holder: DealCategoryVH, position: Int) {
        // The same position indexes children and productAdapterList; a row whose adapter entry is
        // null skips setCategoryAdapter.
        holder.setCategory(topCategory.children!![position])
        productAdapterList[position]?.let { holder.setCategoryAdapter(it, position) }
    }

    override fun onClickProduct(dealProduct: DealProduct) {
        clickListener?.onClickProduct(dealProduct)
    }

    override fun onAddToWishlist(dealProduct: DealProduct) {
        clickListener?.onAddToWishlist(dealProduct)
    }

    override fun onRemoveFromWishlist(dealProduct: DealProduct) {
        clickListener?.onRemoveFromWishlist(dealProduct)
    }

    /**
     * The callback is passed through unchanged so the outer listener can complete the quantity
     * change back in the inner adapter.
     */
    override fun onIncrementQuantity(
        dealProduct: DealProduct, qty: Int,
        incrementQuantityForProductCallBack: () -> Unit
    ) {
        clickListener?.onIncrementQuantity(dealProduct, qty, incrementQuantityForProductCallBack)
    }

    override fun onDecrementQuantity(
        dealProduct: DealProduct, qty: Int,
        decrementQuantityForProduct: () -> Unit
    ) {
        clickListener?.onDecrementQuantity(dealProduct, qty, decrementQuantityForProduct)
    }
}
