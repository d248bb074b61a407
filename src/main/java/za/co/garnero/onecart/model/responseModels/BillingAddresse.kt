/*
 * Mutable billing address record: an Int ID, then name, contact, street, suburb, city, state,
 * postcode, country and coordinate fields, all kept as strings that start empty.
 */
package za.co.garnero.onecart.model.responseModels

open class BillingAddresse{

    var billingAddressID: Int = 0

    var address1: String = ""

    var address2: String = ""

    var building: String = ""

    var city: String = ""

    var company: String = ""

    var country: String = ""

    var delivery_to: String = ""

    var description: String = ""

    var email: String = ""

    var fname: String = ""

    /**
     * Latitude and longitude are text, so any arithmetic on them needs parsing first.
     */
    var latitude: String = ""

    var longitude: String = ""
    
    var nickname: String = ""

    var phone: String = ""

    var postcode: String = ""

    var sname: String = ""

    var state: String = ""

    var street_number: String = ""

    var suburb: String = ""

}
