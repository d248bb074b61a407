package za.co.garnero.onecart.model.reqPojo.deals

/**
 * A vendor's deals in one mall; categoryID 0 asks for the whole category tree.
 */
open class CategorisedDealsReq {

    var mallID: Int = 0

    var vendorID: Int = 0

    var categoryID: Int = 0

}
