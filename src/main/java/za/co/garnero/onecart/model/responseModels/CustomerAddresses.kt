package za.co.garnero.onecart.model.responseModels

/**
 * isDefault, latitude and longitude are held as strings, not booleans or numbers, so callers must
 * parse them before use.
 */
open class CustomerAddresses {
    var addressID: Int = 0
    var addressTypeID: Int = 0
    var isDefault: String = ""
    var address1: String = ""
    var address2: String = ""
    var addressType: String = ""
    var building: String = ""
    var city: String = ""
    var country: String = ""
    var company: String = ""
    var delivery_to: String = ""
    var email: String = ""
    var fname: String = ""
    var latitude: String = ""
    var longitude: String = ""
    var phone: String = ""
    var postcode: String = ""
    var sname: String = ""
    var state: String = ""
    var suburb: String = ""


}
