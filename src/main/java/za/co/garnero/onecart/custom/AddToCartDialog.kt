/*
 * Shows a full-screen dialog over a BaseActivity where the user can add one product of one store
 * to the cart, change its quantity, pick an out-of-stock substitution option, browse and pick a
 * substitute, and toggle the product on a wishlist. On creation it reads the cached cart to find
 * the product's current quantity and option. After that, every button leads into addToCartApi or
 * removeFromCartApi; their successful responses update qty through setQuantity and then reload the
 * server cart through getCartApi. The field qty and the isSubstituteOption flag are shared across
 * these calls, and the flag tells a success handler whether the count changed or only the option.
 * The host hears the final quantity through OnBackClick when the dialog closes by the back key,
 * the close icon or a quantity of 0, and a 401 response signs the user out and finishes the host
 * activity.
 */
package za.co.garnero.onecart.custom

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.StrictMode
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.SubstituteProductAdapter
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SegmentAnalytics
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.reqPojo.AddToCartReqServerless
import za.co.garnero.onecart.model.reqPojo.ProductDetailReq
import za.co.garnero.onecart.model.reqPojo.SimilarProductReq
import za.co.garnero.onecart.model.reqPojo.WishlistOnlyProductIDReq
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.GetCartApiResponse
import za.co.garnero.onecart.model.responseModels.Product
import za.co.garnero.onecart.model.responseModels.ProductCartServerless
import za.co.garnero.onecart.model.responseModels.ResultsStore
import za.co.garnero.onecart.model.responseModels.WishlistOnlyProductIDResponse
import za.co.garnero.onecart.model.responseModels.carts.ModifyCartResponse
import za.co.garnero.onecart.model.serviceController.CartService
import za.co.garnero.onecart.model.serviceController.ProductService
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.SignInActivity

/**
 * The constructor arguments fix the product and store that every request targets. productName,
 * productImgUrl and price feed the analytics calls, and isFrom picks which buttons show at first.
 * The constructor inflates, sizes and shows the dialog itself, so a caller only has to construct
 * it.
 */
