/*
 * Holds a message and a status string, both empty by default.
 */
package za.co.garnero.onecart.model.responseModels

class RemovecustomerAddressResponse {
    var message: String = ""
    var status: String = ""
}
