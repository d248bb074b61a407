/*
 * Holds only a session string, which starts empty until the caller assigns it.
 */
package za.co.garnero.onecart.model.reqPojo.refundToBank

class GetBankAccountReq {

    var session:String = ""

}
