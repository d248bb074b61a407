/*
 * Handles the cart request's reply for CartFragment. Each reply first closes the progress
 * indicator. Status "201" is treated as an expired session and sends the user to sign-in, other
 * statuses besides "200" show the server message, and a body with no status opens an alert dialog.
 */
package za.co.garnero.onecart.fragments

import android.util.Log

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.ui.SignInActivity

class CartResponseCallback(private val baseFragment: CartFragment) :
    Callback<BaseResponse<Any>> {

    override fun onResponse(
        call: Call<BaseResponse<Any>>,
        response: Response<BaseResponse<Any>>
    ) {

        // Assumes the fragment still holds a BaseActivity; the !! throws otherwise.
        baseFragment.baseActivityInstance!!.closeProgress()

        if (response.body() != null) {
            if (response.body()?.status != null) {
                // Status "200" leaves the screen unchanged, and a null body does nothing beyond
                // closing progress.
                if (response.body()?.status == "200") {

                } else if (response.body()?.status == "201") { // invalid session
                    Functions.showToast(
                        baseFragment.baseActivityInstance!!,
                        baseFragment.resources.getString(R.string.session_time_out),
                        MDToast.TYPE_ERROR
                    )
                    // Marks the session invalid and wipes the cached cart and saved address before
                    // redirecting.
                    PrefUtils.setSessionValid(baseFragment.baseActivityInstance!!, false)
                    SharedPrefManager.setCartData(baseFragment.baseActivityInstance!!, null)
                    PrefUtils.setADDRESS(baseFragment.baseActivityInstance!!, "")

                    SignInActivity.launchActivity(
                        baseFragment.baseActivityInstance!!,
                        "cart",
                        false
                    )
                    // Finishing the host keeps back navigation from returning to the expired cart.
                    baseFragment.baseActivityInstance!!.finish()
                } else {
                    Functions.showToast(
                        baseFragment.baseActivityInstance!!,
                        response.body()!!.message,
                        MDToast.TYPE_ERROR
                    )
                }
            } else {
                // Skips the dialog when the activity is already closing.
                if (!baseFragment.baseActivityInstance!!.isFinishing) {
                    Functions.openAlertDialog(baseFragment.baseActivityInstance!!)
                }
                Log.e("ECONNRESET", "ECONNRESET")
            }
        }
    }

    override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
        baseFragment.baseActivityInstance!!.closeProgress()
        // A failure only closes progress and logs; nothing is shown to the user.
        t.printStackTrace()
        Log.e("getCheckWishlistCat", "" + Unit)
    }


}
