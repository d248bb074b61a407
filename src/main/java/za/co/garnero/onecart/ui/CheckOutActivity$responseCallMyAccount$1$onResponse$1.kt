package za.co.garnero.onecart.ui

import android.content.DialogInterface
import za.co.garnero.onecart.helper.Functions

/** Dismisses the dialog and opens the Play Store. */
class `CheckOutActivity$responseCallMyAccount$1$onResponse$1` internal constructor(
   private val activity: CheckOutActivity
) : DialogInterface.OnClickListener {
   override fun onClick(dialog: DialogInterface?, which: Int) {
      // The dialog is dismissed before the store opens; a null dialog throws here.
      dialog!!.dismiss()
      Functions.redirectToPlayStore(activity)
   }
}
