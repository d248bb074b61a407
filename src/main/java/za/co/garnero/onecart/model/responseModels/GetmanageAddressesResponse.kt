package za.co.garnero.onecart.model.responseModels

/**
 * BillingAddresses starts with a capital, so it must match the response key exactly.
 */
open class GetmanageAddressesResponse {
    var BillingAddresses : List<BillingAddresse> = mutableListOf()
    var customerAddresses : List<CustomerAddresses> = mutableListOf()
}
