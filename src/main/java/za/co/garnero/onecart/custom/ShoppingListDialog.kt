/*
 * Lets the user pick one of their server-side wish lists for a product, and reports the result
 * back through OnAddWishItemClick. Construction sets up the window like a centred, transparent,
 * outside-touch-aware popup and shows it. It installs an adapter over an empty list, wires the
 * close and create buttons, then calls loadWishList. Each way of closing reads the callback, nulls
 * it, then invokes it. As a result the caller hears at most one outcome even when several close
 * paths run one after another. Creating a new list opens AddWishListDialog and reloads the lists
 * when it saves.
 */
package za.co.garnero.onecart.custom

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.ShoppingListDialogAdapter
import za.co.garnero.onecart.helper.Functions.isConnected
import za.co.garnero.onecart.helper.Functions.openAlertDialog
import za.co.garnero.onecart.helper.Functions.showToast
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.PrefUtils.getSESSION
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.GetWishListCategoryResponse
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.SignInActivity

class ShoppingListDialog(
    val activity: BaseActivity,
    val productId: String,
    val storeID: Int,
    var onAddWishItemClick: OnAddWishItemClick?
) :
    Dialog(activity) {

    /**
     * onaddwishItemClick receives the position the adapter reports when a list is chosen. onError
     * is used for every close that has no choice, and for adapter errors.
     */
    interface OnAddWishItemClick {
        fun onaddwishItemClick(pos: Int)
        fun onError()
    }

    var scalIn: Animation? = null
    var scalOut: Animation? = null
    var view: View = View(activity)
    /**
     * Starts empty and is replaced, not changed in place, on each successful load. Each
     * replacement is paired with a new adapter built over the new list.
     */
    var wishList: MutableList<GetWishListCategoryResponse> = ArrayList()

    init {
        init()
    }

    private fun init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val inflater = LayoutInflater.from(activity)
        view = inflater.inflate(R.layout.dialog_shopping_list, null)
        setContentView(view)

        setCanceledOnTouchOutside(true)
        setCancelable(true)

        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(window!!.attributes)
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.attributes = lp
        window!!.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        )
        window!!.setFlags(
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        )

        scalIn = AnimationUtils.loadAnimation(activity, R.anim.scale_in_dialog)
        scalOut =
            AnimationUtils.loadAnimation(activity, R.anim.scale_out_dialog)

        show()


        // A cancel only starts the animation; reporting onError and dismissing wait for the
        // animation to end.
        setOnCancelListener {
            view.startAnimation(scalOut)
        }
        scalOut!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            // Nulling before calling keeps the callback to one outcome. For example, back calls
            // onError and nulls the callback, and its cancel runs this listener later, which then
            // finds null and only dismisses.
            override fun onAnimationEnd(animation: Animation) {
                val tempOnAddWishItemClick = onAddWishItemClick
                onAddWishItemClick = null
                tempOnAddWishItemClick?.onError()
                dismiss()
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })

        // This first adapter holds the empty list and no-op callbacks, so the list is blank and
        // choices do nothing until loadWishList succeeds.
        findViewById<RecyclerView>(R.id.rvSLDialog).layoutManager = LinearLayoutManager(activity)
        findViewById<RecyclerView>(R.id.rvSLDialog).adapter =
            ShoppingListDialogAdapter(activity, wishList, productId, storeID,
                object : ShoppingListDialogAdapter.onClickaddWishList {
                    override fun onclickaddWishList(item: Int) {

                    }

                    override fun onError() {

                    }
                })

        findViewById<TfTextView>(R.id.txtSLDialogClose).setOnClickListener {
            val tempOnAddWishItemClick = onAddWishItemClick
            onAddWishItemClick = null
            tempOnAddWishItemClick?.onError()
            dismiss()
        }

        // On save the lists are fetched again so the newly created list appears.
        findViewById<TfTextView>(R.id.txtCreateList).setOnClickListener {
            AddWishListDialog(activity, object : AddWishListDialog.OnItemClickSave {
                override fun onItemClicksave() {
                    loadWishList()
                }
            })
        }

        // Runs last, after all views and listeners are set up.
        loadWishList()
    }

    /**
     * API for getWishList
     */
    internal fun loadWishList() {

        // Offline, only a toast is shown; no request is made and the current list stays.
        if (!isConnected(activity)) {
            showToast(
                activity,
                activity.getString(R.string.internet_connection), MDToast.TYPE_INFO
            )
        } else {
            // Progress is shown only while the activity is not finishing. Both callbacks close it
            // before doing anything else.
            if (!activity.isFinishing) activity.showProgress()
            RetroFitService.service
                .getWishlistCategoryList(getSESSION(activity))
                .enqueue(object : Callback<BaseResponse<List<GetWishListCategoryResponse>>> {
                    // On a network failure, progress is hidden and a generic error toast is shown;
                    // the list is left unchanged.
                    override fun onFailure(call: Call<BaseResponse<List<GetWishListCategoryResponse>>>, t: Throwable) {
                        run {
                            activity.closeProgress()
                            t.printStackTrace()
                            Log.e("GetWishList", "" + Unit)
                            showToast(
                                activity,
                                activity.getString(R.string.something_went_wrong), MDToast.TYPE_ERROR
                            )
                        }
                    }

                    override fun onResponse(
                        call: Call<BaseResponse<List<GetWishListCategoryResponse>>>,
                        response: Response<BaseResponse<List<GetWishListCategoryResponse>>>
                    ) {
                        activity.closeProgress()
                        if (response.body() != null) {
                            if (response.body()?.status != null) {

                                // Status "200" with non-empty details replaces the list and its
                                // adapter. Null or empty details leave the previous list on screen
                                // with no message.
                                if (response.body()?.status == "200") {

                                    if (response.body()?.details != null) {
                                        if (response.body()!!.details!!.isNotEmpty()) {
                                            wishList =
                                                response.body()!!.details as MutableList<GetWishListCategoryResponse>
                                            findViewById<RecyclerView>(R.id.rvSLDialog).adapter =
                                                ShoppingListDialogAdapter(
                                                    activity,
                                                    wishList,
                                                    productId,
                                                    storeID,
                                                    object :
                                                        ShoppingListDialogAdapter.onClickaddWishList {
                                                        // A chosen list reports its position to the caller
                                                        // and dismisses directly, without the scale-out
                                                        // animation.
                                                        override fun onclickaddWishList(pos: Int) {
                                                            val tempOnAddWishItemClick =
                                                                onAddWishItemClick
                                                            onAddWishItemClick = null
                                                            tempOnAddWishItemClick?.onaddwishItemClick(
                                                                pos
                                                            )
                                                            dismiss()
                                                        }

                                                        // An adapter error is reported as onError, then the
                                                        // dialog dismisses.
                                                        override fun onError() {
                                                            val tempOnAddWishItemClick =
                                                                onAddWishItemClick
                                                            onAddWishItemClick = null
                                                            tempOnAddWishItemClick?.onError()
                                                            dismiss()
                                                        }
                                                    })
                                        }
                                    }
                                } else if (response.body()?.status.equals("201", ignoreCase = false)
                                ) {
                                    showToast(
                                        activity,
                                        activity.resources.getString(R.string.session_time_out),
                                        MDToast.TYPE_ERROR
                                    )
                                    PrefUtils.setSessionValid(activity, false)
                                    SharedPrefManager.setCartData(activity, null)
                                    PrefUtils.setADDRESS(activity, "")
                                    SignInActivity.launchActivity(
                                        activity,
                                        "shopping_list",
                                        false
                                    )
                                    activity.finish()
                                }
                            } else {
                                // A body without a status opens the shared alert dialog, unless
                                // the activity is finishing.
                                if (!activity.isFinishing)
                                    openAlertDialog(activity)
                            }
                        } else {
                            // A null body gives a generic error toast. Retrofit returns a null
                            // body for non-2xx responses, so those also end up here.
                            showToast(
                                activity,
                                activity.getString(R.string.something_went_wrong), MDToast.TYPE_ERROR
                            )
                        }
                    }
                })
        }
    }


    /**
     * ACTION_OUTSIDE arrives because of FLAG_WATCH_OUTSIDE_TOUCH. It reports onError and dismisses
     * at once, so if the animation's end listener runs later it finds the callback already null.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_OUTSIDE) {
            view.startAnimation(scalOut)
            val tempOnAddWishItemClick = onAddWishItemClick
            onAddWishItemClick = null
            tempOnAddWishItemClick?.onError()
            dismiss()
            return true
        }
        return false
    }

    /**
     * The error is reported before super runs. super cancels the dialog, starting the animated
     * path, whose end listener then finds the callback null.
     */
    override fun onBackPressed() {
        val tempOnAddWishItemClick = onAddWishItemClick
        onAddWishItemClick = null
        tempOnAddWishItemClick?.onError()
        super.onBackPressed()
    }
}
