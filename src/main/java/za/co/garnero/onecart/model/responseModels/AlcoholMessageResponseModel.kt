package za.co.garnero.onecart.model.responseModels

/**
 * The notice shown at checkout when the cart holds alcohol; either part may be missing.
 */
open class AlcoholMessageResponseModel {
    var title: String? = null
    var text: String? = null
}
