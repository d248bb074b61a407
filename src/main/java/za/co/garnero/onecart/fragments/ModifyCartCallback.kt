/*
 * Handles the result of an add-to-cart request for one product at one adapter position. The
 * progress indicator is closed first in every outcome. On success it posts the row's quantity
 * increment to the UI thread and calls the fragment's cart API. When persistent search is on, it
 * also reports an Algolia Insights conversion for the product. A 401 ends the session and opens
 * sign-in. Other statuses show an error toast, and transport errors are only logged.
 */
package za.co.garnero.onecart.fragments

import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.carts.ModifyCartResponse
import za.co.garnero.onecart.model.serviceController.CartService
import za.co.garnero.onecart.ui.SignInActivity
import com.algolia.instantsearch.insights.Insights
import com.algolia.instantsearch.insights.event.EventObjects
import android.util.Log

class ModifyCartCallback(
    private val fragment: StorePageFragment,
    private val productID: Int,
    private val incrementQuantityForProduct: (Int) -> Unit,
    private val position: Int
) : CartService.OnModifyCart {
    
    companion object {
        /**
         * Log tag used by onError.
         */
        private const val TAG = "[STORE_PAGE_+_CART]"
    }
    
    override fun onSuccess(response: BaseResponseServerless<ModifyCartResponse>, status: Int) {
        // Closed before branching, so the indicator disappears for success, 401 and error statuses
        // alike.
        fragment.getBaseActivityInstance()?.closeProgress()
        
        when {
            status in 200..299 -> {
                // Increments the quantity for the row at the position given to the constructor.
                fragment.getBaseActivityInstance()?.runOnUiThread {
                    incrementQuantityForProduct(position)
                }
                
                fragment.getCartApi()
                
                if (fragment.isPersistentSearch) {
                    // The user token is the session value with every character except letters,
                    // digits and spaces replaced by '-', then cut to its first 64 characters. For
                    // example, "ab_c.d" becomes "ab-c-d", and a 70-character value keeps only
                    // characters 0 to 63.
                    val cartImpressionId = PrefUtils.getSESSION(fragment.getBaseActivity()!!)
                        .replace(Regex("[^A-Za-z0-9 ]"), "-")
                        .let { if (it.length > 64) it.substring(0, 64) else it }
                    
                    // With a query id the conversion is tied to that search; with a blank one a
                    // plain conversion is sent. Both use the "products" index.
                    if (fragment.queryID.isNotBlank()) {
                        try {
                            Insights.Companion.shared("products").setUserToken(cartImpressionId)
                            Insights.Companion.shared("products").convertedAfterSearch(
                                "Product added to cart",
                                fragment.queryID,
                                EventObjects.IDs(productID.toString())
                            )
                        } catch (ex: Exception) {
                            // Insights failures are printed and swallowed, so the cart update
                            // already applied is not undone.
                            ex.printStackTrace()
                        }
                    } else {
                        try {
                            Insights.Companion.shared("products").setUserToken(cartImpressionId)
                            Insights.Companion.shared("products").converted(
                                "Product added to cart",
                                EventObjects.IDs(productID.toString())
                            )
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                }
            }
            // Same session reset as in GetCartCallback. Here the fallback message comes straight
            // from the activity's resources, with no literal fallback.
            status == 401 -> {
                Functions.showToast(
                    fragment.getBaseActivity()!!,
                    response.message ?: fragment.getBaseActivity()!!.resources.getString(R.string.session_time_out),
                    MDToast.TYPE_ERROR
                )
                
                PrefUtils.setSessionValid(fragment.getBaseActivity()!!, false)
                SharedPrefManager.setCartData(fragment.getBaseActivity()!!, null)
                PrefUtils.setADDRESS(fragment.getBaseActivity()!!, "")
                SignInActivity.Companion.launchActivity(fragment.getBaseActivityInstance()!!, "store", false)
                fragment.getBaseActivity()!!.finish()
            }
            else -> {
                // Skips the toast when the activity is already finishing.
                if (!fragment.getBaseActivity()!!.isFinishing) {
                    Functions.showToast(
                        fragment.getBaseActivity()!!,
                        response.message ?: "Something went wrong, couldn't add the item to your cart",
                        MDToast.TYPE_ERROR
                    )
                }
            }
        }
    }
    
    override fun onError(t: Throwable) {
        fragment.getBaseActivityInstance()?.closeProgress()
        // An exception with no message is logged as an empty string.
        Log.e(TAG, t.message ?: "")
        t.printStackTrace()
    }
}
