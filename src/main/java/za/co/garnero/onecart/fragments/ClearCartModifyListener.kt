/*
 * Handles the result of clearing the cart on behalf of CartFragment. Every outcome first closes
 * the progress indicator. A 2xx status drops the cached cart and re-fetches it, 401 logs the user
 * out and redirects to sign-in, and any other status drops the cache and shows an error toast.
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

class ClearCartModifyListener(private val fragment: CartFragment) : CartService.OnModifyCart {

    override fun onSuccess(response: BaseResponseServerless<ModifyCartResponse>, status: Int) {
        fragment.baseActivityInstance!!.closeProgress()

        // For example, status 204 falls in 200..299 and reloads the cart, while 403 goes to the
        // general failure branch.
        when (status) {
            in 200..299 -> {
                // Api call success - get fresh cart data from server
                SharedPrefManager.setCartData(fragment.baseActivityInstance!!, null)
                fragment.getCartApi() // Re-fetch cart
            }

            401 -> {
                // Session expired or unauthorized
                val message = response.message ?: fragment.baseActivityInstance!!
                    .getString(R.string.session_time_out)
                // The server message wins; the session-timeout text is used only when it is null.
                Functions.showToast(fragment.baseActivityInstance!!, message, MDToast.TYPE_ERROR)

                // Same logout as the 201 case in CartResponseCallback: session invalid, no cached
                // cart, empty address.
                PrefUtils.setSessionValid(fragment.baseActivityInstance!!, false)
                SharedPrefManager.setCartData(fragment.baseActivityInstance!!, null)
                PrefUtils.setADDRESS(fragment.baseActivityInstance!!, "")

                SignInActivity.launchActivity(fragment.baseActivityInstance!!, "cart", false)
                fragment.baseActivityInstance!!.finish()
            }

            else -> {
                // General failure
                SharedPrefManager.setCartData(fragment.baseActivityInstance!!, null)

                Functions.showToast(
                    fragment.baseActivityInstance!!,
                    response.message ?: "Something went wrong, couldn't clear your cart",
                    MDToast.TYPE_ERROR
                )
            }
        }
    }

    /**
     * Network errors only close progress and log; the cached cart is kept and the user sees
     * nothing.
     */
    override fun onError(t: Throwable) {
        fragment.baseActivityInstance!!.closeProgress()
        // Network or unexpected error
        Log.e("[CART_FRAG_CLEAR_CART]", t.message ?: "")
        t.printStackTrace()
    }
}
