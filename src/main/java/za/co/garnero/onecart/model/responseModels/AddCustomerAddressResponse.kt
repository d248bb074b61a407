/*
 * Reply with message and status strings and a CustomerAddresses list that starts empty.
 */
package za.co.garnero.onecart.model.responseModels

open class AddCustomerAddressResponse {

    var message: String = ""

    var status: String = ""

    var currentDefaultAddress: List<CustomerAddresses> = ArrayList()

}
