/*
 * Holds a mall ID, recipe ID and type string, all zero or empty by default.
 */
package za.co.garnero.onecart.model.reqPojo

open class AddRecipeToCartRequest {
    var mallID: Int = 0
    var recipeID: Int = 0
    var type: String =""
}