class AddToCartDialog(
    val context: BaseActivity,
    val storeID: Int,
    val productID: Int,
    val isFrom: String,
    val storeName: String,
    val productName: String,
    val productImgUrl: String,
    val price: Double,
    val onBackClick: OnBackClick
) :
    Dialog(context) {

    /**
     * Root of the inflated layout. It is replaced in init and is the view that scalOut animates on
     * cancel or on an outside touch.
     */
    var view: View = View(context)
    /**
     * Quantity shown in the dialog and the base for the next increment or decrement. It starts at
     * 1, is overwritten from the cached cart in initViews and by setQuantity after each successful
     * request, and is clamped to 0 once the item is removed.
     */
    var qty: Int = 1
    /**
     * Vendors of the cached cart; only read in initViews.
     */
    var resultsStoreList: List<ResultsStore> = listOf()
    /**
     * Products of this store gathered from the cache. The list is appended to and never cleared,
     * so it reflects the single pass made in initViews.
     */
    var productCartList: MutableList<ProductCartServerless> = mutableListOf()
    /**
     * Current substitute candidates. The list is replaced by the details of each successful
     * similar-products response.
     */
    var productList: MutableList<Product> = mutableListOf()
    /**
     * One request object reused for every similar-products call. Each caller resets search, page
     * 1, 25 per page, product and store before sending, so a previous search text does not carry
     * into the next query.
     */
    var similarProductReq = SimilarProductReq()
    var scalIn: Animation? = null
    /**
     * Scale-out animation played on cancel and on an outside touch. Its end listener dismisses the
     * dialog; scalIn is loaded next to it from the anim resources.
     */
    var scalOut: Animation? = null

    /**
     * The content view is set before the window attributes and before every findViewById call
     * below, because those calls look up views in this layout.
     */
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        view = LayoutInflater.from(context).inflate(R.layout.dialog_add_to_cart, null)
        setContentView(view)
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        val displayMetrics = DisplayMetrics()
        context.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels

        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(this.window!!.attributes)

        // MATCH_PARENT in both directions with a transparent window background leaves everything
        // that is visible to the inflated layout.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.gravity = Gravity.CENTER
        this.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        this.window!!.attributes = layoutParams
        // FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the windows behind it.
        // FLAG_WATCH_OUTSIDE_TOUCH makes those touches arrive in onTouchEvent as ACTION_OUTSIDE,
        // where the dialog closes.
        window!!.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        )
        window!!.setFlags(
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        )

        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)
        show()

        scalIn = AnimationUtils.loadAnimation(context, R.anim.scale_in_dialog)
        scalOut = AnimationUtils.loadAnimation(context, R.anim.scale_out_dialog)

        // On cancel, for example from a touch outside under setCanceledOnTouchOutside, the root
        // view starts the scale-out animation, and its end listener below calls dismiss.
        setOnCancelListener {
            view.startAnimation(scalOut)
        }

        //set listener
        scalOut!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                dismiss()
            }
        })

        // With isFrom "toggle" the add button is shown; otherwise the +/- row is shown with the
        // starting quantity. The out-of-stock option row is shown in both cases, and initViews may
        // still swap the buttons to match the cached cart.
        if (isFrom == "toggle") {
            findViewById<LinearLayout>(R.id.txtOutOfStock).visibility = View.VISIBLE
            findViewById<TfTextView>(R.id.btnAddToCart_Product).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.txtOutOfStock).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llIncDecCart).visibility = View.VISIBLE
            // qty still holds its initial 1 here, so the label reads "1" unless initViews finds
            // the product in the cart.
            if (qty > 0) {
                findViewById<TfTextView>(R.id.txtQtyDialog).text = qty.toString()
            }
        }

        // initViews runs after the button setup above because it may hide the add button again.
        // actionListner then wires the clicks.
        initViews()
        actionListner()

        // Back closes the dialog and reports a quantity to the host: 0 when the label reads "0",
        // otherwise qty. The listener returns true for every key, so all key events are consumed
        // and the back key never reaches cancel.
        setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dismiss()
                if (findViewById<TfTextView>(R.id.txtQtyDialog).text == "0") {
                    onBackClick.onBackClick(0)
                } else {
                    onBackClick.onBackClick(qty)
                }
            }
            return@OnKeyListener true
        })

    }

    /**
     * Starts the async wishlist lookup, then syncs the dialog with the cart cached in
     * SharedPrefManager. Every vendor with this storeID contributes its products. A product with
     * this productID sets qty, the decrement icon (dustbin at 1, minus above that), the quantity
     * label and the saved substitution option. If that option is "choose a substitute now", the
     * substitute panel opens and its candidates load straight away. With no cached cart, the
     * buttons stay as init left them.
     */
    private fun initViews() {
        getWishlistProductID()

        if (SharedPrefManager.getCartData(context) != null) {
            resultsStoreList = SharedPrefManager.getCartData(context)?.vendors ?: listOf()

            for (i in 0 until resultsStoreList.size) {
                if (resultsStoreList[i].storeID == storeID) {
                    productCartList.addAll(resultsStoreList[i].products)
                }
            }

            for (k in 0 until productCartList.size) {
                if (productCartList[k].productID == productID) {


                    findViewById<LinearLayout>(R.id.llIncDecCart).visibility = View.VISIBLE
                    findViewById<TfTextView>(R.id.btnAddToCart_Product).visibility = View.GONE
                    qty = productCartList[k].quantity

                    if (qty == 1) {
                        findViewById<TfTextView>(R.id.txtDecrement_Dialog).background = ContextCompat.getDrawable(context,R.drawable.ic_dustbin)
                    } else {
                        findViewById<TfTextView>(R.id.txtDecrement_Dialog).background = ContextCompat.getDrawable(context,R.drawable.ic_remove)
                    }

                    findViewById<TfTextView>(R.id.txtQtyDialog).text = qty.toString()
                    if (!productCartList[k].substitutionOption.isNullOrEmpty()) {
                        if (productCartList[k].substitutionOption == context.resources.getString(R.string.i_ll_choose_a_substitute_now)) {
                            findViewById<TfTextView>(R.id.txtStockOption).text =
                                productCartList[k].substitutionOption
                            if (!context.isFinishing) {
                                context.showProgress()
                            }
                            findViewById<LinearLayout>(R.id.llSubstituteProduct).visibility =
                                View.VISIBLE
                            // Same default query as the cancel-search button: an empty search, the
                            // first page of 25, for this product in this store.
                            similarProductReq.search = ""
                            similarProductReq.pageNumber = 1
                            similarProductReq.perpage = 25
                            similarProductReq.productID = productID.toString()
                            similarProductReq.storeID = storeID
                            getSimilarProd(similarProductReq)
                        } else {
                            findViewById<TfTextView>(R.id.txtStockOption).text =
                                productCartList[k].substitutionOption
                        }
                    }
                }
            }
        }
    }

    /**
     * Wires every click and editor action in the dialog; nothing here sends a request until the
     * user acts.
     */
    private fun actionListner() {
        // Clearing the search box reloads the unfiltered candidates with the default query.
        findViewById<TfTextView>(R.id.txtCancel_Substitute).setOnClickListener {
            findViewById<TfEditText>(R.id.edtSubstitute).setText("")
            similarProductReq.search = ""
            similarProductReq.pageNumber = 1
            similarProductReq.perpage = 25
            similarProductReq.productID = productID.toString()
            similarProductReq.storeID = storeID
            getSimilarProd(similarProductReq)
        }
        // A search runs only on the keyboard's search action and needs at least two non-blank
        // characters. For example, " a " trims to "a" and only shows a toast. The keypad hides on
        // any editor action, and returning false also leaves the action to the default handling.
        findViewById<TfEditText>(R.id.edtSubstitute).setOnEditorActionListener { v, actionId, _ ->
            Functions.hideKeyPad(context, v)
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (findViewById<TfEditText>(R.id.edtSubstitute).text.toString().trim().length > 1) {
                    similarProductReq.search =
                        findViewById<TfEditText>(R.id.edtSubstitute).text.toString().trim()
                    similarProductReq.pageNumber = 1
                    similarProductReq.perpage = 25
                    similarProductReq.productID = productID.toString()
                    similarProductReq.storeID = storeID
                    getSimilarProd(similarProductReq)
                } else {
                    Functions.showToast(
                        context,
                        context.resources.getString(R.string.char_validation),
                        MDToast.TYPE_INFO
                    )
                }
            }
            return@setOnEditorActionListener false
        }

        // The add and increment buttons share addToCartFunction; decrement can remove the item.
        findViewById<TfTextView>(R.id.btnAddToCart_Product).setOnClickListener(View.OnClickListener {
            addToCartFunction()
        })

        findViewById<TfTextView>(R.id.txtDecrement_Dialog).setOnClickListener(View.OnClickListener {
            decrementQuantity()
        })

        findViewById<TfTextView>(R.id.txtIncrement_Dialog).setOnClickListener(View.OnClickListener {
            addToCartFunction()
        })

        // The close icon dismisses the dialog and then reports the quantity by the same rule as
        // the back key.
        findViewById<AppCompatImageView>(R.id.imgPath_Dialog).setOnClickListener(View.OnClickListener {
            dismiss()
            if (findViewById<TfTextView>(R.id.txtQtyDialog).text == "0") {
                onBackClick.onBackClick(0)
            } else {
                onBackClick.onBackClick(qty)
            }

        })

        // Toggling the wishlist needs a valid session of a real user; anyone else is sent to
        // sign-in. The current state is read from the heart icon by comparing its drawable's
        // constant state with each heart resource. The icon therefore doubles as the state and
        // must only ever hold these two drawables.
        findViewById<AppCompatImageView>(R.id.imgLike_Dialog).setOnClickListener(View.OnClickListener {
            if (PrefUtils.isSessionValid(context) && PrefUtils.isRealUser(context)) {
                if (findViewById<AppCompatImageView>(R.id.imgLike_Dialog).drawable.constantState == context.resources.getDrawable(R.drawable.ic_heart_not_selected).constantState) {
                    // Adding goes through ShoppingListDialog. Once it reports an item added, the
                    // wishlist ids are fetched again, and only if this product is among them are
                    // the ids stored, the heart made solid and the favourite tracked.
                    ShoppingListDialog(context, productID.toString(), storeID, object : ShoppingListDialog.OnAddWishItemClick {
                        override fun onaddwishItemClick(item: Int) {
                            val req = WishlistOnlyProductIDReq()
                            req.mallID = PrefUtils.getMallId(context)
                            ProductService.getWishlistOnlyProductID(
                                PrefUtils.getSESSION(context),
                                req,
                                object : ProductService.OnGetWishlistProductList {
                                    override fun onGetWishlistProductList(it: BaseResponse<List<WishlistOnlyProductIDResponse>>) {
                                        if (it.details.isNullOrEmpty().not()) {
                                            for (i in 0 until it.details.size) {
                                                if (it.details[i].productID == productID) {
                                                    SharedPrefManager.setWishListId(context, it.details)
                                                    findViewById<AppCompatImageView>(R.id.imgLike_Dialog).setImageResource(R.drawable.ic_heart_selected)
                                                    SegmentAnalytics.trackProductFavoured(context, productID.toString(), productName, price, storeID, "")
                                                }
                                            }
                                        }
                                    }

                                    override fun onError() {}
                                })
                        }

                        override fun onError() {}
                    })
                } else if (findViewById<AppCompatImageView>(R.id.imgLike_Dialog).drawable.constantState == context.resources.getDrawable(R.drawable.ic_heart_selected).constantState) {
                    // Removing calls the service directly. On any response it delivers, the icon
                    // is reset and the host is asked to reload its wishlist.
                    val req = ProductDetailReq(productID.toString(), storeID)
                    ProductService.removeWishlist(
                        PrefUtils.getSESSION(context),
                        req,
                        object : ProductService.OnRemoveWishlistProductList {
                            override fun onRemoveWishlistProductList(it: BaseResponse<Any>) {
                                findViewById<AppCompatImageView>(R.id.imgLike_Dialog).setImageResource(R.drawable.ic_heart_not_selected)
                                context.getWishList()
                            }

                            override fun onError() {}
                        })
                }
            } else {
                SignInActivity.launchActivity(context, "dashboard")
            }
        })

        // Tapping the option row toggles the option card and always hides the substitute panel.
        // The four option listeners are attached inside this click, so the options respond only
        // after the row has been tapped once, and each tap attaches them again.
        findViewById<LinearLayout>(R.id.txtOutOfStock).setOnClickListener(View.OnClickListener {

            if (findViewById<CardView>(R.id.cvOutOfStockOption).visibility == View.VISIBLE) {
                findViewById<CardView>(R.id.cvOutOfStockOption).visibility = View.GONE
            } else {
                findViewById<CardView>(R.id.cvOutOfStockOption).visibility = View.VISIBLE
            }

            findViewById<LinearLayout>(R.id.llSubstituteProduct).visibility = View.GONE

            // Each option sets isSubstituteOption before calling addToCartApi without a quantity.
            // The request then re-sends qty with the new option, and the success handler leaves
            // the count alone. The label is set first because addToCartApi reads it as the option
            // to send.
            findViewById<TfTextView>(R.id.txtShopperChoose).setOnClickListener(View.OnClickListener {
                isSubstituteOption = true
                findViewById<CardView>(R.id.cvOutOfStockOption).visibility = View.GONE
                findViewById<TfTextView>(R.id.txtStockOption).text = context.resources.getString(R.string.let_the_shopper_choose)
                addToCartApi(productName)
                SegmentAnalytics.trackSubstituteOption(context, "Let the shopper choose"
                )
            })

            // This option opens the substitute panel and fetches candidates instead of saving at
            // once. The option is sent only when a candidate is picked.
            findViewById<TfTextView>(R.id.txtSubstituteNow).setOnClickListener(View.OnClickListener {
                isSubstituteOption = true
                findViewById<CardView>(R.id.cvOutOfStockOption).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llSubstituteProduct).visibility = View.VISIBLE
                if (!context.isFinishing) {context.showProgress() }
                similarProductReq.search = ""
                similarProductReq.pageNumber = 1
                similarProductReq.perpage = 25
                similarProductReq.productID = productID.toString()
                similarProductReq.storeID = storeID
                getSimilarProd(similarProductReq)
                // The label is set after the fetch starts. Because the fetch is async and the
                // label is read only when a candidate is picked, this order does not change the
                // request.
                findViewById<TfTextView>(R.id.txtStockOption).text =context.resources.getString(R.string.i_ll_choose_a_substitute_now)

                // Installs an adapter on the current productList straight away. A successful fetch
                // in getSimilarProd replaces it with an adapter on the new list.
                findViewById<RecyclerView>(R.id.rvSubstitute).layoutManager = LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false)

                findViewById<RecyclerView>(R.id.rvSubstitute).adapter = SubstituteProductAdapter(
                    context,
                    productList,
                    3,
                    "",
                    storeID,
                    object : SubstituteProductAdapter.OnSubstituteCart {
                        var lastSubProdID : Int = 0
                        // Picking a candidate saves this product with the option in the label, and
                        // the request still targets productID. The candidate's name goes to
                        // addToCartApi, which uses it only for the added-to-cart event.
                        override fun onSubstituteCartProduct(productid: Int,pos: Int,  productName:String)
                        {
                            addToCartApi(productName)
                            SegmentAnalytics.trackSubstituteOption(
                                context, "I'll choose a substitute"
                            )
                            if (pos > 0) {
                                if (productid != lastSubProdID) {
                                    lastSubProdID = productid

                                }
                            }
                        }
                    })
            })

            // Saves at once with the current quantity and the "no substitute" label, like the
            // shopper option above.
            findViewById<TfTextView>(R.id.txtDontSubstitute).setOnClickListener(View.OnClickListener {
                isSubstituteOption = true
                findViewById<CardView>(R.id.cvOutOfStockOption).visibility = View.GONE
                findViewById<TfTextView>(R.id.txtStockOption).text = context.resources.getString(R.string.i_don_t_want_a_substitute)
                addToCartApi(productName)
                SegmentAnalytics.trackSubstituteOption(
                    context, "I don't want a substitute"
                )
            })

            // Saves at once with the current quantity and the "choose a substitute for me" label.
            findViewById<TfTextView>(R.id.txtSubstituteForMe).setOnClickListener(View.OnClickListener {
                isSubstituteOption = true
                findViewById<CardView>(R.id.cvOutOfStockOption).visibility = View.GONE
                findViewById<TfTextView>(R.id.txtStockOption).text =context.resources.getString(R.string.choose_substitute_for_me)
                addToCartApi(productName)
                SegmentAnalytics.trackSubstituteOption(
                    context, "Recommend a substitute to me"
                )
            })
        })


    }

    private fun addToCartFunction() {
        // The increment button and the add button share this. The add button, shown only when the
        // product is not in the cart, sends 1.
        isSubstituteOption = false
        // Clears isSubstituteOption so that a success updates the count. Example: with the +/- row
        // showing and qty 2, this sends 3, and a success sets qty to 3.
        addToCartApi(productName, if (findViewById<TfTextView>(R.id.btnAddToCart_Product).visibility == View.VISIBLE) 1 else qty + 1)
    }

    /**
     * At qty 1 or less the product is removed from the cart; above that, one less is sent, so qty
     * 3 sends 2. The flag is cleared so the success handler applies the new count.
     */
    private fun decrementQuantity() {
        isSubstituteOption = false
        if (qty <= 1) {
            removeFromCartApi(productID)
        } else {
            addToCartApi(productName, qty - 1)
        }
    }

    /**
     * Removes productID from the server cart. The removal is tracked before the request, so it is
     * recorded even when the call fails. On a 2xx status, and unless the flag is set,
     * setQuantity(0) resets the buttons, dismisses the dialog and reports 0 to the host. The
     * server cart is then reloaded.
     */
    private fun removeFromCartApi(productID: Int) {
        if (!context.isFinishing) {
            context.showProgress()
        }
        SegmentAnalytics.trackProductRemovedFromCart(
            context, productID.toString(), productName, productImgUrl,
            price, storeID
        )
        CartService.removeFromCartServerless(
            context, PrefUtils.getSESSION(context), productID.toString(),
            object : CartService.OnModifyCart {
                override fun onSuccess(response: BaseResponseServerless<ModifyCartResponse>, statusCode: Int) {
                    context.closeProgress()
                    when (statusCode) {
                        in 200 until 300 -> {
                            if (!isSubstituteOption) {
                                setQuantity(0)
                            } else {
                                isSubstituteOption = false
                            }
                            getCartApi()
                        }
                        // A 401 ends the session. The session flag, cached cart and saved address
                        // are cleared, sign-in opens with source "add_to_cart", and the host
                        // activity finishes. addToCartApi, getCartApi and the "201" case of
                        // getSimilarProd repeat this sequence.
                        401 -> {
                            val message = response.message
                                ?: context.resources.getString(R.string.session_time_out)
                            Functions.showToast(
                                context,
                                message,
                                MDToast.TYPE_ERROR
                            )
                            PrefUtils.setSessionValid(context, false)
                            SharedPrefManager.setCartData(context, null)
                            PrefUtils.setADDRESS(context, "")
                            SignInActivity.launchActivity(
                                context,
                                "add_to_cart",
                                false
                            )
                            context.finish()
                        }
                        else -> {
                            // Other statuses only show a toast, which is skipped once the host is
                            // finishing. The server message takes priority over the fallback text.
                            if (!context.isFinishing) {
                                Functions.showToast(
                                    context,
                                    response.message
                                        ?: "Something went wrong, couldn't remove the item from your cart",
                                    MDToast.TYPE_ERROR
                                )
                            }
                        }
                    }

                }

                // A failure only closes the progress and logs it; qty and the buttons stay
                // unchanged.
                override fun onError(t: Throwable) {
                    context.closeProgress()
                    Log.e("[ADD_TO_CART_-_CART]", t.message ?: "")
                    t.printStackTrace()
                }

            })
    }

    /**
     * Fetches the ids of wishlisted products for the mall stored in preferences. If this productID
     * is among them, the list is stored and the solid heart is shown. No match or an empty list
     * leaves the icon as laid out, and errors are ignored.
     */
    private fun getWishlistProductID() {

        val req = WishlistOnlyProductIDReq()
        req.mallID = PrefUtils.getMallId(context)
        ProductService.getWishlistOnlyProductID(
            PrefUtils.getSESSION(context),
            req,
            object : ProductService.OnGetWishlistProductList {
                override fun onGetWishlistProductList(it: BaseResponse<List<WishlistOnlyProductIDResponse>>) {
                    if (!it.details.isNullOrEmpty()) {
                        for (i in 0 until it.details.size) {
                            if (it.details[i].productID == productID) {
                                SharedPrefManager.setWishListId(context, it.details)
                                findViewById<AppCompatImageView>(R.id.imgLike_Dialog).setImageResource(R.drawable.ic_heart_selected)
                            }
                        }
                    }
                }

                override fun onError() {}
            })
    }

    /**
     * Set before a request that only changes the substitution option. A successful add or remove
     * then clears it instead of calling setQuantity. Increment, decrement and add reset it to
     * false.
     */
    var isSubstituteOption :Boolean=false
    /**
     * Sends this product to the serverless cart service under the stored session, with a quantity
     * and, for option calls, the substitution option.
     */
    private fun addToCartApi(productName:String,currentQty: Int? = null) {
        if (!context.isFinishing) {
            context.showProgress()
        }

        val reqObj = AddToCartReqServerless()

        // A null currentQty means a substitution-option call. It re-sends the current quantity so
        // that only the option changes, not the count, with the option shown and, for "choose a
        // substitute now", the substitute picked.
        reqObj.quantity = currentQty ?: qty
        reqObj.storeID = storeID
        if (currentQty == null) reqObj.setSubstitution(context, findViewById<TfTextView>(R.id.txtStockOption).text.toString())

        // Elvis binds tighter than <=, so this compares the quantity being sent. The add button's
        // 1, or a decrement from 2 to 1, fires the added-to-cart event, while an increment from 1
        // to 2 does not.
        if (currentQty ?: qty <= 1) {
            SegmentAnalytics.trackProductAddedToCart(
                context, productID.toString(),productName, productImgUrl, price, storeID
            )
        }

        CartService.addToCartServerless(
            context, PrefUtils.getSESSION(context), productID.toString(), reqObj,
            object : CartService.OnModifyCart {
                // On 2xx the dialog shows reqObj.quantity, the value that was sent, not a value
                // read back from the server. For example, an increment from 2 shows 3. The server
                // cart is reloaded afterwards.
                override fun onSuccess(response: BaseResponseServerless<ModifyCartResponse>, statusCode: Int) {
                    context.closeProgress()
                    when (statusCode) {
                        in 200 until 300 -> {
                            if (!isSubstituteOption) {
                              setQuantity(reqObj.quantity)
                            } else {
                                isSubstituteOption = false
                            }
                            getCartApi()
                        }
                        // Same sign-out sequence as in removeFromCartApi.
                        401 -> {
                            val message = response.message
                                ?: context.resources.getString(R.string.session_time_out)
                            Functions.showToast(
                                context,
                                message,
                                MDToast.TYPE_ERROR
                            )
                            PrefUtils.setSessionValid(context, false)
                            SharedPrefManager.setCartData(context, null)
                            PrefUtils.setADDRESS(context, "")
                            SignInActivity.launchActivity(
                                context,
                                "add_to_cart",
                                false
                            )
                            context.finish()
                        }
                        else -> {
                            if (!context.isFinishing) {
                                Functions.showToast(
                                    context,
                                    response.message
                                        ?: "Something went wrong, couldn't add the item to your cart",
                                    MDToast.TYPE_ERROR
                                )
                            }
                        }
                    }
                }

                // A failure leaves qty as it was, so the label still shows the last confirmed
                // quantity.
                override fun onError(t: Throwable) {
                    context.closeProgress()
                    Log.e("[ADD_TO_CART_+_CART]", t.message ?: "")
                    t.printStackTrace()
                }

            })
    }

    /**
     * Applies a confirmed quantity to the field and the buttons. A value of 1 shows the dustbin as
     * the decrement button, and 2 or more shows the minus icon, both with the +/- row. A value of
     * 0 or below clamps qty to 0, brings back the add button, dismisses the dialog and reports 0
     * to the host.
     */
    private fun setQuantity(qty: Int) {
        this.qty = qty
        if (qty == 1) {
                findViewById<TfTextView>(R.id.txtDecrement_Dialog).background = ContextCompat.getDrawable(context,R.drawable.ic_dustbin)
                findViewById<LinearLayout>(R.id.llIncDecCart).visibility = View.VISIBLE
                findViewById<TfTextView>(R.id.btnAddToCart_Product).visibility = View.GONE
        } else if (qty <= 0) {
            this.qty = 0
                findViewById<LinearLayout>(R.id.llIncDecCart).visibility = View.GONE
                findViewById<TfTextView>(R.id.btnAddToCart_Product).visibility = View.VISIBLE
            dismiss()
                // Removal reports 0 to the host here itself, so the back and close handlers are
                // not needed for it.
                onBackClick.onBackClick(0)
        } else {
                findViewById<TfTextView>(R.id.txtDecrement_Dialog).background = ContextCompat.getDrawable(context,R.drawable.ic_remove)
                findViewById<LinearLayout>(R.id.llIncDecCart).visibility = View.VISIBLE
                findViewById<TfTextView>(R.id.btnAddToCart_Product).visibility = View.GONE
        }

        findViewById<TfTextView>(R.id.txtQtyDialog).text = qty.toString()
    }

    /**
     * Reloads the server cart after a change and then tells the host through
     * realizeChangeListeners. It notifies for 2xx and for every other status except 401, which
     * signs the user out. Errors are ignored, so the host is not notified in that case.
     */
    private fun getCartApi() {
        CartService.getCartServerless(
            context, PrefUtils.getSESSION(context), object : CartService.OnGetCart {
                override fun onGetCart(it: BaseResponseServerless<GetCartApiResponse>, statusCode: Int) {
                    when (statusCode) {
                        in 200 until 300 -> {
                            context.realizeChangeListeners()
                        }
                        401 -> {
                            Functions.showToast(
                                context,
                                it.message ?: context.getString(R.string.session_time_out),
                                MDToast.TYPE_ERROR
                            )
                            PrefUtils.setSessionValid(context, false)
                            SharedPrefManager.setCartData(context, null)
                            PrefUtils.setADDRESS(context, "")
                            SignInActivity.launchActivity(
                                context,
                                "add_to_cart",
                                false
                            )
                            context.finish()
                        }
                        else -> {
                            context.realizeChangeListeners()
                        }
                    }
                }

                override fun onError() {}

            })
    }

    private fun getSimilarProd(similarProductReq: SimilarProductReq) {
        // When offline no request is sent. A progress indicator that a caller already showed is
        // closed and a toast is shown.
        if (Functions.isConnected(context)) {

            // Every response closes the progress first. The status is a string: "200" with a
            // non-empty list shows the candidates, "200" with no list changes nothing, "201" signs
            // the user out, any other value shows the no-results view, and a missing status opens
            // an alert.
            ProductService.getSimilarProduct(similarProductReq, object : ProductService.OnGetSimilarProductList {
                    override fun onGetSimilarProductList(it: BaseResponse<List<Product>>) {
                        context.closeProgress()
                        if (it.status != null) {
                            when (it.status) {
                                "200" -> {

                                    if (!it.details.isNullOrEmpty()) {
                                        // productList now refers to the response's list. A new
                                        // adapter is built so the RecyclerView shows it instead of
                                        // the list given to the earlier adapter.
                                        productList = it.details as MutableList<Product>
                                        findViewById<View>(R.id.emptyview_Substitute).visibility = View.GONE
                                        findViewById<RecyclerView>(R.id.rvSubstitute).visibility = View.VISIBLE
                                        findViewById<RecyclerView>(R.id.rvSubstitute).layoutManager = LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false)
                                        findViewById<RecyclerView>(R.id.rvSubstitute).adapter = SubstituteProductAdapter(
                                            context,
                                            productList,
                                            3,
                                            "",
                                            storeID,
                                            object : SubstituteProductAdapter.OnSubstituteCart {
                                                var lastSubProdID : Int = 0
                                                // Unlike the adapter built when the option is
                                                // chosen, picking a candidate here calls only
                                                // addToCartApi and does not fire the
                                                // substitute-option event.
                                                override fun onSubstituteCartProduct(productid: Int,pos: Int, productName:String)
                                                {
                                                    addToCartApi(productName)
                                                    if (pos > 0) {
                                                        if (productid != lastSubProdID) {
                                                            lastSubProdID = productid

                                                        }
                                                    }
                                                }
                                            })
                                    }
                                }
                                "201" -> {
                                    val msg = context.resources.getString(R.string.session_time_out)
                                    Functions.showToast(
                                        context,
                                        msg,
                                        MDToast.TYPE_ERROR
                                    )
                                    PrefUtils.setSessionValid(context, false)
                                    SharedPrefManager.setCartData(context, null)
                                    PrefUtils.setADDRESS(context, "")
                                    SignInActivity.launchActivity(
                                        context,
                                        "add_to_cart",
                                        false
                                    )
                                    context.finish()
                                }
                                else -> {
                                    findViewById<View>(R.id.emptyview_Substitute).visibility = View.VISIBLE
                                    findViewById<RecyclerView>(R.id.rvSubstitute).visibility = View.GONE
                                    findViewById<AppCompatImageView>(R.id.imgNoResults).setImageResource(R.drawable.search)
                                    findViewById<TfTextView>(R.id.txtNoResults).text = "Whoops, unfortunately we couldn't find what you were looking for"
                                }
                            }
                        } else {
                            if (!context.isFinishing) {
                                Functions.openAlertDialog(context)
                            }
                            Log.e("ECONNRESET", "ECONNRESET")
                        }
                    }

                    override fun onError() {
                        context.closeProgress()
                    }

                })

        } else {
            context.closeProgress()
            Functions.showToast(
                context,
                context.resources.getString(R.string.internet_connection),
                MDToast.TYPE_INFO
            )
        }
    }

    /**
     * ACTION_OUTSIDE arrives here because of FLAG_WATCH_OUTSIDE_TOUCH set in init. The handler
     * starts the scale-out and dismisses at once without reporting a quantity to the host. Other
     * touches return false and are handled as usual.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_OUTSIDE) {
            view.startAnimation(scalOut)
            dismiss()
            return true
        }
        return false
    }

    /**
     * Host callback fired when the dialog closes. It reports 0 after a removal or when the label
     * reads "0", and qty otherwise.
     */
    interface OnBackClick {
        fun onBackClick(qty: Int)
    }
}
