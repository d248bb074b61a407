/*
 * Holds a single mall ID as a string, empty by default.
 */
package za.co.garnero.onecart.model.reqPojo

open class PromotedProductsReq {

   var mallID: String = ""
}
