/*
 * Reacts to taps in AddLocationActivity's saved-address list. A selection hides the details form,
 * clears the search field and builds a one-line address string. It then asks the activity to make
 * that address the default. A removal refetches the whole list.
 */
package za.co.garnero.onecart.ui

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.MyAddressAdapter
import za.co.garnero.onecart.model.responseModels.CustomerAddresses

/**
 * Handles the saved address list: selecting an address makes it the default
 * and opens the dashboard, removing one reloads the list.
 */
class AddressItemClickListener(
    private val activity: AddLocationActivity
) : MyAddressAdapter.OnItemClick {

    override fun onItemSelect(pos: Int) {
        activity.position = pos
        activity.findViewById<LinearLayout>(R.id.llDetailsAddress_loc).visibility = View.GONE
        activity.findViewById<AutoCompleteTextView>(R.id.edtDeliveryAddress_loc).setText("")
        // Example: "12 Oak St", "Unit 3", "Cape Town" and "WC" join to "12 Oak St,Unit 3,Cape
        // Town,WC", with no spaces after the commas.
        val s = activity.addressesList[pos].address1 + "," +
                activity.addressesList[pos].address2 + "," +
                activity.addressesList[pos].city + "," +
                activity.addressesList[pos].state
        // The dashboard opens only from this completion lambda, so its timing depends on
        // makedefaultcustomerAddress.
        activity.makedefaultcustomerAddress(activity.addressesList[pos].addressID, s) {
            DashboardActivity.launchActivity(activity, "dashboard")
        }
        activity.logFindLocationEvent()
    }

    override fun onItemRemove() {
        activity.getManageAddress()
    }

    override fun onItemClickEdit(customerAddresses: CustomerAddresses, pos: Int) {
        // No-op
    }
}
