package za.co.garnero.onecart.ui

import android.view.View
import android.widget.LinearLayout
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.GetAddressesTypeEditAdapter
import za.co.garnero.onecart.custom.TfTextView

/**
 * Stores the selected address type on [AddLocationActivity] and shows the
 * address type name field for every type other than "Home".
 */
class AddressTypeClickListener(
    private val activity: AddLocationActivity
) : GetAddressesTypeEditAdapter.OnItemClick {

    override fun onItemClick(addressTypeID: Int, name: String?) {
        activity.addresstypeId = addressTypeID
        activity.addressType = name ?: ""
        // Only "Home", compared ignoring case, hides the name field; any other type, including an
        // empty name, shows it.
        if (!activity.addressType.equals("Home", ignoreCase = true)) {
            activity.findViewById<LinearLayout>(R.id.llAddressTypeName).visibility = View.VISIBLE
            // Labels the field from the chosen type, e.g. "Work" becomes "Work Details".
            activity.findViewById<TfTextView>(R.id.txtAddressTypeName).text =
                "${activity.addressType} Details"
        } else {
            activity.findViewById<LinearLayout>(R.id.llAddressTypeName).visibility = View.GONE
        }
    }
}
