/*
 * Data class that requires a string product ID and an integer store ID at construction.
 */
package za.co.garnero.onecart.model.reqPojo

data class ProductDetailReq(
    var productID: String,
    var storeID: Int
)
