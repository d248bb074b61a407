/*
 * Mutable holder with two paging pairs, one plain and one cat_-prefixed, plus two sort strings;
 * all default to empty or zero.
 */
package za.co.garnero.onecart.model.reqPojo

open class StoreApiReq {
    var storeID: Int = 0
    var categoryID: String = ""
    var mallID: String = ""
    var pageNumber: Int = 0
    var perpage: Int=0
    var cat_pageNumber: Int = 0
    var cat_perpage: Int=0
    var sort: String = ""
    var sort_type:String =""

}
