/*
 * Pairs a code string with a description, both empty by default.
 */
package za.co.garnero.onecart.model.responseModels

class Result {
    var code : String = ""
    var description : String = ""
}
