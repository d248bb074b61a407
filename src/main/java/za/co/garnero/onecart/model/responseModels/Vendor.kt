/*
 * Holds a vendor's ID, email_id and name with zero or empty defaults, and is Serializable.
 */
package za.co.garnero.onecart.model.responseModels

import java.io.Serializable

open class Vendor : Serializable {
    var ID: Int = 0
    var email_id: String = ""
    var name: String = ""

}
