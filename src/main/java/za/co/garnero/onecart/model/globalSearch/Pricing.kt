/*
 * Price and discount for one store, with the discount dates kept as strings.
 */
package za.co.garnero.onecart.model.globalSearch

open class Pricing {
    var originalPrice: Double = 0.0
    var percentageDiscount: Double = 0.0
    var storeId: Int = 0
    var discountStartDate: String = ""
    var discountEndDate: String = ""
}
