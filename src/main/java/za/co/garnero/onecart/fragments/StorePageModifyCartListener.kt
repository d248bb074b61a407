/*
 * Handles the result of a cart change made from the store page and reacts to its status. A 2xx
 * status lowers the product's quantity at the stored position on the UI thread and reloads the
 * cart. A 401 status clears the session flag, the cart data and the address, opens sign-in and
 * finishes the activity. Any other status shows an error toast. The progress indicator is closed
 * first in every outcome, including errors.
 */
package za.co.garnero.onecart.fragments

import android.util.Log
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.carts.ModifyCartResponse
import za.co.garnero.onecart.model.serviceController.CartService
import za.co.garnero.onecart.ui.SignInActivity

class StorePageModifyCartListener(
    private val fragment: StorePageFragment,
    private val decrementQuantityForProduct: (Int) -> Unit,
    private val position: Int
) : CartService.OnModifyCart {
    override fun onSuccess(response: BaseResponseServerless<ModifyCartResponse>, status: Int) {
        fragment.baseActivityInstance?.closeProgress()
        // Any status from 200 to 299 counts as success, so a 204 takes this branch as well.
        if (status >= 200 && status < 300) {
            fragment.baseActivityInstance!!.runOnUiThread {
                decrementQuantityForProduct(position)
            }
            // getCartApi is called outside the runOnUiThread block, so when this runs off the UI
            // thread the cart reload can start before the decrement is applied.
            fragment.getCartApi()
        } else if (status == 401) {
            Functions.showToast(
                fragment.baseActivity!!,
                response.message ?: fragment.baseActivity!!.resources
                    .getString(R.string.session_time_out),
                MDToast.TYPE_ERROR
            )
            PrefUtils.setSessionValid(fragment.baseActivity!!, false)
            SharedPrefManager.setCartData(fragment.baseActivity!!, null)
            PrefUtils.setADDRESS(fragment.baseActivity!!, "")
            SignInActivity.launchActivity(
                fragment.baseActivityInstance!!,
                "store",
                false
            )
            fragment.baseActivity!!.finish()
        } else {
            if (!fragment.baseActivity!!.isFinishing) {
                Functions.showToast(
                    fragment.baseActivity!!,
                    response.message ?: "Something went wrong, couldn't remove the item from your cart",
                    MDToast.TYPE_ERROR
                )
            }
        }
    }

    /**
     * A failure only logs the error, so the shown quantity and the cart are left unchanged.
     */
    override fun onError(t: Throwable) {
        fragment.baseActivityInstance?.closeProgress()
        Log.e("[STORE_PAGE_-_CART]", t.message?:"")
        t.printStackTrace()
    }

}
