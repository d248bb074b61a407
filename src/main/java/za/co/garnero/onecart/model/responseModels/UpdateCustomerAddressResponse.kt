/*
 * Carries a status string and a message, both empty until set.
 */
package za.co.garnero.onecart.model.responseModels

open class UpdateCustomerAddressResponse {
    var status : String = ""
    var message : String = ""
}
