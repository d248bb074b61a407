/*
 * Wraps a single Bank under results, which is null until set, beside a status string.
 */
package za.co.garnero.onecart.model.responseModels.refundToBank

class BankAccountResponse {
    var results   : Bank? = null
    var status    : String = ""
}
