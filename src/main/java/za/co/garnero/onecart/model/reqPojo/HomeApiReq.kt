/*
 * Paging, mall, category and sort parameters for a listing request; all default to zero or empty.
 */
package za.co.garnero.onecart.model.reqPojo

open class HomeApiReq {

    var perpage: Int = 0
    var start: Int = 0
    var mallID: String = ""
    var categoryID: String = ""
    var sort: String = ""

}
