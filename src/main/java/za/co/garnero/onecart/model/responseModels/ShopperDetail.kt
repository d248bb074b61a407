/*
 * Holds a shopper's name and phone, both defaulting to empty strings.
 */
package za.co.garnero.onecart.model.responseModels

open class ShopperDetail {
    var Name: String = ""
    var Phone: String = ""
}
