/*
 * Address ID as a string, unlike the integer ID used in the default-address body.
 */
package za.co.garnero.onecart.model.reqPojo

open class RemovecustomerAddressRequest {
    var addressID: String="";
}
