/*
 * Holds only a cart identifier, a Long that stays zero until set.
 */
package za.co.garnero.onecart.model.responseModels

open class CreateCartResponse {
    var cartID: Long = 0
}
