/*
 * Groups an order's per-vendor details in a list that is empty by default.
 */
package za.co.garnero.onecart.model.responseModels.orders

open class OrderDetails {

    var vendors: List<VendorDetails> = arrayListOf()
}
