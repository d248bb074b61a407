package za.co.garnero.onecart.model.reqPojo

import android.content.Context
import za.co.garnero.onecart.R
import za.co.garnero.onecart.helper.PrefUtils

/**
 * Quantity and storeID default to 0 when left unset. The note and the substitution choice are
 * sent only when set (null fields are left out of the body), so a quantity change keeps them.
 */
open class AddToCartReqServerless {
    var quantity:Int = 0
    var storeID: Int = 0
    var substitutionOption: String? = null
    var substituteProductID: Int? = null
    var productNote: String? = null

    /**
     * Sets the substitution option and, for "choose a substitute now", the substitute picked. A
     * substitute taken away (ID 0) leaves the line with no option, never "choose a substitute now"
     * without a substitute.
     */
    fun setSubstitution(context: Context, option: String) {
        substitutionOption = option
        if (option == context.getString(R.string.i_ll_choose_a_substitute_now)) substituteProductID = PrefUtils.getSubstituteId(context)
        if (substituteProductID == 0) substitutionOption = ""
    }
}
