/*
 * Holds one bank and, when filled in, a customer's account at it; every field starts empty or
 * zero.
 */
package za.co.garnero.onecart.model.responseModels.refundToBank

open class Bank {
    var bankID        : Int         = 0         //": 3,
    var bankName      : String      = ""       //": "Capitec Bank",

    var branchCode    : String      = ""     //": "470010",
    var accNumber     : String      = ""

    var accHolderName : String      = ""
}
