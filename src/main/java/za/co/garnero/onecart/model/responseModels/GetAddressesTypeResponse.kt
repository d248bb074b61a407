/*
 * Pairs an address type's numeric ID with its name, defaulting to zero and empty.
 */
package za.co.garnero.onecart.model.responseModels

open class GetAddressesTypeResponse {
    var ID: Int = 0
    var name: String = ""

}
