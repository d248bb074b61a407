/*
 * Keeps coordinates as strings, so callers must parse them before any numeric use.
 */
package za.co.garnero.onecart.model.responseModels

open class ShippingAddressData {
    var billing_lat: String = ""
    var billing_long: String = ""
    var current_location: String = ""
}
