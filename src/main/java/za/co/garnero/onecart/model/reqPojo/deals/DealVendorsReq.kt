/*
 * Request body carrying only a mall ID, which stays 0 until set.
 */
package za.co.garnero.onecart.model.reqPojo.deals

open class DealVendorsReq {

    var mallID: Int = 0

}
