/*
 * Lists stores matching a global search, each row showing the store's name and image, a horizontal
 * row of its matching products and a link to the store page. setSearchResults and
 * clearSearchResults replace the rows, while setSearchedQuery only stores the query, which is read
 * when the store link is tapped and passed to StorePageFragment. Add and remove actions from each
 * product row are relayed through that row's SearchResultsAdapter to the OnAddToCart listener,
 * which must be set by setClickListener before any such action because the relays dereference it
 * with !!.
 */
package za.co.garnero.onecart.adapter.globalSearch

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView

import za.co.garnero.onecart.R
import za.co.garnero.onecart.fragments.StorePageFragment
import za.co.garnero.onecart.model.globalSearch.Vendor
import za.co.garnero.onecart.model.responseModels.StoreServerless
import za.co.garnero.onecart.ui.BaseActivity

class AllStoresSearchResultsAdapter(val context: BaseActivity) :
    RecyclerView.Adapter<AllStoresSearchResultsAdapter.VendorsListVH>() {

    private val vendorsList = mutableListOf<Vendor>()
    /**
     * Not shown in any row; it is read only at click time, so changing it needs no rebind.
     */
    private var searchedQuery: String = ""
    private var clickListener: OnAddToCart? = null

    fun setSearchedQuery(searchedQuery: String) {
        this.searchedQuery = searchedQuery
    }

    fun setSearchResults(vendorsList: List<Vendor>) {
        this.vendorsList.clear()
        this.vendorsList.addAll(vendorsList)
        notifyDataSetChanged()
    }

    fun setClickListener(clickListener: OnAddToCart) {
        this.clickListener = clickListener
    }

    fun clearSearchResults() {
        vendorsList.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VendorsListVH {
        val view = LayoutInflater.from(context).inflate(R.layout.item_store_search_results, parent, false)
        return VendorsListVH(view)
    }

    override fun getItemCount(): Int {
        return vendorsList.size
    }

    override fun onBindViewHolder(holder: VendorsListVH, position: Int) {
        holder.setVendorData(vendorsList[position])
    }

    inner class VendorsListVH(view: View) : RecyclerView.ViewHolder(view) {
        private val vendorName: TextView = view.findViewById(R.id.txtVendorName)
        private val vendorImg: SimpleDraweeView = view.findViewById(R.id.storeImg)
        private val goToStorePage: TextView = view.findViewById(R.id.txtGoToStore)
        private val productsRV: RecyclerView = view.findViewById(R.id.rvResultsItems)

        /**
         * Set on every bind; when null, the vendor has no matching home store and tapping the
         * store link does nothing.
         */
        private var homeStore: StoreServerless? = null

        init {
            // Registered once per holder; it reads homeStore and searchedQuery at tap time, so it
            // acts on the vendor bound most recently.
            goToStorePage.setOnClickListener {
                homeStore?.let {
                    val fragment = StorePageFragment.getInstance(
                        baseActivity = context,
                        it,
                        searchedQuery
                    )
                    context.pushAddFragments(
                        fragment,
                        true,
                        true
                    )
                }
            }
        }

        fun setVendorData(vendor: Vendor) {
            homeStore = vendor.matchingHomStore
            vendorName.text = vendor.name
            // The image comes from the home store rather than the vendor, so a vendor without one
            // gets a null image URI.
            vendorImg.setImageURI(homeStore?.imageURL)
            // A vendor without a matching home store shows no product row.
            if (homeStore == null) {
                productsRV.adapter = null
                return
            }
            // A new product adapter and a new layout manager are made on every bind, so a recycled
            // row's product list starts again from its first item.
            val adapter = SearchResultsAdapter(
                context,
                mutableListOf(),
                homeStore!!.rootCategoryID.toString(),
                homeStore!!.storeID,
                object : SearchResultsAdapter.OnAddToCart {
                    override fun onModifyCart(
                        productID: Int,
                        position: Int,
                        productName: String,
                        productImgURL: String,
                        price: Double,
                        quantity: Int,
                        storeID: Int,
                        changeQuantityForProduct: (Int) -> Unit
                    ) {
                        clickListener!!.onAddToCart(
                            productID,
                            position,
                            productName,
                            productImgURL,
                            price,
                            quantity,
                            storeID,
                            changeQuantityForProduct
                        )
                    }

                    override fun onRemoveCart(
                        productID: Int,
                        position: Int,
                        storeID: Int,
                        productName: String,
                        productImgURL: String,
                        price: Double,
                        decrementQuantityForProduct: (Int) -> Unit
                    ) {
                        // onRemoveCart takes storeID before the product details, unlike
                        // onModifyCart; both interfaces use that same order, so each value passes
                        // through in its place.
                        clickListener!!.onRemoveCart(
                            productID,
                            position,
                            storeID,
                            productName,
                            productImgURL,
                            price,
                            decrementQuantityForProduct
                        )
                    }
                })
            productsRV.adapter = adapter
            productsRV.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            // Products are added only after the adapter and layout manager are attached to the
            // row.
            adapter.addAll(vendor.vendorProducts)
        }
    }

    /**
     * Implemented by the screen that owns the search results; the trailing function comes from the
     * product row and is handed over for the receiver to call with an Int.
     */
    interface OnAddToCart {
        fun onAddToCart(
            productID: Int,
            position: Int,
            productName: String,
            productImgURL: String,
            price: Double,
            quantity: Int,
            storeID: Int,
            changeQuantityForProduct: (Int) -> Unit
        )
        fun onRemoveCart(
            productID: Int,
            position: Int,
            storeID: Int,
            productName: String,
            productImgURL: String,
            price: Double,
            decrementQuantityForProduct: (Int) -> Unit
        )
    }
}
