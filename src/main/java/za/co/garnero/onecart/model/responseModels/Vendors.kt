/*
 * Open, mutable vendor record with defaults, so a no-argument constructor works.
 */
package za.co.garnero.onecart.model.responseModels

open class Vendors {
    var ID: Int = 0
    var name: String = ""
    var email_id: String = ""
}
