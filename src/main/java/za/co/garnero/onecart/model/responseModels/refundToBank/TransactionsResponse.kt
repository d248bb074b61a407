/*
 * Wraps a list of Transaction entries, empty by default, with status and message text.
 */
package za.co.garnero.onecart.model.responseModels.refundToBank

open class TransactionsResponse {
    var status          : String = ""
    var message         : String = ""
    var transactions    : List<Transaction> = ArrayList()
}
