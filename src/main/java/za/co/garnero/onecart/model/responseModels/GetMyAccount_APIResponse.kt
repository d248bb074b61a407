/*
 * Groups account data: addresses, contact details and two loyalty lists of the same LoyaltyCard
 * type.
 */
package za.co.garnero.onecart.model.responseModels

open class GetMyAccount_APIResponse {
    var customerAddresses: List<CustomerAddresses> = mutableListOf()
    var contact_detail = ContactDetail()
    var loyalty_card: List<LoyaltyCard> = mutableListOf()
    var loyalty_detail: List<LoyaltyCard> = mutableListOf()
}
