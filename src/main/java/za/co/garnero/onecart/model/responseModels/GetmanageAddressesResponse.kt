package za.co.garnero.onecart.model.responseModels

/**
 * Property names start with capitals, so they must match the response keys exactly.
 */
open class GetmanageAddressesResponse {
    var BillingAddresses : List<BillingAddresse> = mutableListOf()
    var CustomerAddresses : List<CustomerAddresses> = mutableListOf()
}
