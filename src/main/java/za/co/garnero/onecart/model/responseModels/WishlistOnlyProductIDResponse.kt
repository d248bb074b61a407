/*
 * Open holder for a single wishlist product ID, which defaults to zero.
 */
package za.co.garnero.onecart.model.responseModels

open class WishlistOnlyProductIDResponse{
    var productID:Int=0
}
