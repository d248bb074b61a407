/*
 * Handles the outcome of AddressService's add-address call for AddLocationActivity. Both the error
 * path and the reply path first dismiss progress unless the activity is finishing. A thrown error
 * only hides the details panel and logs. A reply is sorted by HTTP status: 2xx resets the form and
 * reloads the addresses, 401 wipes session state and hands off to sign-in, and anything else shows
 * a message.
 */
package za.co.garnero.onecart.ui

import android.util.Log
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.TfEditText
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.responseModels.Address
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.serviceController.AddressService

/**
 * Result of saving a new address: on success clears the form and opens the
 * dashboard, on 401 ends the session and sends the user to sign in.
 */
class AddressSaveListener(
    private val activity: AddLocationActivity
) : AddressService.OnModifyAddress {

    override fun onError(t: Throwable) {
        // This check leaves an activity that is already finishing untouched.
        if (!activity.isFinishing) {
            activity.closeProgress()
        }

        // With ?. the update is skipped if the layout has no such view.
        activity.findViewById<LinearLayout>(R.id.llDetailsAddress_loc)?.visibility = View.GONE

        // An exception without a message is logged as an empty string.
        Log.e("[ADD_ADDRESS_ADD]", t.message ?: "")

        t.printStackTrace()
    }

    override fun onSuccess(response: BaseResponseServerless<Address>, status: Int) {
        if (!activity.isFinishing) {
            activity.closeProgress()
        }

        when {
            // Any code from 200 through 299 counts as success, so 201 is treated like 200.
            status in 200..299 -> {
                activity.findViewById<LinearLayout>(R.id.llDetailsAddress_loc)?.visibility = View.GONE
                Functions.showToast(
                    activity,
                    response.message ?: "Successfully added address",
                    MDToast.TYPE_SUCCESS
                )
                // The chosen address type goes back to 0 along with the text fields, so the next
                // entry starts blank.
                activity.addresstypeId = 0
                activity.findViewById<AutoCompleteTextView>(R.id.edtDeliveryAddress_loc)?.setText("")
                activity.findViewById<TfEditText>(R.id.edtAddress_loc)?.setText("")
                activity.findViewById<TfEditText>(R.id.edtName_loc)?.setText("")
                activity.findViewById<TfEditText>(R.id.edtPostalcode_loc)?.setText("")
                activity.findViewById<TfEditText>(R.id.edtProvince_loc)?.setText("")
                activity.findViewById<TfEditText>(R.id.edtSuburb_loc)?.setText("")
                activity.findViewById<TfEditText>(R.id.edtAddressTypeName)?.setText("")

                // Refreshes the saved-address list before the dashboard launch below.
                activity.getManageAddress()
                activity.logFindLocationEvent()

                DashboardActivity.launchActivity(activity, "dashboard")
            }

            // The session flag, cart data and stored address are cleared before sign-in is
            // launched, so the next screen sees a logged-out state.
            status == 401 -> {
                PrefUtils.setSessionValid(activity, false)
                SharedPrefManager.setCartData(activity, null)
                PrefUtils.setADDRESS(activity, "")

                SignInActivity.launchActivity(activity, "add_location", false)
                // The activity finishes after starting sign-in, but it still serves as the context
                // for the toast below.
                activity.finish()

                // Falls back to the session_time_out string when the server gives no message.
                Functions.showToast(
                    activity,
                    response.message ?: activity.getString(R.string.session_time_out),
                    MDToast.TYPE_ERROR
                )
            }

            else -> {
                // In this branch the fallback error toast is shown only while the activity is not
                // finishing.
                if (!activity.isFinishing) {
                    Functions.showToast(
                        activity,
                        response.message ?: "Something went wrong, couldn't add the address",
                        MDToast.TYPE_ERROR
                    )
                }
            }
        }
    }
}
