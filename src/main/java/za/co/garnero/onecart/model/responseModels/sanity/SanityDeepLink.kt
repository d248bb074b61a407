/*
 * Holds the target of a link as plain strings: a vendor, a product, search text and a _type value.
 */
package za.co.garnero.onecart.model.responseModels.sanity

class SanityDeepLink {
    var vendorID    : String    = ""
    var _type       : String    = ""
    var productID   : String    = ""
    var searchText  : String    = ""
}
