package za.co.garnero.onecart.ui

import za.co.garnero.onecart.adapter.GetAddressesTypeEditAdapter

/**
 * A listener that does nothing, used where a click handler must be supplied but no action is
 * wanted.
 */
class `CheckOutActivity$initViews$1` internal constructor() : GetAddressesTypeEditAdapter.OnItemClick {
    override fun onItemClick(addressTypeID: Int, name: String) {}
}
