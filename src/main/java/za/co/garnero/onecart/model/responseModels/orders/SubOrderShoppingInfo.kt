/*
 * Holds a sub-order's shopping start and end times and the shopper's name, rating and comment, all
 * nullable.
 */
package za.co.garnero.onecart.model.responseModels.orders

open class SubOrderShoppingInfo {

    var shoppingStarted: String? = null
    var shoppingCompleted: String? = null
    var shopperName: String? = null
    var shopperRating: Double? = null
    var shopperComment: String? = null
}
