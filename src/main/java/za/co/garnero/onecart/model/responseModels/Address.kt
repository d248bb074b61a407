package za.co.garnero.onecart.model.responseModels

/**
 * A saved address as the serverless API returns it; isDefault is 0 or 1, not a boolean.
 */
open class Address {
    var isDefault: Int = 0
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var address1: String = ""
}
