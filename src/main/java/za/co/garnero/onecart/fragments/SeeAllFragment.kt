/*
 * Shows a two-column grid of either stores or products handed in through fragment arguments, and
 * passes add and remove taps from the product grid to the cart service. getInstance packs both
 * lists and an origin key into a Bundle. onViewCreated fills the address and avatar header, then
 * initViews reads the Bundle back and chooses which adapter to attach. Each cart change shows
 * progress and calls the service; on a 2xx it runs the adapter's quantity callback for that row
 * and refetches the cart so the activity's change listeners fire. A 401 from any of the three cart
 * calls clears the session, cart data and address and opens sign-in.
 */
package za.co.garnero.onecart.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import java.io.Serializable
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.AllProductsServerlessAdapter
import za.co.garnero.onecart.adapter.AllStoreDetailAdapter
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SegmentAnalytics
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.reqPojo.AddToCartReqServerless
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.GetCartApiResponse
import za.co.garnero.onecart.model.responseModels.ProductServerless
import za.co.garnero.onecart.model.responseModels.StoreServerless
import za.co.garnero.onecart.model.responseModels.WishlistOnlyProductIDResponse
import za.co.garnero.onecart.model.responseModels.carts.ModifyCartResponse
import za.co.garnero.onecart.model.serviceController.CartService
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.SignInActivity

