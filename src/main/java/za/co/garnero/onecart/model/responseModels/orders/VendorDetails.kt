/*
 * Holds one vendor's share of an order: identity, charges kept as text, Double totals, and four
 * product lists split into found, out of stock, partial and substituted.
 */
package za.co.garnero.onecart.model.responseModels.orders

open class VendorDetails {
    var id                  : String        = ""
    var name                : String        = ""
    var imageURL            : String        = ""
    var serviceCharge       : String        = ""
    var fixedCharge         : String        = ""
    var subTotal            : Double        = 0.0
    var vendorCredit        : Double        = 0.0
    var foundTotal          : Double        = 0.0
    var outOfStockTotal     : Double        = 0.0
    var partialTotal        : Double        = 0.0
    var substitutedTotal    : Double        = 0.0
    /**
     * The four lists start as null, not empty, so callers must null-check before iterating.
     */
    var foundItems          : List<OrderedProduct>?     = null
    var outOfStockItems     : List<OrderedProduct>?     = null
    var partialItems        : List<OrderedProduct>?     = null
    var substitutedItems    : List<OrderedProduct>?     = null
}
