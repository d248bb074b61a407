/*
 * Extends Product with one Int field and a vendor image string.
 */
package za.co.garnero.onecart.model.responseModels

open class HomeTopSellers : Product() {
    var commonNFU: Int = 0
    var vendorImage: String = ""
}
