/*
 * Status and message are val, so only url can be reassigned after construction.
 */
package za.co.garnero.onecart.model.responseModels

class GetRefDeepLInkResponse {
    val status : String = ""
    val message : String = ""
    var url : String = ""

}
