/*
 * Per-store stock, kept as strings; quantity may be null.
 */
package za.co.garnero.onecart.model.globalSearch

open class Stock {
    var quantity: String? = null
    var storeId: String = ""
}
