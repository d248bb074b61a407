/*
 * Wraps a single review string, which starts empty.
 */
package za.co.garnero.onecart.model.responseModels

class ReviewRes {
    var review: String = ""
}
