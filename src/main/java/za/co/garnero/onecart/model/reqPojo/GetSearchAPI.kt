/*
 * Holds paging, store, category, mall, search text and sort fields; isDeal is an Int flag that
 * defaults to 0.
 */
package za.co.garnero.onecart.model.reqPojo

open class GetSearchAPI {
    var isDeal: Int = 0
    var pageNumber: Int = 0
    var perpage: Int = 0
    var storeID: Int = 0
    var categoryID: String = ""
    var mallID: String = ""
    var search: String = ""
    var sort_type: String = ""
    var sort: String = ""
}
