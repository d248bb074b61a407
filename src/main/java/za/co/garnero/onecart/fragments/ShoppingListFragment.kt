/*
 * Shows the signed-in user's shopping lists and lets them add a whole list to the cart. Each time
 * the fragment resumes, it checks the session: signed-out or non-real users get a sign-in empty
 * view, and other users see their address and trigger a fetch of their list categories through
 * Retrofit. A successful fetch replaces both the backing list and the adapter, wiring the
 * adapter's add and remove callbacks back into this fragment. Adding a list to the cart then
 * fetches the cart and asks the host activity to refresh its listeners. Every request reads the
 * host activity from `baseActivity`, and a server status of "201" or 401 clears the session and
 * sends the user to sign-in.
 */
package za.co.garnero.onecart.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.fragment_shopping_list.*
import kotlinx.android.synthetic.main.fragment_shopping_list.view.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.ShoppingListAdapter
import za.co.garnero.onecart.custom.AddWishListDialog
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.WishlistToCartRequest
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.GetCartApiResponse
import za.co.garnero.onecart.model.responseModels.GetWishListCategoryResponse
import za.co.garnero.onecart.model.serviceController.CartService
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.SignInActivity
import za.co.garnero.onecart.ui.profile.ProfileActivity

/**
 * Displayed inside a `BaseActivity`, which it uses for preferences, progress dialogs, navigation
 * and toasts; every use asserts it is non-null.
 */
class ShoppingListFragment : BaseFragment {

    /**
     * Holds only the latest list request, so `onDestroy` can cancel it; each call to
     * `getWishlistApi` overwrites it.
     */
    var mCall: Call<BaseResponse<List<GetWishListCategoryResponse>>>? = null
    /**
     * Starts empty, so the adapter built in `initViews` shows no rows; a successful response
     * replaces the reference rather than filling this list in place.
     */
    var wishListProduct: MutableList<GetWishListCategoryResponse> = ArrayList()

    constructor() : super() {
        baseActivity = activity as BaseActivity?
    }

