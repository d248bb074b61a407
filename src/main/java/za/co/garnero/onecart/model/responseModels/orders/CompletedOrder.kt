/*
 * Holds a completed order's ID, date and seenReview value; none of them can be null, with empty
 * strings and 0 as defaults.
 */
package za.co.garnero.onecart.model.responseModels.orders

open class CompletedOrder {

    var orderID: String = ""
    var date: String = ""
    var seenReview: Int = 0
}
