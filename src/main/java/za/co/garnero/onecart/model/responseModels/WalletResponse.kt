/*
 * Open, mutable wallet reply holding a message, status and details as strings.
 */
package za.co.garnero.onecart.model.responseModels

open class WalletResponse {
    var message: String = ""
    var status: String = ""
    var details: String = ""
}
