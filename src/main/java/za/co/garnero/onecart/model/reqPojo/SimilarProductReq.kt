/*
 * Mutable holder of paging, store and product search values; numbers default to zero.
 */
package za.co.garnero.onecart.model.reqPojo

open class SimilarProductReq {
    var pageNumber: Int = 0
    var perpage: Int = 0
    var storeID: Int = 0
    var productID: String = ""
    var search: String = ""

}
