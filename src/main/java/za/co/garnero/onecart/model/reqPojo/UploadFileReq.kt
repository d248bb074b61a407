/*
 * Final class rather than open; its four string fields, including content, start empty.
 */
package za.co.garnero.onecart.model.reqPojo

class UploadFileReq {
    var contentType: String = ""
    var filename: String = ""
    var channelID: String = ""
    var content: String = ""
}
