/*
 * Shows a centered, animated dialog where a shopper picks how one cart item should be substituted,
 * and saves that choice to the cart through CartService. On construction it inflates its layout,
 * shows itself, and pre-selects the option already stored for the item by reading the cached cart
 * from SharedPrefManager. Every option handler checks its radio button before saving, because
 * addToCartApi reads the checked radio to decide which option string to send. The "choose now"
 * option also loads similar products through getSimilarProducts, and tapping one of them saves the
 * choice while the dialog stays open. A successful save reloads the cart via getCartApi, which
 * notifies the activity's change listeners; a 401, or the similar-products status "201", ends the
 * session and opens sign-in.
 */
package za.co.garnero.onecart.custom

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.SubstituteProductAdapter
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SegmentAnalytics
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.reqPojo.AddToCartReqServerless
import za.co.garnero.onecart.model.reqPojo.SimilarProductReq
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.GetCartApiResponse
import za.co.garnero.onecart.model.responseModels.Product
import za.co.garnero.onecart.model.responseModels.ProductCartServerless
import za.co.garnero.onecart.model.responseModels.ResultsStore
import za.co.garnero.onecart.model.responseModels.carts.ModifyCartResponse
import za.co.garnero.onecart.model.serviceController.CartService
import za.co.garnero.onecart.model.serviceController.ProductService
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.SignInActivity

/**
 * The hosting BaseActivity supplies progress, resources and string lookups. products is a single
 * cart line despite its name: its productID, storeID, quantity, name, price and imageURL feed the
 * header and every request.
 */
