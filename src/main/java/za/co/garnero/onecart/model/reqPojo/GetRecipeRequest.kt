/*
 * Holds one recipe ID as a string, whereas AddRecipeToCartRequest holds it as an Int.
 */
package za.co.garnero.onecart.model.reqPojo

open class GetRecipeRequest{
    var recipeID: String = ""
}
