/*
 * A Serializable record of a name, an id, an image string and a Category number.
 */
package za.co.garnero.onecart.model.responseModels

import java.io.Serializable

class ResultX : Serializable {
    var name: String = ""
    var id:Int = 0
    var recipeImage:String =""
    var Category:Int=0
}
