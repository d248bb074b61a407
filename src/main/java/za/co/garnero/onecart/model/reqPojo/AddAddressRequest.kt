/*
 * Holds one address as mutable properties with defaults: type ID 0, not default, zero coordinates,
 * empty text fields and a null company.
 */
package za.co.garnero.onecart.model.reqPojo

open class AddAddressRequest {

    var addressTypeID: Int = 0
    var company: String? = null
    var isDefault: Boolean = false
    var latitude: Double = 0.toDouble()
    var longitude: Double = 0.toDouble()
    /**
     * streetNumber and building are nullable but start as empty strings, while company starts as
     * null.
     */
    var streetNumber: String? = ""
    var address1: String = ""
    var address2: String = ""
    var city: String = ""
    var state: String = ""
    var country: String = ""
    var postcode: String = ""
    var building: String? = ""
    var suburb: String = ""
    var deliveryNote: String = ""
}