class AddSubstituteFromCartDialog(
    val activity: BaseActivity,
    val products: ProductCartServerless,
    val store_name: String,
    val product_note: String
) : Dialog(activity) {

    /**
     * Both animations are loaded in init(). scalOut runs on the root view before the dialog closes
     * on cancel, back and outside touch.
     */
    var scalIn: Animation? = null
    var scalOut: Animation? = null

    /**
     * Items shown in the substitute strip. getSimilarProducts replaces this reference with each
     * non-empty response list and builds a fresh adapter over it.
     */
    var substituteList: MutableList<Product> = ArrayList()
    /**
     * Vendors from the cached cart, read once in init() to find the stored substitution for this
     * item.
     */
    var resultsStoreList: MutableList<ResultsStore> = ArrayList()
    /**
     * Cart lines of every cached vendor whose storeID matches the item's. It is searched by
     * productID during pre-selection.
     */
    var productCartList: MutableList<ProductCartServerless> = mutableListOf()
    /**
     * One request object is shared by every similar-products call. Each caller overwrites search,
     * pageNumber and perpage before sending, so nothing from an earlier search leaks into those
     * three fields.
     */
    var similarProductReq = SimilarProductReq()
    /**
     * Stays -1 unless pre-selection finds a stored "choose now" option; it then holds that cart
     * line's substituteProductID.
     */
    var substituteProduct = -1
    /**
     * Root view that the scale-out animation runs on. init() assigns the inflated layout to it
     * before any animation can start.
     */
    var view = View(activity)

    /**
     * Property initializers and init blocks run in declaration order, so the fields above already
     * hold their values when init() uses them. Moving this block above them would run setup
     * against uninitialised fields.
     */
    init {
        init()
    }

    /**
     * Builds the whole dialog in order: window setup, animations, showing it, header,
     * pre-selection from the cached cart, then listeners for search, cancel, close and the four
     * options. Each option can be chosen from both its row and its radio button.
     */
    private fun init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val inflater = LayoutInflater.from(activity)
        view = inflater.inflate(R.layout.dialog_add_substitute_from_cart, null)
        setContentView(view)

        val params: WindowManager.LayoutParams = WindowManager.LayoutParams()
        // A transparent window background lets the layout's own shape show. The current attributes
        // are copied before size and gravity change so the other window settings are kept.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        params.copyFrom(window!!.attributes)
        params.width = WindowManager.LayoutParams.WRAP_CONTENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        params.gravity = Gravity.CENTER
        window!!.attributes = params
        // FLAG_NOT_TOUCH_MODAL passes touches outside the dialog to the window behind.
        // FLAG_WATCH_OUTSIDE_TOUCH still delivers an ACTION_OUTSIDE event for them, and
        // onTouchEvent handles that event.
        window!!.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        )
        window!!.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        )
        window!!.setFlags(
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        )
        // Outside touches and the back key both count as cancel here; the listener below routes
        // cancel into the scale-out animation.
        setCanceledOnTouchOutside(true)
        setCancelable(true)

        scalIn = AnimationUtils.loadAnimation(activity, R.anim.scale_in_dialog)
        scalOut = AnimationUtils.loadAnimation(activity, R.anim.scale_out_dialog)

        // The dialog shows itself as soon as it is constructed, so callers only need to create it.
        show()
        // Cancel does not close straight away. It starts scalOut, and the animation listener
        // dismisses the dialog when the animation ends.
        setOnCancelListener {
            view.startAnimation(scalOut)
        }
        // Every run of scalOut ends in dismiss(). This is how the cancel listener and
        // onBackPressed actually close the dialog.
        scalOut!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                dismiss()
            }
        })

        // Tapping the outer container closes the dialog immediately, with no animation.
        findViewById<LinearLayout>(R.id.llAddSubstitute).setOnClickListener {
            dismiss()
        }

        // The header shows the cart line's image, name and price. The price is the "R" prefix
        // followed by the number from Functions.formatNumber.
        findViewById<SimpleDraweeView>(R.id.imgProductImage_Cart).setImageURI(products.imageURL)
        findViewById<TfTextView>(R.id.txtProductName_Substitute).text = products.name
        findViewById<TfTextView>(R.id.txtProductPrice_Substitute).text = "R" + Functions.formatNumber(products.price)

        // With no cached cart, nothing is pre-selected and every radio starts unchecked.
        if(SharedPrefManager.getCartData(activity) != null) {
            resultsStoreList = SharedPrefManager.getCartData(activity)?.vendors?.toMutableList() ?: mutableListOf()
            // Lines are collected from every vendor entry with the same storeID, so duplicate
            // vendor entries contribute all of their lines.
            for (j in 0 until resultsStoreList.size) {
                if (resultsStoreList[j].storeID == products.storeID) {
                    productCartList.addAll(resultsStoreList[j].products)
                }
            }

            // Each line whose productID matches is applied in turn; with duplicates, the last
            // matching line decides the pre-selection. Stored options are compared against the
            // current string resources, so a stored text that matches none of the four leaves
            // every radio unchecked.
            for (i in 0 until productCartList.size) {
                if (productCartList[i].productID == products.productID) {
                    if (productCartList[i].substitutionOption != null && productCartList[i].substitutionOption != "") {
                        // Option 1 only checks its radio and highlights its text; nothing is
                        // loaded or sent.
                        if (productCartList[i].substitutionOption == activity.resources!!.getString(R.string.let_the_shopper_choose)) {
                            findViewById<RadioButton>(R.id.rbtnSubstituteOption1).isChecked = true
                            findViewById<RadioButton>(R.id.rbtnSubstituteOption2).isChecked = false
                            findViewById<RadioButton>(R.id.rbtnSubstituteOption3).isChecked = false
                            findViewById<RadioButton>(R.id.rbtnSubstituteOption4).isChecked = false
                            findViewById<TfTextView>(R.id.txtSubstituteOption1).setTextColor(
                                activity.resources!!.getColor(
                                    R.color.green
                                )
                            )
                        } else if (productCartList[i].substitutionOption == activity.resources!!.getString(R.string.i_ll_choose_a_substitute_now)) {
                            // Option 2 mirrors the "choose now" row handler. It shows the strip
                            // and search box and starts loading similar products, but sends no
                            // cart update until a substitute is tapped.
                            findViewById<RadioButton>(R.id.rbtnSubstituteOption2).isChecked = true
                            findViewById<RadioButton>(R.id.rbtnSubstituteOption1).isChecked = false
                            findViewById<RadioButton>(R.id.rbtnSubstituteOption3).isChecked = false
                            findViewById<RadioButton>(R.id.rbtnSubstituteOption4).isChecked = false
                            findViewById<RecyclerView>(R.id.rvSubstitute_Cart).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.llSearch_substitute).visibility =
                                View.VISIBLE

                            // Expects the cart line to carry a substituteProductID whenever this
                            // option is stored.
                            substituteProduct = productCartList[i].substituteProductID!!

                            // Progress is shown only while the activity is alive;
                            // getSimilarProducts closes it on success, on error and when offline.
                            if (!activity.isFinishing)
                                activity.showProgress()

                            // Requests an unfiltered first page of 25 items for this item's store
                            // and product.
                            similarProductReq.search = ""
                            similarProductReq.pageNumber = 1
                            similarProductReq.perpage = 25
                            similarProductReq.storeID = products.storeID
                            similarProductReq.productID = products.productID.toString()

                            getSimilarProducts(similarProductReq)

                            findViewById<TfTextView>(R.id.txtSubstituteOption2).setTextColor(
                                activity.resources!!.getColor(
                                    R.color.green
                                )
                            )
                            // An adapter over the current substituteList is set here. When
                            // getSimilarProducts handles a non-empty response, it puts its own
                            // adapter in place of this one.
                            findViewById<RecyclerView>(R.id.rvSubstitute_Cart).layoutManager =
                                LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
                            findViewById<RecyclerView>(R.id.rvSubstitute_Cart).adapter =
                                SubstituteProductAdapter(
                                    activity,
                                    substituteList,
                                    3,
                                    "",
                                    products.storeID,
                                    object : SubstituteProductAdapter.OnSubstituteCart {
                                        var lastSubProdID = 0
                                        override fun onSubstituteCartProduct(
                                            productID: Int,
                                            pos: Int,
                                            productName: String
                                        ) {
                                            // The cart call always sends the original item's
                                            // productID. The tapped substitute reaches it as the
                                            // stored substitute ID.
                                            addToCartApi(products.productID, productName)
                                            if (pos > 0 && productID != lastSubProdID) {
                                                lastSubProdID = productID
                                            }
                                        }
                                    })
                        } else if (productCartList[i].substitutionOption == activity.resources!!.getString(R.string.choose_substitute_for_me)) {
                            // Option 3 only checks its radio and highlights its text; nothing is
                            // loaded or sent.
                            findViewById<RadioButton>(R.id.rbtnSubstituteOption3).isChecked = true
                            findViewById<RadioButton>(R.id.rbtnSubstituteOption1).isChecked = false
                            findViewById<RadioButton>(R.id.rbtnSubstituteOption2).isChecked = false
                            findViewById<RadioButton>(R.id.rbtnSubstituteOption4).isChecked = false
                            findViewById<TfTextView>(R.id.txtSubstituteOption3).setTextColor(
                                activity.resources!!.getColor(
                                    R.color.green
                                )
                            )
                        } else if (productCartList[i].substitutionOption == activity.resources!!.getString(R.string.i_don_t_want_a_substitute)) {
                            // Option 4 only checks its radio and highlights its text; nothing is
                            // loaded or sent.
                            findViewById<RadioButton>(R.id.rbtnSubstituteOption4).isChecked = true
                            findViewById<RadioButton>(R.id.rbtnSubstituteOption1).isChecked = false
                            findViewById<RadioButton>(R.id.rbtnSubstituteOption2).isChecked = false
                            findViewById<RadioButton>(R.id.rbtnSubstituteOption3).isChecked = false
                            findViewById<TfTextView>(R.id.txtSubstituteOption4).setTextColor(
                                activity.resources!!.getColor(
                                    R.color.green
                                )
                            )
                        }
                    }
                }
            }
        }

        // Cancelling a search hides the no-results view, clears the text and reloads the
        // unfiltered list for the same product. No progress indicator is shown on this path.
        findViewById<TfTextView>(R.id.txtCancel_Substitute_Cart).setOnClickListener {
            findViewById<View>(R.id.emptyview_Substitutecart).visibility =
                View.GONE
            findViewById<TfEditText>(R.id.edtSubstitute_Cart).setText("")

            similarProductReq.search = ""
            similarProductReq.pageNumber = 1
            similarProductReq.perpage = 25
            similarProductReq.productID = products.productID.toString()

            getSimilarProducts(similarProductReq)
        }


        // Any editor action hides the keypad, but only the search action runs a search.
        findViewById<TfEditText>(R.id.edtSubstitute_Cart).setOnEditorActionListener { v, actionId, event ->
            Functions.hideKeyPad(activity, v)
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                findViewById<View>(R.id.emptyview_Substitutecart).visibility =
                    View.GONE
                // A query needs at least two characters after trimming. For example, "a" or " a "
                // trims to length 1 and only shows the char_validation toast, while "ab" searches
                // from page 1.
                if (findViewById<TfEditText>(R.id.edtSubstitute_Cart).text.toString()
                        .trim().length > 1) {
                    similarProductReq.search =
                        findViewById<TfEditText>(R.id.edtSubstitute_Cart).text.toString().trim()
                    similarProductReq.pageNumber = 1
                    similarProductReq.perpage = 25
                    similarProductReq.productID = products.productID.toString()

                    getSimilarProducts(similarProductReq)
                } else {
                    findViewById<View>(R.id.emptyview_Substitutecart).visibility =
                        View.GONE
                    Functions.showToast(
                        activity,
                        activity.resources.getString(R.string.char_validation),
                        MDToast.TYPE_INFO
                    )
                }
            }
            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs.
            false
        }

        // Close dismisses at once, without the scale-out animation.
        findViewById<TfTextView>(R.id.txtClose_Cart).setOnClickListener {
            dismiss()
        }

        // Row tap for option 1. The radio state is set before addToCartApi because that method
        // reads the checked radio to pick the option text it sends. The dialog closes without
        // waiting for the request, whose callbacks use only the activity.
        findViewById<LinearLayout>(R.id.llSubstituteOption1).setOnClickListener {
            findViewById<TfTextView>(R.id.txtSubstituteOption1).setTextColor(activity.resources!!.getColor(R.color.green))
            findViewById<TfTextView>(R.id.txtSubstituteOption2).setTextColor(activity.resources!!.getColor(R.color.brownishGrey))
            findViewById<TfTextView>(R.id.txtSubstituteOption3).setTextColor(activity.resources!!.getColor(R.color.brownishGrey))
            findViewById<TfTextView>(R.id.txtSubstituteOption4).setTextColor(activity.resources!!.getColor(R.color.brownishGrey))
            findViewById<RadioButton>(R.id.rbtnSubstituteOption1).isChecked = true
            findViewById<RadioButton>(R.id.rbtnSubstituteOption2).isChecked = false
            findViewById<RadioButton>(R.id.rbtnSubstituteOption3).isChecked = false
            findViewById<RadioButton>(R.id.rbtnSubstituteOption4).isChecked = false
            // Hides any strip and search box left open by option 2.
            findViewById<RecyclerView>(R.id.rvSubstitute_Cart).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llSearch_substitute).visibility = View.GONE
            addToCartApi(products.productID, products.name)
            SegmentAnalytics.trackSubstituteOption(
                activity,
                "Let the shopper choose"
            )
            dismiss()

        }

        // Row tap for option 2. It keeps the dialog open and loads similar products; the cart is
        // only updated when the shopper taps a substitute in the strip.
        findViewById<LinearLayout>(R.id.llSubstituteOption2).setOnClickListener {
            findViewById<TfTextView>(R.id.txtSubstituteOption2).setTextColor(activity.resources!!.getColor(R.color.green))
            findViewById<TfTextView>(R.id.txtSubstituteOption1).setTextColor(activity.resources!!.getColor(R.color.brownishGrey))
            findViewById<TfTextView>(R.id.txtSubstituteOption3).setTextColor(activity.resources!!.getColor(R.color.brownishGrey))
            findViewById<TfTextView>(R.id.txtSubstituteOption4).setTextColor(activity.resources!!.getColor(R.color.brownishGrey))
            findViewById<RadioButton>(R.id.rbtnSubstituteOption1).isChecked = false
            findViewById<RadioButton>(R.id.rbtnSubstituteOption2).isChecked = true
            findViewById<RadioButton>(R.id.rbtnSubstituteOption3).isChecked = false
            findViewById<RadioButton>(R.id.rbtnSubstituteOption4).isChecked = false
            findViewById<RecyclerView>(R.id.rvSubstitute_Cart).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llSearch_substitute).visibility = View.VISIBLE

            if (!activity.isFinishing)
                activity.showProgress()

            similarProductReq.search = ""
            similarProductReq.pageNumber = 1
            similarProductReq.perpage = 25
            // Only the option 2 handlers and the pre-selection set storeID on the shared request. Later
            // requests from the other paths reuse whatever storeID the object already holds.
            similarProductReq.storeID = products.storeID
            similarProductReq.productID = products.productID.toString()

            // The adapter set next covers the strip until a non-empty response replaces it inside
            // getSimilarProducts.
            getSimilarProducts(similarProductReq)
            findViewById<RecyclerView>(R.id.rvSubstitute_Cart).layoutManager =
                LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            findViewById<RecyclerView>(R.id.rvSubstitute_Cart).adapter =
                SubstituteProductAdapter(
                    activity,
                    substituteList,
                    3,
                    "",
                    products.storeID,
                    object : SubstituteProductAdapter.OnSubstituteCart {
                        var lastSubProdID = 0
                        override fun onSubstituteCartProduct(
                            productID: Int,
                            pos: Int,
                            productName: String
                        ) {
                            // Option 2 is checked at this point, so the save sends the "choose
                            // now" option with the tapped substitute. The dialog stays open, so
                            // another tap sends a new update.
                            addToCartApi(products.productID, productName)
                            SegmentAnalytics.trackSubstituteOption(
                                activity,
                                "I'll choose a substitute"
                            )
                            if (pos > 0 && productID != lastSubProdID) {
                                lastSubProdID = productID
                            }
                        }
                    })
        }

        // Row tap for option 3. It follows the same order as option 1: check the radio, hide the
        // list, save, track, close.
        findViewById<LinearLayout>(R.id.llSubstituteOption3).setOnClickListener {
            findViewById<TfTextView>(R.id.txtSubstituteOption3).setTextColor(activity.resources!!.getColor(R.color.green))
            findViewById<TfTextView>(R.id.txtSubstituteOption1).setTextColor(activity.resources!!.getColor(R.color.brownishGrey))
            findViewById<TfTextView>(R.id.txtSubstituteOption2).setTextColor(activity.resources!!.getColor(R.color.brownishGrey))
            findViewById<TfTextView>(R.id.txtSubstituteOption4).setTextColor(activity.resources!!.getColor(R.color.brownishGrey))
            findViewById<RadioButton>(R.id.rbtnSubstituteOption1).isChecked = false
            findViewById<RadioButton>(R.id.rbtnSubstituteOption2).isChecked = false
            findViewById<RadioButton>(R.id.rbtnSubstituteOption3).isChecked = true
            findViewById<RadioButton>(R.id.rbtnSubstituteOption4).isChecked = false
            findViewById<RecyclerView>(R.id.rvSubstitute_Cart).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llSearch_substitute).visibility = View.GONE
            addToCartApi(products.productID, products.name)
            SegmentAnalytics.trackSubstituteOption(
                activity,
                "Recommend a substitute to me"
            )
            dismiss()
        }

        // Row tap for option 4. It follows the same order as option 1, so the save sends the "no
        // substitute" option text.
        findViewById<LinearLayout>(R.id.llSubstituteOption4).setOnClickListener {
            findViewById<TfTextView>(R.id.txtSubstituteOption4).setTextColor(activity.resources!!.getColor(R.color.green))
            findViewById<TfTextView>(R.id.txtSubstituteOption1).setTextColor(activity.resources!!.getColor(R.color.brownishGrey))
            findViewById<TfTextView>(R.id.txtSubstituteOption2).setTextColor(activity.resources!!.getColor(R.color.brownishGrey))
            findViewById<TfTextView>(R.id.txtSubstituteOption3).setTextColor(activity.resources!!.getColor(R.color.brownishGrey))
            findViewById<RadioButton>(R.id.rbtnSubstituteOption1).isChecked = false
            findViewById<RadioButton>(R.id.rbtnSubstituteOption2).isChecked = false
            findViewById<RadioButton>(R.id.rbtnSubstituteOption3).isChecked = false
            findViewById<RadioButton>(R.id.rbtnSubstituteOption4).isChecked = true
            findViewById<RecyclerView>(R.id.rvSubstitute_Cart).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llSearch_substitute).visibility = View.GONE
            addToCartApi(products.productID, products.name)
            SegmentAnalytics.trackSubstituteOption(
                activity,
                "I don't want a substitute"
            )
            dismiss()
        }

        // Radio taps repeat the row handlers, so tapping either the row or the radio gives the
        // same saved option.
        findViewById<RadioButton>(R.id.rbtnSubstituteOption1).setOnClickListener {
            findViewById<TfTextView>(R.id.txtSubstituteOption1).setTextColor(activity.resources!!.getColor(R.color.green))
            findViewById<TfTextView>(R.id.txtSubstituteOption2).setTextColor(activity.resources!!.getColor(R.color.brownishGrey))
            findViewById<TfTextView>(R.id.txtSubstituteOption3).setTextColor(activity.resources!!.getColor(R.color.brownishGrey))
            findViewById<TfTextView>(R.id.txtSubstituteOption4).setTextColor(activity.resources!!.getColor(R.color.brownishGrey))
            findViewById<RadioButton>(R.id.rbtnSubstituteOption1).isChecked = true
            findViewById<RadioButton>(R.id.rbtnSubstituteOption2).isChecked = false
            findViewById<RadioButton>(R.id.rbtnSubstituteOption3).isChecked = false
            findViewById<RadioButton>(R.id.rbtnSubstituteOption4).isChecked = false
            findViewById<RecyclerView>(R.id.rvSubstitute_Cart).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llSearch_substitute).visibility = View.GONE
            addToCartApi(products.productID, products.name)
            SegmentAnalytics.trackSubstituteOption(
                activity,
                "Let the shopper choose"
            )
            dismiss()
        }

        // Radio tap for option 2, matching the row handler: it loads similar products and defers
        // the save until a substitute is tapped.
        findViewById<RadioButton>(R.id.rbtnSubstituteOption2).setOnClickListener {
            findViewById<TfTextView>(R.id.txtSubstituteOption2).setTextColor(activity.resources!!.getColor(R.color.green))
            findViewById<TfTextView>(R.id.txtSubstituteOption1).setTextColor(activity.resources!!.getColor(R.color.brownishGrey))
            findViewById<TfTextView>(R.id.txtSubstituteOption3).setTextColor(activity.resources!!.getColor(R.color.brownishGrey))
            findViewById<TfTextView>(R.id.txtSubstituteOption4).setTextColor(activity.resources!!.getColor(R.color.brownishGrey))
            findViewById<RadioButton>(R.id.rbtnSubstituteOption1).isChecked = false
            findViewById<RadioButton>(R.id.rbtnSubstituteOption2).isChecked = true
            findViewById<RadioButton>(R.id.rbtnSubstituteOption3).isChecked = false
            findViewById<RadioButton>(R.id.rbtnSubstituteOption4).isChecked = false
            findViewById<RecyclerView>(R.id.rvSubstitute_Cart).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llSearch_substitute).visibility = View.VISIBLE

            if (!activity.isFinishing)
                activity.showProgress()

            similarProductReq.search = ""
            similarProductReq.pageNumber = 1
            similarProductReq.perpage = 25
            similarProductReq.storeID = products.storeID
            similarProductReq.productID = products.productID.toString()

            getSimilarProducts(similarProductReq)
            findViewById<RecyclerView>(R.id.rvSubstitute_Cart).layoutManager =
                LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            findViewById<RecyclerView>(R.id.rvSubstitute_Cart).adapter =
                SubstituteProductAdapter(
                    activity,
                    substituteList,
                    3,
                    "",
                    products.storeID,
                    object : SubstituteProductAdapter.OnSubstituteCart {
                        var lastSubProdID = 0
                        override fun onSubstituteCartProduct(
                            productID: Int,
                            pos: Int,
                            productName: String
                        ) {
                            addToCartApi(products.productID, productName)
                            SegmentAnalytics.trackSubstituteOption(
                                activity,
                                "I'll choose a substitute"
                            )
                            if (pos > 0 && productID != lastSubProdID) {
                                lastSubProdID = productID
                            }
                        }
                    })
        }

        // Unlike the option 3 row, this radio tap saves and closes without sending an analytics
        // event.
        findViewById<RadioButton>(R.id.rbtnSubstituteOption3).setOnClickListener {
            findViewById<TfTextView>(R.id.txtSubstituteOption3).setTextColor(activity.resources!!.getColor(R.color.green))
            findViewById<TfTextView>(R.id.txtSubstituteOption1).setTextColor(activity.resources!!.getColor(R.color.brownishGrey))
            findViewById<TfTextView>(R.id.txtSubstituteOption2).setTextColor(activity.resources!!.getColor(R.color.brownishGrey))
            findViewById<TfTextView>(R.id.txtSubstituteOption4).setTextColor(activity.resources!!.getColor(R.color.brownishGrey))
            findViewById<RadioButton>(R.id.rbtnSubstituteOption1).isChecked = false
            findViewById<RadioButton>(R.id.rbtnSubstituteOption2).isChecked = false
            findViewById<RadioButton>(R.id.rbtnSubstituteOption3).isChecked = true
            findViewById<RadioButton>(R.id.rbtnSubstituteOption4).isChecked = false
            findViewById<RecyclerView>(R.id.rvSubstitute_Cart).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llSearch_substitute).visibility = View.GONE
            addToCartApi(products.productID, products.name)
            dismiss()
        }

        // Unlike the option 4 row, this radio tap saves and closes without sending an analytics
        // event.
        findViewById<RadioButton>(R.id.rbtnSubstituteOption4).setOnClickListener {
            findViewById<TfTextView>(R.id.txtSubstituteOption4).setTextColor(activity.resources!!.getColor(R.color.green))
            findViewById<TfTextView>(R.id.txtSubstituteOption1).setTextColor(activity.resources!!.getColor(R.color.brownishGrey))
            findViewById<TfTextView>(R.id.txtSubstituteOption2).setTextColor(activity.resources!!.getColor(R.color.brownishGrey))
            findViewById<TfTextView>(R.id.txtSubstituteOption3).setTextColor(activity.resources!!.getColor(R.color.brownishGrey))
            findViewById<RadioButton>(R.id.rbtnSubstituteOption1).isChecked = false
            findViewById<RadioButton>(R.id.rbtnSubstituteOption2).isChecked = false
            findViewById<RadioButton>(R.id.rbtnSubstituteOption3).isChecked = false
            findViewById<RadioButton>(R.id.rbtnSubstituteOption4).isChecked = true
            findViewById<RecyclerView>(R.id.rvSubstitute_Cart).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llSearch_substitute).visibility = View.GONE
            addToCartApi(products.productID, products.name)
            dismiss()
        }

    }

    /**
     * Loads similar products into the substitute list. When offline it closes the progress
     * indicator, shows a toast and sends no request.
     */
    private fun getSimilarProducts(similarProductReq: SimilarProductReq) {
        if (Functions.isConnected(activity)) {
            ProductService.getSimilarProduct(
                similarProductReq,
                object : ProductService.OnGetSimilarProductList {
                    override fun onGetSimilarProductList(it: BaseResponse<List<Product>>) {
                        // Progress closes first, so every response, including an error status,
                        // hides it.
                        activity.closeProgress()
                        if (it.status != null) {
                            // Status is compared as a string. "200" fills the list, "201" is
                            // handled as an expired session, and any other value may show the
                            // no-results view.
                            if (it.status == "200") {
                                // An empty or null details list on "200" changes nothing, so any
                                // earlier results stay on screen.
                                if (it.details.isNullOrEmpty().not()) {
                                    if (it.details.isNullOrEmpty().not() && it.details!!.isEmpty().not()) {
                                        findViewById<RecyclerView>(R.id.rvSubstitute_Cart).visibility =
                                            View.VISIBLE
                                        findViewById<LinearLayout>(R.id.llSearch_substitute).visibility =
                                            View.VISIBLE
                                        // The response list becomes the shared substituteList. The
                                        // new adapter's tap handler saves the choice without the
                                        // analytics event that the option 2 handlers send.
                                        substituteList = it.details as MutableList<Product>
                                        findViewById<RecyclerView>(R.id.rvSubstitute_Cart).adapter =
                                            SubstituteProductAdapter(
                                                activity,
                                                substituteList,
                                                3,
                                                "",
                                                products.storeID,
                                                object : SubstituteProductAdapter.OnSubstituteCart {
                                                    override fun onSubstituteCartProduct(
                                                        productID: Int,
                                                        pos: Int,
                                                        productName: String
                                                    ) {
                                                        addToCartApi(products.productID, productName)
                                                    }

                                                })
                                    } else {
                                        findViewById<RecyclerView>(R.id.rvSubstitute_Cart).visibility =
                                            View.GONE
                                        findViewById<LinearLayout>(R.id.llSearch_substitute).visibility =
                                            View.GONE
                                    }
                                }
                            } else if (it.status == "201") {
                                // "201" is treated as a timed-out session. The code marks the
                                // session invalid, clears the cached cart and address, opens
                                // sign-in tagged "add_substitute" and finishes the activity;
                                // addToCartApi and getCartApi take the same steps on 401.
                                val resources = activity.resources
                        val msg: String = resources.getString(R.string.session_time_out)
                        Functions.showToast(activity, msg, MDToast.TYPE_ERROR)
                        PrefUtils.setSessionValid(activity, false)
                        SharedPrefManager.setCartData(activity, null)
                        PrefUtils.setADDRESS(activity, "")
                        SignInActivity.launchActivity(activity, "add_substitute", false)
                        activity.finish()
                            } else {
                                // Other statuses show the no-results view only for a text search;
                                // with an empty search the screen stays as it was.
                                if(similarProductReq.search != "") {
                                    findViewById<View>(R.id.emptyview_Substitutecart).visibility =
                                        View.VISIBLE
                                    findViewById<AppCompatImageView>(R.id.imgNoResults).setImageResource(R.drawable.search)
                                    findViewById<RecyclerView>(R.id.rvSubstitute_Cart).visibility =
                                        View.GONE
                                    findViewById<TfTextView>(R.id.txtNoResults).text =
                                        "Whoops, unfortunately we couldn't find what you were looking for"
                                }
                            }
                        } else {
                            // A response with no status shows the alert dialog while the activity
                            // is alive, and logs a connection-reset tag.
                            if (!activity.isFinishing)
                                Functions.openAlertDialog(activity)

                            Log.e("ECONNRESET", "ECONNRESET") //Error .. Connection reset by peer
                        }
                    }

                    // On failure the strip and search box are hidden, leaving only the four
                    // options.
                    override fun onError() {
                        activity.closeProgress()
                        findViewById<RecyclerView>(R.id.rvSubstitute_Cart).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.llSearch_substitute).visibility = View.GONE
                    }
                })
        } else {
            // Progress is closed here as well because several callers show it before calling.
            activity.closeProgress()
            Functions.showToast(
                activity,
                activity.resources.getString(R.string.internet_connection),
                MDToast.TYPE_INFO
            )
        }
    }

    /**
     * Sets the substitution choice of productID in this item's store, keeping the line's quantity:
     * the option whose radio button is checked and, for "choose a substitute now", the substitute
     * picked (none once it is taken away, and then no option). On a 2xx status the cart is
     * reloaded so listeners see the change.
     */
    fun addToCartApi(productID: Int, productName: String) {
        if (!activity.isFinishing)
            activity.showProgress()

        // The line's current quantity and store are sent unchanged, so only the substitution
        // changes.
        val addToCartReq = AddToCartReqServerless()
        addToCartReq.quantity = products.quantity
        addToCartReq.storeID = products.storeID
        // The index of the first checked radio picks the matching option string. For example, with
        // rbtnSubstituteOption3 checked, indexOfFirst returns 2 and choose_substitute_for_me is
        // sent. Every caller checks a radio before calling, and this lookup relies on that.
        val checked = listOf(R.id.rbtnSubstituteOption1, R.id.rbtnSubstituteOption2, R.id.rbtnSubstituteOption3, R.id.rbtnSubstituteOption4).indexOfFirst { findViewById<RadioButton>(it).isChecked }
        addToCartReq.setSubstitution(activity, activity.resources.getString(listOf(R.string.let_the_shopper_choose, R.string.i_ll_choose_a_substitute_now, R.string.choose_substitute_for_me, R.string.i_don_t_want_a_substitute)[checked]))

        // The stored session goes with the request; an expired session comes back as status 401.
        val session = PrefUtils.getSESSION(activity)

        CartService.addToCartServerless(
            activity,
            session,
            productID.toString(),
            addToCartReq,
            object : CartService.OnModifyCart {
                override fun onSuccess(
                    response: BaseResponseServerless<ModifyCartResponse>,
                    status: Int
                ) {
                    activity.closeProgress()
                    // Any 2xx status, such as 200 or 204, reloads the cart. Change listeners run
                    // only after that reload returns.
                    if(status in (200..299)) {
                        getCartApi()
                    } else if(status == 401) {
                        Functions.showToast(activity,response.message ?: activity.resources.getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                        PrefUtils.setSessionValid(activity, false)
                        SharedPrefManager.setCartData(activity, null)
                        PrefUtils.setADDRESS(activity, "")
                        SignInActivity.launchActivity(activity, "add_substitute", false)
                        activity.finish()
                    } else {
                        // Other statuses show a toast only while the activity is alive; progress
                        // was already closed above.
                        if (!activity.isFinishing) {
                            Functions.showToast(
                                activity,
                                response.message ?: "Something went wrong, couldn't add the item to your cart",
                                MDToast.TYPE_ERROR
                            )
                        }
                    }
                }

                // A transport failure closes progress and only logs. No toast is shown and the
                // cart is not reloaded.
                override fun onError(t: Throwable) {
                    activity.closeProgress()
                    Log.e("[ADD_SUB_+_CART]",t.message ?: "")
                    t.printStackTrace()
                }
            })
    }

    /**
     * Fetches the cart after a successful save. Both success and non-401 statuses notify the
     * activity's change listeners, a 401 ends the session as addToCartApi does, and a failure does
     * nothing.
     */
    private fun getCartApi() {
        val session = PrefUtils.getSESSION(activity)
        CartService.getCartServerless(activity, session, object : CartService.OnGetCart {
            override fun onGetCart(it: BaseResponseServerless<GetCartApiResponse>, status: Int) {
                if(status in (200..299)) {
                    activity.realizeChangeListeners()
                } else if(status == 401) {
                    Functions.showToast(activity, it.message ?: activity.resources.getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                    PrefUtils.setSessionValid(activity, false)
                    SharedPrefManager.setCartData(activity, null)
                    PrefUtils.setADDRESS(activity, "")
                    SignInActivity.launchActivity(activity, "add_substitute", false)
                    activity.finish()
                } else {
                    activity.realizeChangeListeners()
                }
            }
            // A failure neither notifies listeners nor shows anything to the shopper.
            override fun onError() {}
        })
    }

    /**
     * ACTION_OUTSIDE arrives because of FLAG_WATCH_OUTSIDE_TOUCH set in init(). This handler
     * starts scalOut but dismisses at once instead of waiting for the animation to end. Other
     * touches return false, so they are not consumed.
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
     * Back does not call super; it only starts scalOut, and dismissal happens in the animation's
     * end callback.
     */
    override fun onBackPressed() {
        view.startAnimation(scalOut)
    }
}
