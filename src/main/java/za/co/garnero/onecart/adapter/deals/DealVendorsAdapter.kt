/*
 * Shows a vertical list of deal vendors, each row holding its own horizontal list of deal products
 * driven by a child DealProductsAdapter. setVendorsData builds two more lists that stay
 * index-aligned with the vendors: the child adapters (null where a vendor has no deals) and their
 * saved scroll states. setCartAndWishlistData pushes cart and wishlist data into those child
 * adapters, so it depends on setVendorsData having run first. Product events from the children
 * come back through this class, which looks up the vendor by vendorID and forwards product and
 * vendor together to the outer ClickListener.
 */
package za.co.garnero.onecart.adapter.deals

import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView

import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.model.responseModels.GetCartApiResponse
import za.co.garnero.onecart.model.responseModels.ProductCartServerless
import za.co.garnero.onecart.model.responseModels.ResultsStore
import za.co.garnero.onecart.model.responseModels.WishlistOnlyProductIDResponse
import za.co.garnero.onecart.model.responseModels.deals.DealProduct
import za.co.garnero.onecart.model.responseModels.deals.DealVendor
import za.co.garnero.onecart.ui.BaseActivity

class DealVendorsAdapter(private val context: BaseActivity) : RecyclerView.Adapter<DealVendorsAdapter.DealVendorVH>(),
    DealProductsAdapter.ClickListener {
    private val vendorsList = mutableListOf<DealVendor>()
    /**
     * One entry per vendor, null when that vendor's deals is null, so position i here always
     * belongs to vendorsList[i].
     */
    private val productAdapterList = mutableListOf<DealProductsAdapter?>()
    /**
     * Layout-manager state saved for each vendor's product row; every entry starts as null and is
     * filled when a holder showing that row is rebound to another vendor.
     */
    private val productAdapterState = mutableListOf<Parcelable?>()
    private var clickListener: ClickListener? = null

    /**
     * Replaces everything: all three lists are cleared and rebuilt together so their indices stay
     * aligned, and each child adapter is created once here and then reused on every bind.
     */
    fun setVendorsData(vendorsList: List<DealVendor>) {
        this.vendorsList.clear()
        productAdapterList.clear()
        productAdapterState.clear()
        this.vendorsList.addAll(vendorsList)
        this.vendorsList.forEach { dealVendor ->
            dealVendor.deals?.let {
                val dealProductsAdapter = DealProductsAdapter(context)
                dealProductsAdapter.setProductsData(dealVendor.deals!!)
                // The child reports product events to this adapter, which adds the matching vendor
                // before forwarding them.
                dealProductsAdapter.setClickListener(this)
                productAdapterList.add(dealProductsAdapter)
            } ?: kotlin.run {
                productAdapterList.add(null)
            }
            // Added for every vendor, with or without deals, to keep this list the same length as
            // vendorsList.
            productAdapterState.add(null)
        }
        notifyDataSetChanged()
    }

    /**
     * Groups cart products by store: with stores 7 and 9 in the cart, a vendor whose storeID is 9
     * gets store 9's products, and a vendor whose store is absent gets an empty list. A later cart
     * entry with the same storeID overwrites an earlier one, a null wishlist becomes an empty
     * list, and vendors without a child adapter are skipped by the safe call.
     */
    fun setCartAndWishlistData(cartData: GetCartApiResponse?, wishlistData: List<WishlistOnlyProductIDResponse>?) {
        val cartItemsMap = mutableMapOf<Any?, Any?>()
        cartData?.vendors?.forEach { resultsStore: ResultsStore ->
            cartItemsMap[resultsStore.storeID] = resultsStore.products
        }
        vendorsList.forEachIndexed { index, dealVendor ->
            val productsCart = cartItemsMap[dealVendor.storeID] as List<ProductCartServerless>?
            if (productsCart.isNullOrEmpty()) {
                productAdapterList[index]?.setCartAndWishlistData(emptyList(), (wishlistData ?: emptyList()))
            } else {
                productAdapterList[index]?.setCartAndWishlistData(productsCart, (wishlistData ?: emptyList()))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DealVendorVH {
        val view = LayoutInflater.from(context).inflate(R.layout.item_deal_vendor, parent, false)
        return DealVendorVH(view)
    }

    override fun getItemCount(): Int {
        return vendorsList.size
    }

    /**
     * Vendors without deals leave the row's product list as it was; only rows that have a child
     * adapter go through setVendorAdapter.
     */
    override fun onBindViewHolder(holder: DealVendorVH, position: Int) {
        holder.setVendor(vendorsList[position])
        if (productAdapterList[position] != null) {
            productAdapterList[position]?.let { holder.setVendorAdapter(it, position) }
        }
    }

    inner class DealVendorVH(view: View) : RecyclerView.ViewHolder(view) {
        private val imgVendor: SimpleDraweeView = view.findViewById(R.id.imgVendor)
        private val txtVendor: TfTextView = view.findViewById(R.id.txtVendor)
        private val txtSeeAll: TfTextView = view.findViewById(R.id.txtSeeAll)
        private val rvDealProducts: RecyclerView = view.findViewById(R.id.rvDealProducts)

        private var dealVendor: DealVendor? = null

        init {
            txtSeeAll.setOnClickListener {
                dealVendor?.let {
                    clickListener?.onSeeAllClicked(it)
                }
            }
        }

        fun setVendor(dealVendor: DealVendor) {
            this.dealVendor = dealVendor
            imgVendor.setImageURI(dealVendor.imageURL)
            txtVendor.text = dealVendor.storeName
        }

        /**
         * position is the vendor index being bound; any state saved for it is restored after the
         * swap so the product row reopens where it was scrolled.
         */
        fun setVendorAdapter(adapter: DealProductsAdapter, position: Int) {
            // Keep the scroll state of the adapter being replaced so it can be restored later
            (rvDealProducts.adapter)?.let { oldAdapter ->
                var pos = 0
                val state = rvDealProducts.layoutManager?.onSaveInstanceState()
                // Finds the outgoing adapter's index by scanning productAdapterList, since the
                // holder does not remember which position it last showed.
                productAdapterList.forEach {
                    if (it != null && it == oldAdapter) {
                        productAdapterState[pos] = state
                        return@forEach
                    }
                    pos++
                }
            }
            rvDealProducts.adapter = adapter
            // Nothing is restored on a row's first bind, because productAdapterState starts as
            // null for every vendor.
            if (productAdapterState[position] != null && rvDealProducts.layoutManager != null) {
                rvDealProducts.layoutManager?.onRestoreInstanceState(productAdapterState[position])
            }
        }
    }

    /**
     * Implemented by the screen; each call carries the vendor the product belongs to, and the
     * quantity calls hand on the child's function unchanged for the receiver to call.
     */
    interface ClickListener {
        fun onClickProduct(dealProduct: DealProduct, dealVendor: DealVendor)
        fun onAddToWishlist(dealProduct: DealProduct, dealVendor: DealVendor)
        fun onRemoveFromWishlist(dealProduct: DealProduct, dealVendor: DealVendor)
        fun onIncrementQuantity(dealProduct: DealProduct, dealVendor: DealVendor,qty:Int,incrementQuantityForProductCallBack:()->Unit)
        fun onDecrementQuantity(dealProduct: DealProduct, dealVendor: DealVendor,qty:Int,decrementQuantityForProduct:()->Unit)
        fun onSeeAllClicked(dealVendor: DealVendor)
    }

    fun setClickListener(clickListener: ClickListener?) {
        this.clickListener = clickListener
    }

    /**
     * Forwarding is by vendorID: a product whose vendorID matches no vendor reaches nobody, and
     * one matching two vendors is forwarded twice. The four forwarders below work the same way.
     */
    override fun onClickProduct(dealProduct: DealProduct) {
        vendorsList.forEach { dealVendor ->
            if (dealVendor.vendorID == dealProduct.vendorID) {
                clickListener?.onClickProduct(dealProduct, dealVendor)
            }
        }
    }

    override fun onAddToWishlist(dealProduct: DealProduct) {
        vendorsList.forEach { dealVendor ->
            if (dealVendor.vendorID == dealProduct.vendorID) {
                clickListener?.onAddToWishlist(dealProduct, dealVendor)
            }
        }
    }

    override fun onRemoveFromWishlist(dealProduct: DealProduct) {
        vendorsList.forEach { dealVendor ->
            if (dealVendor.vendorID == dealProduct.vendorID) {
                clickListener?.onRemoveFromWishlist(dealProduct, dealVendor)
            }
        }
    }

    /**
     * qty and the callback from the child adapter are passed through untouched.
     */
    override fun onIncrementQuantity(dealProduct: DealProduct, qty: Int, incrementQuantityForProductCallBack:() -> Unit) {
        vendorsList.forEach { dealVendor ->
            if (dealVendor.vendorID == dealProduct.vendorID) {
                clickListener?.onIncrementQuantity(dealProduct, dealVendor, qty,incrementQuantityForProductCallBack)
            }
        }
    }

    override fun onDecrementQuantity(dealProduct: DealProduct, qty: Int, decrementQuantityForProduct: () -> Unit) {
       vendorsList.forEach{dealVendor ->
           if(dealVendor.vendorID == dealProduct.vendorID){
               clickListener?.onDecrementQuantity(dealProduct,dealVendor,qty,decrementQuantityForProduct)
           }
       }
    }
}
