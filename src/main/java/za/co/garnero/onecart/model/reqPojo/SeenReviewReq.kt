/*
 * Single order ID string, empty by default; unlike most of these request bodies, this class is
 * final.
 */
package za.co.garnero.onecart.model.reqPojo

class SeenReviewReq  {
   var orderID: String = ""
}
