/*
 * Session plus bank and account fields; strings start empty and bankID starts at 0.
 */
package za.co.garnero.onecart.model.reqPojo.refundToBank

class SaveBankDetailsReq {

    var bankID: Int = 0

    var session: String = ""

    var bankName: String = ""

    var branchCode: String = ""

    var accHolderName: String = ""

    var accNumber: String = ""

}