class SeeAllFragment : BaseFragment,
    AllProductsServerlessAdapter.OnAddToCart {

    /**
     * Null until initViews runs; there a missing Bundle entry becomes an empty list, so the later
     * !! reads in initViews cannot throw.
     */
    var productsList: List<ProductServerless>? = null
    /**
     * Not assigned anywhere in this class, so the product adapter receives this empty list unless
     * a caller replaces it before initViews runs.
     */
    var wishlistId: List<WishlistOnlyProductIDResponse> = ArrayList()
    var storesList: List<StoreServerless>? = null
    /**
     * Origin key that picks the title when products are shown; initViews matches "todayspecial",
     * "topsellers" and "favourite".
     */
    var fromWhere: String? = null

    // Used when the fragment is recreated by the system
    constructor() : super() {
        setBaseActivity(activity as BaseActivity?)
    }

    constructor(baseActivity: BaseActivity) : super() {
        setBaseActivity(baseActivity)
    }

    companion object {
        private const val PRODUCT_LIST_BUNDLE = "PRODUCTS_LISTING"
        private const val STORE_LIST_BUNDLE = "STORE_LISTING"
        private const val FROM_WHERE_BUNDLE = "FROM_WHERE"

        /**
         * Null lists are allowed and are stored as null entries, which initViews turns into empty
         * lists. The cast to Serializable throws ClassCastException if the runtime list type does
         * not implement Serializable.
         */
        fun getInstance(
            baseActivity: BaseActivity,
            productsList: List<ProductServerless>?, storesList: List<StoreServerless>?
            , fromWhere: String
        ): SeeAllFragment {
            val fragment = SeeAllFragment(baseActivity)
            val bundle = Bundle()
            bundle.putSerializable(PRODUCT_LIST_BUNDLE, productsList as Serializable?)
            bundle.putSerializable(STORE_LIST_BUNDLE, storesList as Serializable?)
            bundle.putString(FROM_WHERE_BUNDLE, fromWhere)
            // The arguments are set before the fragment is returned so that initViews can read
            // them through requireArguments, and so they come back when the system recreates the
            // fragment.
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_all_stores_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // An empty stored address hides the label with INVISIBLE, so it keeps its space in the
        // layout instead of collapsing.
        if (PrefUtils.getADDRESS(baseActivityInstance!!) == "") {
            requireView().findViewById<TextView>(R.id.txtAddressName).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.txtAddressName).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.txtAddressName).text =
                PrefUtils.getADDRESS(baseActivityInstance!!)

        }
        // The avatar is loaded only for a valid session of a real user; in every other case the
        // layout's default image stays.
        if (PrefUtils.isSessionValid(baseActivity!!) && PrefUtils.isRealUser(
                baseActivity!!
            )
        ) {
            requireView().findViewById<SimpleDraweeView>(R.id.imgAdmin).setImageURI(
                PrefUtils.getCustomerData(baseActivityInstance!!)?.imageURL
            )
        }

        // Must run after the view exists, because initViews looks up every widget through
        // requireView.
        initViews()

    }

    private fun initViews() {
        // The cast is unchecked, so a Bundle entry holding some other element type is only noticed
        // when an adapter reads it.
        productsList = requireArguments().getSerializable(PRODUCT_LIST_BUNDLE) as List<ProductServerless>?
            ?: emptyList()
        storesList = requireArguments().getSerializable(STORE_LIST_BUNDLE) as List<StoreServerless>?
            ?: emptyList()
        fromWhere = requireArguments().getString(FROM_WHERE_BUNDLE)

        // Stores take priority: if both lists are non-empty, only the stores are shown and the
        // products are ignored.
        if (storesList!!.isNotEmpty()) {
            requireView().findViewById<TfTextView>(R.id.txtSeeAllType).text = "All stores"
            requireView().findViewById<RecyclerView>(R.id.rvSeeAll).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rvSeeAll).layoutManager =
                GridLayoutManager(getBaseActivity(), 2)
            requireView().findViewById<RecyclerView>(R.id.rvSeeAll).adapter =
                AllStoreDetailAdapter(getBaseActivityInstance()!!, storesList!!)
        } else {
            // If both lists are empty, the grid gets no layout manager or adapter and only the
            // title text is set.
            if (productsList!!.isNotEmpty()) {
                requireView().findViewById<RecyclerView>(R.id.rvSeeAll).layoutManager =
                    GridLayoutManager(getBaseActivity(), 2)
                // This fragment is passed as the OnAddToCart listener, so taps on a product row
                // come back to onAddToCart and onRemoveCart below.
                requireView().findViewById<RecyclerView>(R.id.rvSeeAll).adapter = AllProductsServerlessAdapter(
                    getBaseActivityInstance()!!, wishlistId, productsList!!,
                    2, 0, "FromHome", this
                )
            }
            // Example: "todayspecial" gives "Deals" and "topsellers" gives "Top Sellers".
            // "favourite", null and any other value all give a blank title.
            requireView().findViewById<TfTextView>(R.id.txtSeeAllType).text = when (fromWhere) {
                "todayspecial" -> {
                    "Deals"
                }
                "topsellers" -> {
                    "Top Sellers"
                }
                "favourite" -> {
                    ""
                }
                else -> {
                    ""
                }

            }
        }
    }

    override fun onAddToCart(
        productID: Int,
        position: Int,
        storeID: Int,
        productName: String,
        productImgURL: String,
        quantity:Int,
        price: Double,
        changeQuantityForProduct: (Int) -> Unit
    ) {
        // The arguments are reordered here, with quantity moved ahead of productName, to match the
        // parameter order of addToCartApi.
        addToCartApi(productID,position,storeID, quantity,productName, productImgURL, price,changeQuantityForProduct)
    }

    override fun onRemoveCart(
        productID: Int,
        storeID: Int,
        position: Int,
        productName: String,
        productImgURL: String,
        price: Double,
        decrementQuantityForProduct: (Int) -> Unit
    ) {
        removeFromCartApi(productID,storeID, position, productName, productImgURL, price,decrementQuantityForProduct)
    }

    private fun removeFromCartApi(
        productID: Int,
        storeID: Int,
        position: Int,
        productName: String,
        productImgURL: String,
        price: Double,
        decrementQuantityForProduct: (Int) -> Unit
    ) {
        // Progress is shown only while the activity is not finishing, but both service callbacks
        // call closeProgress either way.
        if (!baseActivityInstance!!.isFinishing) baseActivityInstance!!.showProgress()

        // The analytics event is sent before the request, so it is recorded even when the removal
        // later fails.
        SegmentAnalytics.trackProductRemovedFromCart(
            baseActivityInstance!!,
            productID.toString(), productName, productImgURL, price, storeID
        )

        // Only the session and the product ID go to the service; storeID, price, name and image
        // are used only for analytics.
        CartService.removeFromCartServerless(
            baseActivityInstance!!,
            PrefUtils.getSESSION(baseActivityInstance!!),
            productID.toString(),
            object : CartService.OnModifyCart {
                override fun onSuccess(
                    response: BaseResponseServerless<ModifyCartResponse>,
                    status: Int
                ) {
                    baseActivityInstance!!.closeProgress()

                    // On a 2xx, the decrement for the row's position is posted to the main thread,
                    // and then the cart is refetched so the other screens catch up.
                    if (status in 200..299) {

                        baseActivityInstance!!.runOnUiThread {
                            decrementQuantityForProduct(
                                position
                            )
                        }
                        getCartApi()
                    } else if (status == 401) {
                        // A 401 means the session has ended. The toast prefers the server message
                        // and falls back to the time-out string; then the session is flagged
                        // invalid, the cart data and address are cleared, sign-in opens with
                        // "see_all", and the host activity finishes.
                        Functions.showToast(
                            baseActivityInstance!!,
                            response.message
                                ?: baseActivityInstance!!.resources.getString(R.string.session_time_out),
                            type = MDToast.TYPE_ERROR
                        )
                        PrefUtils.setSessionValid(baseActivityInstance!!, false)
                        SharedPrefManager.setCartData(baseActivityInstance!!, null)
                        PrefUtils.setADDRESS(baseActivityInstance!!, "")
                        SignInActivity.launchActivity(baseActivityInstance!!, "see_all", false)
                        baseActivityInstance!!.finish()
                    } else {
                        // Any other status shows only a toast, so the row quantity is left as it
                        // was and the cart is not refetched.
                        if (!baseActivityInstance!!.isFinishing) Functions.showToast(
                            baseActivityInstance!!,
                            response.message
                                ?: "Something went wrong, couldn't remove the item from your cart",
                            type = MDToast.TYPE_ERROR
                        )
                    }
                }

                // On a transport failure, the progress is closed and the error is logged only; the
                // user sees no message and the row quantity is unchanged.
                override fun onError(t: Throwable) {
                    baseActivityInstance!!.closeProgress()
                    Log.e("[SEE_ALL_-_CART]", t.message ?: "")
                    t.printStackTrace()
                }
            })
    }

    private fun addToCartApi(
        productID: Int, position: Int,
        storeID: Int, quantity: Int, productName: String,
        productImgURL: String, price: Double,incrementQuantityForProduct: (Int) -> Unit
    ) {
        if (!baseActivityInstance!!.isFinishing) baseActivityInstance!!.showProgress()
        // The request body carries the quantity and store, while the product ID is passed
        // separately as a string.
        val addToCartApiResponse = AddToCartReqServerless()
        addToCartApiResponse.quantity = quantity
        addToCartApiResponse.storeID = storeID
        CartService.addToCartServerless(
            baseActivityInstance!!,
            PrefUtils.getSESSION(baseActivityInstance!!),
            productID.toString(),
            addToCartApiResponse,
            object : CartService.OnModifyCart {
                override fun onSuccess(
                    response: BaseResponseServerless<ModifyCartResponse>,
                    status: Int
                ) {
                    baseActivityInstance!!.closeProgress()

                    if (status in 200..299) {
                        // Unlike removal, this posts through activity, so the increment
                        // is dropped when the fragment is already detached.
                        activity?.runOnUiThread{
                            incrementQuantityForProduct(
                                position
                            )
                        }
                        getCartApi()

                    } else if (status == 401) {
                        // Unlike the removal path, this 401 toast always uses the fixed time-out
                        // string and ignores response.message.
                        Functions.showToast(
                            baseActivityInstance!!,
                            baseActivityInstance!!.resources.getString(R.string.session_time_out),
                            type = MDToast.TYPE_ERROR
                        )
                        PrefUtils.setSessionValid(baseActivityInstance!!, false)
                        SharedPrefManager.setCartData(baseActivityInstance!!, null)
                        PrefUtils.setADDRESS(baseActivityInstance!!, "")
                        SignInActivity.launchActivity(baseActivityInstance!!, "see_all", false)
                        baseActivityInstance!!.finish()
                    } else {
                        // Any other status shows a toast only while the activity is alive, and the
                        // row is not incremented.
                        if (!baseActivityInstance!!.isFinishing) Functions.showToast(
                            baseActivityInstance!!,
                            response.message
                                ?: "Something went wrong, couldn't add the item to your cart",
                            type = MDToast.TYPE_ERROR
                        )
                    }
                }

                override fun onError(t: Throwable) {
                    baseActivityInstance!!.closeProgress()
                    Log.e("[SEE_ALL_+_CART]", t.message ?: "")
                    t.printStackTrace()
                }
            })
    }

    /**
     * Called only after a successful add or remove. The fetched cart body is not read here,
     * because the activity's listeners are expected to reload what they need.
     */
    private fun getCartApi() {

        CartService.getCartServerless(
            baseActivityInstance!!,
            PrefUtils.getSESSION(baseActivityInstance!!),
            object : CartService.OnGetCart {
                override fun onGetCart(
                    it: BaseResponseServerless<GetCartApiResponse>,
                    status: Int
                ) {
                    if (status in 200..299) {
                        // Both a 2xx and any status other than 401 notify the activity's change
                        // listeners, so a failed refetch still triggers a refresh.
                        baseActivityInstance!!.realizeChangeListeners()
                    } else if (status == 401) {
                        Functions.showToast(
                            baseActivityInstance!!,
                            baseActivityInstance!!.resources.getString(R.string.session_time_out),
                            MDToast.TYPE_ERROR
                        )
                        PrefUtils.setSessionValid(baseActivityInstance!!, false)
                        SharedPrefManager.setCartData(baseActivityInstance!!, null)
                        PrefUtils.setADDRESS(baseActivityInstance!!, "")
                        SignInActivity.launchActivity(baseActivityInstance!!, "see_all", false)
                        baseActivityInstance!!.finish()
                    } else {
                        baseActivityInstance!!.realizeChangeListeners()
                    }
                }

                // A refetch failure is silent: no listeners are notified and no message is shown,
                // although the add or remove has already succeeded.
                override fun onError() {
                }
            })
    }

}
