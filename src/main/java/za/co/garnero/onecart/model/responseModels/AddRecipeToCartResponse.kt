/*
 * Reply holding only a message and status, both empty strings by default.
 */
package za.co.garnero.onecart.model.responseModels

open class AddRecipeToCartResponse {

    var message: String = ""

    var status: String = ""

}
