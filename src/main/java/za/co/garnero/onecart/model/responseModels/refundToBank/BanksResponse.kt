/*
 * Carries a list of Bank entries, empty by default, with status and message text.
 */
package za.co.garnero.onecart.model.responseModels.refundToBank

open class BanksResponse {
    var banks   : List<Bank> = ArrayList()
    var status  : String = ""
    var message : String = ""
}
