/*
 * Shows the current mall's deals grouped by vendor, and lets the user open products, change cart
 * quantities and add or remove wishlist entries from that list. onViewCreated builds the
 * DealVendorsAdapter, registers this fragment for its clicks and requests the deals; onSuccess
 * fills the adapter and then lays the stored cart and wishlist state over it. A successful cart
 * change runs the adapter's callback and then calls getCart, which notifies the activity's change
 * listeners. A 401 from the deals, cart or get-cart calls marks the session invalid, clears cart
 * data and address, opens sign-in and finishes the activity.
 */
package za.co.garnero.onecart.fragments.deals

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.deals.DealVendorsAdapter
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.ShoppingListDialog
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.fragments.BaseFragment
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SegmentAnalytics
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.reqPojo.AddToCartReqServerless
import za.co.garnero.onecart.model.reqPojo.ProductDetailReq
import za.co.garnero.onecart.model.reqPojo.deals.DealsPerVendorReq
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.GetCartApiResponse
import za.co.garnero.onecart.model.responseModels.WishlistOnlyProductIDResponse
import za.co.garnero.onecart.model.responseModels.carts.ModifyCartResponse
import za.co.garnero.onecart.model.responseModels.deals.DealProduct
import za.co.garnero.onecart.model.responseModels.deals.DealVendor
import za.co.garnero.onecart.model.serviceController.CartService
import za.co.garnero.onecart.model.serviceController.ProductService
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.CheckOutActivity
import za.co.garnero.onecart.ui.ProductPageActivity
import za.co.garnero.onecart.ui.SignInActivity

/**
 * Acts as the listener for two sources: the deals-per-vendor response from ProductService and the
 * row clicks from DealVendorsAdapter. Most methods dereference baseActivity with !!, so it must be
 * set before any of them run.
 */
class DealsFragment : BaseFragment, ProductService.DealsPerVendorListener, DealVendorsAdapter.ClickListener {
    /**
     * Stays null until onViewCreated creates it. Every use goes through ?., so calls made before
     * then do nothing.
     */
    private var vendorAdapter: DealVendorsAdapter? = null

    constructor() : super() {
        // The no-argument constructor takes whatever activity returns at construction
        // time, so baseActivity is only as good as that value.
        baseActivity = activity as BaseActivity?
    }

