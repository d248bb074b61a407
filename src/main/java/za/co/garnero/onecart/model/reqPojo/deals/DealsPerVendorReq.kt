/*
 * Paging request for one mall; unset paging fields ask for page 1 holding 20 items.
 */
package za.co.garnero.onecart.model.reqPojo.deals

open class DealsPerVendorReq {

    var mallID: Int = 0

    var pageSize: Int = 20

    var page: Int = 1

}
