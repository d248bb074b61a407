package za.co.garnero.onecart.ui

import za.co.garnero.onecart.adapter.MyAddressAdapter
import za.co.garnero.onecart.model.responseModels.CustomerAddresses

/**
 * Address list click listener that ignores all events.
 */
class AddressListNoOpClickListener : MyAddressAdapter.OnItemClick {

    /**
     * Taps on the saved address list are ignored where no action is wanted.
     */
    override fun onItemSelect(pos: Int) { /* no-op */ }

    override fun onItemClickEdit(customerAddresses: CustomerAddresses, pos: Int) { /* no-op */ }

    /**
     * Removal does not reload the list here.
     */
    override fun onItemRemove() { /* no-op */ }
}
