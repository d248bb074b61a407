/*
 * Has the same fields as ShopperDetail, yet the two classes are separate types.
 */
package za.co.garnero.onecart.model.responseModels

open class ShopperDetails {
    var Name: String = ""
    var Phone: String = ""
}
