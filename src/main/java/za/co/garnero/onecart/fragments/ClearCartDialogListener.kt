/*
 * Answers the clear-cart confirmation: a yes shows progress and asks CartService to clear the
 * session's cart, with ClearCartModifyListener handling the outcome, while a no does nothing.
 */
package za.co.garnero.onecart.fragments

import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.model.serviceController.CartService

class ClearCartDialogListener(private val fragment: CartFragment) :
    Functions.DialogOptionsSelectedListener {

    override fun onSelect(isYes: Boolean) {
        if (isYes) {
            // Progress is closed by that listener.
            fragment.baseActivityInstance!!.showProgress()
            CartService.clearCartServerless(
                fragment.baseActivityInstance!!,
                PrefUtils.getSESSION(fragment.baseActivityInstance!!),
                ClearCartModifyListener(fragment)
            )
        }
    }
}