    /**
     * The lint suppression allows this non-default constructor, which `getInstance` uses to hand
     * over the activity directly.
     */
    @SuppressLint("ValidFragment")
    constructor(baseActivity: BaseActivity) : super() {
        this.baseActivity = baseActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // `attachToRoot` is false because the fragment manager adds the returned view to
        // `container` itself.
        return inflater.inflate(R.layout.fragment_shopping_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Runs on every resume, so returning to this screen always re-checks the session and refetches
     * the lists.
     */
    override fun onResume() {
        super.onResume()
                // Both `isSessionValid` and `isRealUser` must hold; if either fails, the list is
                // hidden and the sign-in prompt is shown instead.
                if (!PrefUtils.isSessionValid(baseActivity!!) || !PrefUtils.isRealUser(baseActivity!!)) {
                    requireView().llShoppingList.visibility = View.GONE
                    emptyview_shoppingList_login.visibility = View.VISIBLE
                    btnEmptyview.setText("Sign In")
                    txtEmptyviewwithbtn.setText("You need to be logged in to use this functionality")
                } else {
                    requireView().llShoppingList.visibility = View.VISIBLE
                    emptyview_shoppingList_login.visibility = View.GONE
                    // Only an exact empty string hides the label; a null address gives null from
                    // the safe call, which is not `true`, so it takes the else branch.
                    if (PrefUtils.getADDRESS(baseActivity!!)?.equals("") == true) {
                        txtAddressName.visibility = View.INVISIBLE
                    } else {
                        txtAddressName.visibility = View.VISIBLE
                        txtAddressName.text = PrefUtils.getADDRESS(baseActivity!!)
                    }
                    // `initViews` also starts the network fetch, so lists are requested only on
                    // the signed-in path.
                    initViews()
                }
                // Runs on both paths, because the sign-in button of the empty view needs its click
                // listener even when the user is signed out; each resume replaces the previous
                // listeners.
                actionListner()
                baseActivity!!.realizeChangeListeners()
    }

    private fun actionListner() {
        btnEmptyview_empty.setOnClickListener { baseActivity!!.loadButtonUi(1, 0) }
        btnEmptyview.setOnClickListener {
            SignInActivity.launchActivity(baseActivity!!, "shopping")
        }
        imgAdmin.setOnClickListener {
            ProfileActivity.launchActivity(baseActivity!!)
        }
        // Saving in the dialog refetches all categories, so a newly created list appears without a
        // manual refresh.
        imgAddShoppingList.setOnClickListener {
            AddWishListDialog(baseActivity!!, object : AddWishListDialog.OnItemClickSave {
                override fun onItemClicksave() {
                    getWishlistApi()
                }
            })
        }
    }

    /**
     * The session check repeats the one in `onResume`, so the avatar is set only for a valid, real
     * user.
     */
    private fun initViews() {
        if (PrefUtils.isSessionValid(baseActivity!!) && PrefUtils.isRealUser(baseActivity!!)) {
            imgAdmin.setImageURI(PrefUtils.getCustomerData(baseActivity!!)?.imageURL)
        }
        imgLogo.setImageResource(R.drawable.ic_back_green)
        imgLogo.setOnClickListener { baseActivity!!.onBackPressed() }

        rvSL.layoutManager = LinearLayoutManager(baseActivity)
        // This first adapter has empty callbacks and an empty list; the response callback replaces
        // it with one whose callbacks are wired to this fragment.
        rvSL.adapter = ShoppingListAdapter(
            baseActivity!!,
            wishListProduct,
            object : ShoppingListAdapter.OnClickBtnAdd {
                override fun onClickBtnadd(wishlistId: Int) {

                }

                override fun onRemove() {

                }

            })
        getWishlistApi()
    }

    /**
     * Called from `initViews`, the add-list dialog and the adapter's remove callback; with no
     * connection it only shows a toast and leaves `mCall` unchanged.
     */
    fun getWishlistApi() {
        if (!Functions.isConnected(baseActivity!!)) {
            Functions.showToast(
                baseActivity!!,
                baseActivity!!.getString(R.string.internet_connection),
                MDToast.TYPE_INFO
            )
        } else {
            // Progress is shown only if the activity is still alive; `onResponse` and `onFailure`
            // both close it.
            if (!baseActivity!!.isFinishing) {
                baseActivity!!.showProgress()
            }
            mCall = RetroFitService.service.getWishlistCategoryList(PrefUtils.getSESSION(baseActivity!!))
            mCall!!.enqueue(responseCallback)
        }
    }

    /**
     * A single callback object stored in a field, so every list fetch reports into the same
     * handler.
     */
    val responseCallback =
        object : Callback<BaseResponse<List<GetWishListCategoryResponse>>> {
            override fun onResponse(
                call: Call<BaseResponse<List<GetWishListCategoryResponse>>>,
                response: Response<BaseResponse<List<GetWishListCategoryResponse>>>
            ) {
                // Progress closes before any branch, so it is dismissed even when the view is gone
                // or the status is an error.
                baseActivity!!.closeProgress()
                if (response.body() != null) {
                    if (response.body()?.status != null) {
                        // Status "200" is success; "201" is handled below as an expired session;
                        // any other non-null status shows the server's message, for example "404"
                        // with "Not found".
                        if (response.body()?.status == "200") {
                            // The response can arrive after the view is destroyed; returning here
                            // avoids `requireView()` throwing `IllegalStateException`.
                            if (view == null) return
                            // A null or empty `details` list takes the else branch and shows the
                            // "No Shopping List Found" empty view.
                            if (response.body()?.details != null && !response.body()!!.details!!.isEmpty()) {
                                requireView().rvSL.visibility = View.VISIBLE
                                requireView().emptyview_shoppinglist.visibility =
                                    View.GONE
                                wishListProduct =
                                    response.body()!!.details as MutableList<GetWishListCategoryResponse>
                                // A new adapter is built rather than updating the old one, because
                                // `wishListProduct` now points to a different list object.
                                requireView().rvSL.adapter = ShoppingListAdapter(
                                    baseActivity!!,
                                    wishListProduct,
                                    object : ShoppingListAdapter.OnClickBtnAdd {
                                        override fun onClickBtnadd(wishlistId: Int) {
                                            // Moves the tapped list into the cart; `onRemove`
                                            // below refetches all categories so the removed list
                                            // disappears.
                                            BtnAddWishListApi(wishlistId)
                                        }

                                        override fun onRemove() {
                                            getWishlistApi()
                                        }

                                    })
                                requireView().emptyview_shoppinglist.visibility = View.GONE
                                requireView().rvSL.visibility = View.VISIBLE
                            } else {
                                // The empty view's button reuses `btnEmptyview_empty`, whose
                                // listener switches the activity's bottom UI via `loadButtonUi(1,
                                // 0)`.
                                requireView().emptyview_shoppinglist.visibility = View.VISIBLE
                                requireView().rvSL.visibility = View.GONE
                                requireView().txtNoResults.text = "No Shopping List Found"
                                requireView().btnEmptyview_empty.text = "Continue Shopping"
                            }
                        } else if (response.body()?.status.equals("201")) {
                            Functions.showToast(
                                baseActivity!!,
                                baseActivity!!.resources.getString(R.string.session_time_out),
                                MDToast.TYPE_ERROR
                            )
                            PrefUtils.setSessionValid(baseActivity!!, false)
                            SharedPrefManager.setCartData(baseActivity!!, null)
                            PrefUtils.setADDRESS(baseActivity!!, "")
                            SignInActivity.launchActivity(
                                baseActivity!!,
                                "shopping_list",
                                false
                            )
                            baseActivity!!.finish()
                        } else {
                            Functions.showToast(
                                baseActivity!!,
                                response.body()!!.message,
                                MDToast.TYPE_ERROR
                            )
                        }
                    } else {
                        if (!baseActivity!!.isFinishing) {
                            Functions.openAlertDialog(baseActivity!!)
                        }
                    }
                } else {
                    Functions.showToast(
                        baseActivity!!,
                        baseActivityInstance?.resources?.getString(R.string.something_went_wrong)
                            ?: "Something went wrong",
                        MDToast.TYPE_ERROR
                    )
                }
            }

            // Covers transport errors and cancellation, including the cancel from `onDestroy`; it
            // only logs and closes progress.
            override fun onFailure(call: Call<BaseResponse<List<GetWishListCategoryResponse>>>, t: Throwable) {
                t.printStackTrace()
                Log.e("getWishlistCategoryList", "" + t.message)
                baseActivity!!.closeProgress()
            }
        }

    /**
     * Sends the list ID and the stored mall ID, so the server moves that list's items into the
     * cart for the current mall.
     */
    fun BtnAddWishListApi(wishlistId: Int) {
        if (!Functions.isConnected(baseActivity!!)) {
            Functions.showToast(
                baseActivity!!,
                baseActivity!!.resources.getString(R.string.internet_connection),
                MDToast.TYPE_INFO
            )
        } else {
            val wishlistToCartRequest = WishlistToCartRequest()
            var mallid = (PrefUtils.getMallId(baseActivity!!))

            wishlistToCartRequest.wishlistID = wishlistId
            wishlistToCartRequest.mallID = mallid

            // This call is not stored in `mCall`, so `onDestroy` does not cancel it.
            RetroFitService.service.wishlistToCart(
                PrefUtils.getSESSION(baseActivity!!),
                wishlistToCartRequest
            )
                .enqueue(object : Callback<BaseResponse<Any>> {
                    override fun onResponse(
                        call: Call<BaseResponse<Any>>,
                        response: Response<BaseResponse<Any>>
                    ) {
                        if (response.body() != null) {
                            if (response.body()?.status != null) {
                                // On success the cart is refetched first, so the activity's
                                // listeners can see the new cart, and then the server's message is
                                // shown.
                                if (response.body()?.status.equals("200")) {
                                    getCartApi()
                                    Functions.showToast(baseActivity!!, response.body()!!.message, MDToast.TYPE_SUCCESS)
                                } else if (response.body()?.status.equals("201")) {
                                    Functions.showToast(
                                        baseActivity!!, baseActivity!!.resources.getString(R.string.session_time_out),
                                        MDToast.TYPE_ERROR
                                    )
                                    PrefUtils.setSessionValid(baseActivity!!, false)
                                    SharedPrefManager.setCartData(baseActivity!!, null)
                                    PrefUtils.setADDRESS(baseActivity!!, "")
                                    SignInActivity.launchActivity(
                                        baseActivity!!,
                                        "shopping_list",
                                        false
                                    )
                                    baseActivity!!.finish()
                                } else {
                                    Functions.showToast(baseActivity!!, response.body()!!.message, MDToast.TYPE_ERROR)
                                }
                            } else {
                                if (!baseActivity!!.isFinishing) {
                                    Functions.openAlertDialog(baseActivity!!)
                                }
                            }
                        } else {
                            Functions.showToast(
                                baseActivity!!,
                                baseActivityInstance!!.resources.getString(R.string.something_went_wrong),
                                MDToast.TYPE_ERROR
                            )
                        }
                    }

                    override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                        baseActivity!!.closeProgress()
                        t.printStackTrace()
                        Log.e("wishlistToCart", "" + t.message)
                    }
                })

        }
    }

    /**
     * Uses numeric HTTP-style statuses instead of the string codes used above.
     */
    private fun getCartApi() {
        CartService.getCartServerless(baseActivity!!, PrefUtils.getSESSION(baseActivity!!), object :
            CartService.OnGetCart {
            override fun onGetCart(
                it: BaseResponseServerless<GetCartApiResponse>,
                status: Int
            ) {
                // Any 2xx code, such as 204, counts as success; any other non-401 code, such as
                // 500, also just refreshes the listeners.
                if (status >= 200 && status < 300) {
                    baseActivity!!.realizeChangeListeners()
                } else if (status == 401) {
                    Functions.showToast(
                        baseActivity!!,
                        it.message ?: baseActivity!!.resources.getString(R.string.session_time_out),
                        MDToast.TYPE_ERROR
                    )
                    PrefUtils.setSessionValid(baseActivity!!, false)
                    SharedPrefManager.setCartData(baseActivity!!, null)
                    PrefUtils.setADDRESS(baseActivity!!, "")
                    SignInActivity.launchActivity(
                        baseActivity!!,
                        "shopping_list",
                        false
                    )
                    baseActivity!!.finish()
                } else {
                    baseActivity!!.realizeChangeListeners()
                }
            }

            override fun onError() {

            }

        })
    }

    /**
     * Cancels the list request only if it has been enqueued, so no callback reaches a fragment
     * that has been torn down.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mCall != null) {
            if (mCall!!.isExecuted) {
                mCall!!.cancel()
            }
        }
    }

    companion object {
        /**
         * Passes the activity in directly, which sets `baseActivity` before `onResume` asserts it
         * is non-null.
         */
        fun getInstance(baseActivity: BaseActivity): ShoppingListFragment {
            return ShoppingListFragment(baseActivity)
        }
    }

}
