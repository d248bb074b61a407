/*
 * Lists wishlist categories in a dialog and, when a row is tapped, adds one product to the tapped
 * category through a Retrofit call. The host BaseActivity handles analytics logging, closing
 * progress and finishing. Results go back through onClickaddWishList: the category ID on success,
 * and onError for every other server or network outcome. A "201" status is treated as an expired
 * session and sends the user to sign in. The last row hides its divider.
 */
package za.co.garnero.onecart.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.AddtoProductWishListRequest
import za.co.garnero.onecart.model.responseModels.AddtoProductWishlistResponse
import za.co.garnero.onecart.model.responseModels.GetWishListCategoryResponse
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.SignInActivity

/**
 * productId and storeID are the same for every row, so each tap builds its request from them plus
 * the tapped row's category ID.
 */
class ShoppingListDialogAdapter(
    val context: BaseActivity,
    var wishList: List<GetWishListCategoryResponse>,
    val productId: String,
    val storeID: Int,
    val onclickaddWishList: onClickaddWishList
) : RecyclerView.Adapter<ShoppingListDialogAdapter.AllStoresVH>() {

    var add = false
    val item = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AllStoresVH {

        val v = LayoutInflater.from(context).inflate(R.layout.item_shopping_list_dialog, parent, false)
        return AllStoresVH(v)
    }

    override fun getItemCount(): Int {
        return wishList.size
    }

    override fun onBindViewHolder(holder: AllStoresVH, position: Int) {
        holder.txtSLdialogSelectItem.text = wishList[position].categoryName

        /*add wishlist*/
        holder.itemView.setOnClickListener {

            // An offline tap stops here with an info toast, so no request is built, no event is
            // logged and no callback fires.
            if (!Functions.isConnected(context)) {
                Functions.showToast(context, context.getString(R.string.internet_connection), MDToast.TYPE_INFO)
                return@setOnClickListener
            }

            val addtoProductWishListRequest = AddtoProductWishListRequest()
            addtoProductWishListRequest.mallID =  PrefUtils.getMallId(context)
            addtoProductWishListRequest.productID = productId
            addtoProductWishListRequest.storeID = storeID
            // The numeric category ID is sent as a string. The success branch turns it back into
            // an Int with toInt, which works because it was produced from that ID here.
            addtoProductWishListRequest.wishlistcatID = wishList[position].ID.toString()


            // The serialized request is logged as the event payload, with a fixed ZAR currency and
            // a zero value, before the call is enqueued.
            context.logAddToWishlistEvent(Gson().toJson(addtoProductWishListRequest), "", "add_to_wishlist_product", "ZAR", 0.0)
            // enqueue runs the call asynchronously, and Retrofit on Android delivers both
            // callbacks on the main thread. This is why they can touch the activity's UI directly.
            RetroFitService.service.addToProductWishlist(PrefUtils.getSESSION(context),addtoProductWishListRequest).enqueue(object : Callback<AddtoProductWishlistResponse> {

                // A network failure logs, closes progress, reports onError and shows a toast.
                override fun onFailure(call: Call<AddtoProductWishlistResponse>, t: Throwable) {
                    t.printStackTrace()
                    Log.e("Error", "" + Unit)
                    context.closeProgress()
                    onclickaddWishList.onError()
                    Functions.showToast(context, context.resources.getString(R.string.something_went_wrong), MDToast.TYPE_ERROR)
                }

                override fun onResponse(call: Call<AddtoProductWishlistResponse>, response: Response<AddtoProductWishlistResponse>) {
                    context.closeProgress()
                    // There are five outcomes. Status "200" is success, "201" is an expired
                    // session, and any other status shows the server message. A body without a
                    // status opens a generic alert, and no body gives a generic toast.
                    if (response.body() != null) {
                        if (response.body()?.status != null) {
                            if (response.body()?.status.equals("200")) {
                                onclickaddWishList.onclickaddWishList(addtoProductWishListRequest.wishlistcatID.toInt())
                                Functions.showToast(
                                    context,
                                    response.body()!!.message,
                                    MDToast.TYPE_SUCCESS
                                )
                            } else if (response.body()?.status.equals("201")) {
                                onclickaddWishList.onError()
                                val sessionTimeOut: String = context.getString(R.string.session_time_out)
                                Functions.showToast(
                                    context,
                                    sessionTimeOut,
                                    MDToast.TYPE_ERROR
                                )
                                // The session is marked invalid, and the cart and saved address
                                // are cleared. Sign-in is then launched with the "shopping_list"
                                // source, and the host activity is finished.
                                PrefUtils.setSessionValid(context, false)
                                SharedPrefManager.setCartData(context, null)
                                PrefUtils.setADDRESS(context, "")
                                SignInActivity.launchActivity(context, "shopping_list", false)
                                context.finish()
                            } else {
                                onclickaddWishList.onError()
                                Functions.showToast(
                                    context,
                                    response.body()!!.message,
                                    MDToast.TYPE_ERROR
                                )
                            }
                        } else {
                            onclickaddWishList.onError()
                            // The alert is skipped when the activity is already finishing, since a
                            // dialog needs a live activity window.
                            if(!context.isFinishing) {
                                Functions.openAlertDialog(context)
                            }
                        }
                    } else {
                        onclickaddWishList.onError()
                        val string = context.resources.getString(R.string.something_went_wrong)
                        Functions.showToast(context, string, MDToast.TYPE_ERROR)
                    }

                }

            })
            // This runs right after enqueue, before any response arrives, so the row is rebound at
            // once rather than after the add completes.
            notifyItemChanged(position)
        }

        // Only the final row hides its divider, so the list ends without a trailing separator.
        if (position == wishList.size - 1) {
            holder.viewShoppingList.visibility = View.GONE
        } else
            holder.viewShoppingList.visibility = View.VISIBLE

    }

    class AllStoresVH(view: View) : RecyclerView.ViewHolder(view) {
        val txtSLdialogSelectItem: TfTextView = view.findViewById(R.id.txtSLdialogSelectItem)
        val viewShoppingList: View = view.findViewById(R.id.viewShoppingList)
        val btnSelect: AppCompatImageView = view.findViewById(R.id.btnSelect)
    }

    /**
     * onclickaddWishList receives the category ID of a successful add. onError fires on network
     * failure and on every non-success response, but not on the offline check.
     */
    interface onClickaddWishList {
        fun onclickaddWishList(item: Int)
        fun onError()
    }


}
