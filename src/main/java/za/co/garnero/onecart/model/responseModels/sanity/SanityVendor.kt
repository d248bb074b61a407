package za.co.garnero.onecart.model.responseModels.sanity

/**
 * A vendor linked to a banner; id is the vendor's numeric ID, compared with a store's vendorID.
 */
open class SanityVendor {
    var id: Int = 0
    var name: String = ""
}
