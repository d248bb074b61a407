package za.co.garnero.onecart.ui

import za.co.garnero.onecart.adapter.GetAddressesTypeEditAdapter

/**
 * Address type click listener that ignores all events.
 */
class AddressTypeNoOpClickListener : GetAddressesTypeEditAdapter.OnItemClick {

    /**
     * Choosing an address type here changes no state and no view.
     */
    override fun onItemClick(addressTypeID: Int, name: String?) { /* no-op */ }
}