    /**
     * This is the constructor that getInstance uses, so baseActivity is set from the start.
     */
    constructor(baseActivity: BaseActivity) : super() {
        this.baseActivity = baseActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Re-applies the stored cart and wishlist state on each resume, so quantities or favourites
     * changed on other screens show up when the user comes back.
     */
    override fun onResume() {
        super.onResume()
        setCartAndWishlistData()
    }

    /**
     * Reads the cart and the wishlist product IDs from SharedPrefManager and passes both to the
     * adapter, which uses them to mark products already in the cart or wishlist.
     */
    fun setCartAndWishlistData() {
        val cartData = SharedPrefManager.getCartData(baseActivity!!)
        val wishList = SharedPrefManager.getWishListId(baseActivity!!)
        vendorAdapter?.setCartAndWishlistData(cartData, wishList as MutableList<WishlistOnlyProductIDResponse>?)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_deals, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The shared deals layout has a search bar, and this screen hides it.
        view.findViewById<CardView>(R.id.cvSearchBar).visibility = View.GONE

        view.findViewById<AppCompatImageView>(R.id.imgBack).setOnClickListener { baseActivity!!.onBackPressed() }

        vendorAdapter = DealVendorsAdapter(baseActivity!!)
        vendorAdapter?.setClickListener(this)

        view.findViewById<RecyclerView>(R.id.rvDeals).adapter = vendorAdapter

        // The request carries only the current mall ID. The session token goes in as a separate
        // argument.
        val getDealsPerVendorReq = DealsPerVendorReq()
        getDealsPerVendorReq.mallID = PrefUtils.getCurrentMallID(baseActivityInstance)

        // The progress indicator shown here is closed in onSuccess or onError, whichever the
        // service calls.
        baseActivity!!.showProgress()

        ProductService.getDealsPerVendor(PrefUtils.getSESSION(baseActivityInstance), getDealsPerVendorReq, this)
    }

    /**
     * Picks a branch by HTTP status. For example, 204 fills the list, 401 signs the user out, and
     * 500 shows a toast and clears the list. Nothing runs if the activity is already gone.
     */
    override fun onSuccess(response: BaseResponseServerless<List<DealVendor>>, status: Int) {
        val activity = baseActivityInstance
        if (activity != null) {
            activity.closeProgress()

            if (status >= 200 && status < 300) {
                activity.runOnUiThread {
                    // An empty or missing vendor list shows the "no deals" text instead of a blank
                    // screen.
                    if (response.details != null && !response.details.isNullOrEmpty()) {
                        activity.findViewById<TfTextView?>(R.id.txtNoDeals)?.visibility = View.GONE
                    } else {
                        activity.findViewById<TfTextView?>(R.id.txtNoDeals)?.visibility = View.VISIBLE
                    }

                    // The vendors are set first and the cart and wishlist state second, so that
                    // state is applied to the newly loaded rows.
                    vendorAdapter?.setVendorsData(response.details ?: ArrayList())
                    setCartAndWishlistData()
                }
            } else if (status == 401) {
                // Falls back to the session_time_out string when the server sends no message. This
                // path passes "home" to sign-in, while the cart paths pass "dashboard".
                val message = response.message ?: activity.resources.getString(R.string.session_time_out)
                Functions.showToast(activity, message, MDToast.TYPE_ERROR)

                PrefUtils.setSessionValid(activity, false)
                SharedPrefManager.setCartData(activity, null)
                PrefUtils.setADDRESS(context, "")

                SignInActivity.launchActivity(activity, "home", false)
                activity.finish()
            } else if (!activity.isFinishing) {
                val message = response.message ?: "Something went wrong, couldn't get deals"
                Functions.showToast(activity, message, MDToast.TYPE_ERROR)

                activity.runOnUiThread {
                    activity.findViewById<TfTextView?>(R.id.txtNoDeals)?.visibility = View.VISIBLE

                    vendorAdapter?.setVendorsData(response.details ?: ArrayList())
                    setCartAndWishlistData()
                }
            }
        }
    }

    /**
     * Covers transport failures, as opposed to non-2xx statuses. It logs the cause and shows a
     * dialog asking the user to check their connection.
     */
    override fun onError(t: Throwable) {
        val activity = baseActivityInstance
        if (activity != null) {
            activity.closeProgress()

            Log.e("[DEALS_FRAG_GET_DEALS]", t.message ?: "")
            t.printStackTrace()

            CheckOutActivity.apiCallErrorDialog(
                "Failed to get deals, please check your internet connection.",
                activity, activity
            ).show()
        }
    }

    /**
     * Pushes a CategorisedDealsFragment for this vendor onto the activity's back stack, so back
     * returns here.
     */
    override fun onSeeAllClicked(dealVendor: DealVendor) {
        baseActivity!!.addFragmentBackstack(CategorisedDealsFragment.getInstance(baseActivity!!, dealVendor))
    }

    /**
     * Passes product, vendor and store IDs, because the product page needs all three to load the
     * item from this store.
     */
    override fun onClickProduct(dealProduct: DealProduct, dealVendor: DealVendor) {
        ProductPageActivity.launchActivity(baseActivity!!, dealProduct.productID, dealVendor.vendorID, dealVendor.storeID)
    }

    override fun onAddToWishlist(dealProduct: DealProduct, dealVendor: DealVendor) {
        addToWishlist(dealProduct, dealVendor)
    }

    /**
     * The vendor argument is not used. Removal is keyed on the product ID and the product's own
     * vendorID.
     */
    override fun onRemoveFromWishlist(dealProduct: DealProduct, dealVendor: DealVendor) {
        removeFromWishlist(dealProduct)
    }

    /**
     * qty goes to the server unchanged as the request quantity. The adapter's callback runs only
     * after a 2xx response.
     */
    override fun onIncrementQuantity(dealProduct: DealProduct, dealVendor: DealVendor, qty: Int, incrementQuantityForProductCallBack: () -> Unit) {
        addToCart(dealProduct, dealVendor, qty, incrementQuantityForProductCallBack)
    }

    override fun onDecrementQuantity(dealProduct: DealProduct, dealVendor: DealVendor, qty: Int, decrementQuantityForProduct: () -> Unit) {
        // A quantity of zero or less takes the product out of the cart
        if (qty <= 0) {
            removeFromCart(dealProduct, dealVendor, decrementQuantityForProduct)
        } else {
            addToCart(dealProduct, dealVendor, qty, decrementQuantityForProduct)
        }
    }

    /**
     * Shows progress only when the activity is not finishing, and closes it in both callbacks. On
     * a non-2xx or non-401 status, only a toast appears and the callback is not run.
     */
    private fun addToCart(dealProduct: DealProduct, dealVendor: DealVendor, cartQuantity: Int, incrementQuantityForProductCallBack: () -> Unit) {
        val context = baseActivity!!
        if (!context.isFinishing) {
            context.showProgress()
        }

        val addtocardreqdealServerless = AddToCartReqServerless()
        addtocardreqdealServerless.quantity = cartQuantity
        addtocardreqdealServerless.storeID = dealVendor.storeID

        // Analytics records an "added" event only when the quantity sent is 1 or less. So going
        // from 0 to 1 is tracked, but going from 2 to 3 is not.
        if (cartQuantity <= 1) {
            SegmentAnalytics.trackProductAddedToCart(context, dealProduct.productID.toString(), dealProduct.name, dealProduct.imageURL, dealProduct.price, 0, dealProduct.vendorID.toString())
        }

        CartService.addToCartServerless(context, PrefUtils.getSESSION(context), dealProduct.productID.toString(), addtocardreqdealServerless,
                object : CartService.OnModifyCart {
                    override fun onSuccess(response: BaseResponseServerless<ModifyCartResponse>, status: Int) {
                        context.closeProgress()

                        if (status >= 200 && status < 300) {
                            // Runs through the fragment's own activity, which is null once the
                            // fragment is detached. In that case the adapter callback is skipped,
                            // but getCart still runs.
                            activity?.runOnUiThread { incrementQuantityForProductCallBack() }

                            // Fetches the cart again so the activity's change listeners see the
                            // new state after the item is added.
                            getCart()
                        } else if (status == 401) {
                            val message = response.message ?: baseActivity!!.resources.getString(R.string.session_time_out)
                            Functions.showToast(baseActivity!!, message, MDToast.TYPE_ERROR)

                            PrefUtils.setSessionValid(baseActivity!!, false)
                            SharedPrefManager.setCartData(baseActivity!!, null)
                            PrefUtils.setADDRESS(baseActivity!!, "")

                            SignInActivity.launchActivity(context, "dashboard", false)
                            baseActivity!!.finish()
                        } else if (!baseActivity!!.isFinishing) {
                            Functions.showToast(baseActivity!!,
                                    response.message ?: "Something went wrong, couldn't add the item to your cart",
                                    MDToast.TYPE_ERROR)
                        }
                    }

                    // On a network failure the stored cart state is re-applied to the adapter, so
                    // the rows show what was last saved instead of the attempted change.
                    override fun onError(t: Throwable) {
                        context.closeProgress()
                        setCartAndWishlistData()

                        Log.e("[DEALS_FRAG_+_CART]", t.message ?: "")
                        t.printStackTrace()
                    }
                })
    }

    /**
     * Removes the whole product from the cart. It is reached when a decrement would bring the
     * quantity to zero or below.
     */
    private fun removeFromCart(dealProduct: DealProduct, dealVendor: DealVendor, decrementQuantityForProduct: () -> Unit) {
        val context = baseActivity!!
        if (!context.isFinishing) {
            context.showProgress()
        }

        // The removal is tracked before the request is sent, so it is recorded even if the server
        // call then fails.
        SegmentAnalytics.trackProductRemovedFromCart(context, dealProduct.productID.toString(), dealProduct.name, dealProduct.imageURL, dealProduct.price, dealVendor.storeID)

        CartService.removeFromCartServerless(context, PrefUtils.getSESSION(context), dealProduct.productID.toString(),
                object : CartService.OnModifyCart {
                    override fun onSuccess(response: BaseResponseServerless<ModifyCartResponse>, status: Int) {
                        context.closeProgress()

                        if (status >= 200 && status < 300) {
                            // Unlike addToCart, this posts through the captured activity, so the
                            // callback runs even if the fragment has been detached.
                            context.runOnUiThread { decrementQuantityForProduct() }

                            getCart()
                        } else if (status == 401) {
                            val message = response.message ?: baseActivity!!.resources.getString(R.string.session_time_out)
                            Functions.showToast(baseActivity!!, message, MDToast.TYPE_ERROR)

                            PrefUtils.setSessionValid(baseActivity!!, false)
                            SharedPrefManager.setCartData(baseActivity!!, null)
                            PrefUtils.setADDRESS(baseActivity!!, "")

                            SignInActivity.launchActivity(context, "dashboard", false)
                            baseActivity!!.finish()
                        } else if (!baseActivity!!.isFinishing) {
                            Functions.showToast(baseActivity!!,
                                    response.message ?: "Something went wrong, couldn't remove the item from your cart",
                                    MDToast.TYPE_ERROR)
                        }
                    }

                    override fun onError(t: Throwable) {
                        context.closeProgress()
                        setCartAndWishlistData()

                        Log.e("[DEALS_FRAG_-_CART]", t.message ?: "")
                        t.printStackTrace()
                    }
                })
    }

    /**
     * Shows progress and then opens ShoppingListDialog for this product and store. The dialog's
     * callbacks close progress and then update the locally stored wishlist.
     */
    private fun addToWishlist(dealProduct: DealProduct, dealVendor: DealVendor) {
        val context = baseActivity!!
        if (!context.isFinishing) {
            context.showProgress()
        }

        ShoppingListDialog(context, dealProduct.productID.toString(), dealVendor.storeID, object : ShoppingListDialog.OnAddWishItemClick {
            // After the dialog reports success, the product ID is added to the stored wishlist
            // only if it is not already there. For example, stored [5, 7] plus 7 stays [5, 7],
            // while plus 9 becomes [5, 7, 9].
            override fun onaddwishItemClick(item: Int) {
                context.closeProgress()

                var wishList = SharedPrefManager.getWishListId(context)?.toMutableList()

                // This acts as a null check on the stored list. When nothing is stored yet, the
                // else branch starts a new one-entry list.
                if (wishList?.iterator() != null) {
                    var elementFound = false
                    for (any in wishList) {
                        if (any.productID == dealProduct.productID) {
                            elementFound = true
                        }
                    }

                    if (!elementFound) {
                        val wishlistOnlyProductIDResponse = WishlistOnlyProductIDResponse()
                        wishlistOnlyProductIDResponse.productID = dealProduct.productID

                        wishList.add(wishlistOnlyProductIDResponse)
                    }
                } else {
                    val wishlistOnlyProductIDResponse = WishlistOnlyProductIDResponse()
                    wishlistOnlyProductIDResponse.productID = dealProduct.productID

                    wishList = listOf(wishlistOnlyProductIDResponse).toMutableList()
                }

                // The stored copy is replaced in full so that the next setCartAndWishlistData call
                // sees the new product.
                SharedPrefManager.setWishListId(context, wishList)

                SegmentAnalytics.trackProductFavoured(context, dealProduct.productID.toString(), dealProduct.name, dealProduct.price, 0, dealProduct.vendorID.toString())
            }

            // If the dialog fails, the stored state is re-applied so the adapter's heart icon
            // returns to its saved value.
            override fun onError() {
                context.closeProgress()
                setCartAndWishlistData()
            }
        })
    }

    /**
     * Asks the server to remove the product, using its ID as a string and its vendorID. Only a
     * confirmed "200" status changes the stored list.
     */
    private fun removeFromWishlist(dealProduct: DealProduct) {
        val context = baseActivity!!
        if (!context.isFinishing) {
            context.showProgress()
        }

        val productDetailReq = ProductDetailReq(dealProduct.productID.toString(), dealProduct.vendorID)

        ProductService.removeWishlist(PrefUtils.getSESSION(context), productDetailReq,
                object : ProductService.OnRemoveWishlistProductList {
                    override fun onRemoveWishlistProductList(it: BaseResponse<Any>) {
                        context.closeProgress()

                        // The status is compared as a string here, while the serverless calls use
                        // a numeric range.
                        if (it.status == "200") {
                            val wishList = SharedPrefManager.getWishListId(context)?.toMutableList()

                            // Every matching entry is removed through the iterator, so duplicates
                            // also go. For example, [5, 7, 5] minus 5 becomes [7].
                            wishList?.iterator()?.let { wishListIterator ->
                                while (wishListIterator.hasNext()) {
                                    val wishlistOnlyProductIDResponse = wishListIterator.next()
                                    if (wishlistOnlyProductIDResponse.productID == dealProduct.productID) {
                                        wishListIterator.remove()
                                    }
                                }
                            }

                            SharedPrefManager.setWishListId(context, wishList)
                        } else {
                            // The stored list is not touched. It is re-applied to the adapter so
                            // the row goes back to showing the product as favoured.
                            Log.e("[REMOVE_FROM_WISHLIST]", "Failed to remove from wishlist with status code: ${it.status}")

                            setCartAndWishlistData()
                        }
                    }

                    override fun onError() {
                        context.closeProgress()
                        setCartAndWishlistData()
                    }
                })
    }

    /**
     * The returned cart body is not read here. A 2xx status only calls realizeChangeListeners on
     * the activity, and other non-401 statuses and errors are silently ignored.
     */
    fun getCart() {
        val context = baseActivity!!
        CartService.getCartServerless(context, PrefUtils.getSESSION(context),
        object : CartService.OnGetCart {
            override fun onGetCart(it: BaseResponseServerless<GetCartApiResponse>, status: Int) {
                if (status >= 200 && status < 300) {
                    context.realizeChangeListeners()
                } else if (status == 401) {
                    // getString here resolves through the fragment, unlike the other 401 branches,
                    // which go through the activity's resources.
                    val message = it.message ?: getString(R.string.session_time_out)
                    Functions.showToast(context, message, MDToast.TYPE_ERROR)

                    PrefUtils.setSessionValid(context, false)
                    SharedPrefManager.setCartData(context, null)
                    PrefUtils.setADDRESS(context, "")

                    SignInActivity.launchActivity(context, "dashboard", false)
                    context.finish()
                }
            }

            override fun onError() {
                //no-op
            }
        })
    }

    companion object {
        /**
         * The factory passes the activity to the constructor, so baseActivity is set from the
         * start.
         */
        fun getInstance(baseActivity: BaseActivity): DealsFragment {
            return DealsFragment(baseActivity)
        }
    }
}
