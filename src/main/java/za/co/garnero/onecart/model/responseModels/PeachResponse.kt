/*
 * Holds a fresh Result plus build number, timestamp, ndc and id strings, empty by default.
 */
package za.co.garnero.onecart.model.responseModels

open class PeachResponse {
    var result: Result = Result()
    var buildNumber: String = ""
    var timestamp: String = ""
    var ndc: String = ""
    var id: String = ""
}
