/*
 * Billing coordinates and current location, all held as strings that start empty.
 */
package za.co.garnero.onecart.model.responseModels

open class BillingAddressData {

    var billing_lat: String = ""

    var billing_long: String = ""

    var current_location: String = ""
}
