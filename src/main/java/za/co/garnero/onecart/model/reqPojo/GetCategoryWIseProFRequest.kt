/*
 * Holds paging, store, category and sort fields; the page number and page size both default to
 * zero.
 */
package za.co.garnero.onecart.model.reqPojo

open class GetCategoryWIseProFRequest {
    var pageNumber: Int = 0
    var perpage: Int = 0
    var storeID: Int = 0
    var categoryID: String = ""
    var sort: String = ""
    var sort_type: String = ""
}
