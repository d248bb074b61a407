/*
 * Data class with no defaults, so both the order ID and the name must be supplied.
 */
package za.co.garnero.onecart.model.reqPojo

data class OrderToWishlistReq(
    var orderID: Long,
    var ordername: String
)
