/*
 * Handles the result of a cart fetch for StorePageFragment. A 2xx with details, and any status
 * other than 401, make the base activity refresh its change listeners. A 401 ends the session and
 * sends the user to sign-in. Transport errors are ignored.
 */
package za.co.garnero.onecart.fragments

import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.GetCartApiResponse
import za.co.garnero.onecart.model.serviceController.CartService
import za.co.garnero.onecart.ui.SignInActivity

class GetCartCallback(
    private val fragment: StorePageFragment
) : CartService.OnGetCart {
    
    override fun onGetCart(response: BaseResponseServerless<GetCartApiResponse>, status: Int) {
        when {
            // A 2xx whose details are null does not match here and falls to the else branch, which
            // also refreshes listeners but with a null-safe call.
            status in 200..299 && response.details != null -> {
                fragment.getBaseActivityInstance()!!.realizeChangeListeners()
            }
            status == 401 -> {
                // The message falls back from the server text to the string resource (null when
                // the fragment has no context) and then to a literal.
                Functions.showToast(
                    fragment.getBaseActivityInstance()!!,
                    response.message ?: fragment.context?.resources?.getString(R.string.session_time_out) ?: "Session timed out",
                    MDToast.TYPE_ERROR
                )
                
                // Clears session validity, the cached cart and the address before opening sign-in
                // with "store", then finishes the current activity.
                PrefUtils.setSessionValid(fragment.getBaseActivityInstance()!!, false)
                SharedPrefManager.setCartData(fragment.getBaseActivityInstance()!!, null)
                PrefUtils.setADDRESS(fragment.getBaseActivityInstance()!!, "")
                SignInActivity.Companion.launchActivity(fragment.getBaseActivityInstance()!!, "store", false)
                fragment.getBaseActivityInstance()?.finish()
            }
            else -> {
                fragment.getBaseActivityInstance()?.realizeChangeListeners()
            }
        }
    }
    
    /**
     * Failures in the cart fetch are dropped silently.
     */
    override fun onError() {
    }
}
