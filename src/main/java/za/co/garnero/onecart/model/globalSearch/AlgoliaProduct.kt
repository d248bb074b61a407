/*
 * Product record with vendor, category, stock and per-store pricing lists; every property defaults
 * to an empty value.
 */
package za.co.garnero.onecart.model.globalSearch

class AlgoliaProduct(
    val name: String = "",
    val ID: String = "",
    val productImg: String = "",
    val description: String = "",
    val stock: List<Stock> = ArrayList(),
    val pricing: List<Pricing> = ArrayList(),
    val vendor: Vendor = Vendor(),
    val categories: Categories = Categories()
)
