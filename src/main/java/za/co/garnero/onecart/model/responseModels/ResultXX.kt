/*
 * A recipe-like record with ingredients, instructions, serving, total time and price. Most
 * property names here are capitalised.
 */
package za.co.garnero.onecart.model.responseModels

class ResultXX {
    var Category = 0
    var CreatedBy: String = ""
    var Description: String = ""
    var ID = 0
    var Ingredients: String = ""
    var Instructions: String = ""
    var Name: String = ""
    var RecipeImage: String = ""
    var Serving = 0
    var TotalTime = 0
    var price = 0.0
}
