package za.co.garnero.onecart.ui

import android.view.View
import android.widget.LinearLayout
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.GetAddressesTypeEditAdapter
import za.co.garnero.onecart.custom.TfTextView

/** Click listener for address type selection. */
class `CheckOutActivity$getAddressType$1$onResponse$1` internal constructor(
   private val activity: CheckOutActivity
) : GetAddressesTypeEditAdapter.OnItemClick {
   override fun onItemClick(addressTypeID: Int, name: String) {
      activity.addressTypeID = addressTypeID
      activity.addressType = name
      // Any type other than exactly "Home" shows the building row, with a label built from the
      // type name, for example "Work Details *".
      if (activity.addressType != "Home") {
         activity.findViewById<LinearLayout?>(R.id.llBuldingName)!!.setVisibility(View.VISIBLE)
         activity.findViewById<TfTextView?>(R.id.txtBuldingType)!!
            .setText(name + " Details *")
      } else {
         activity.findViewById<LinearLayout?>(R.id.llBuldingName)!!.setVisibility(View.GONE)
      }
   }
}
