/*
 * Describes one money movement with a Double amount, its order identifier in oderID, and a date
 * and descriptions kept as text.
 */
package za.co.garnero.onecart.model.responseModels.refundToBank

open class Transaction {
    var amount          : Double = 0.0
    var oderID          : String = ""      //": 5509,
    var tdate           : String = ""      //": "22/09/2021 18:22:52",
    var description     : String = ""      //": "Payout to customer",
    var details         : String = ""
}
