/*
 * Serializable holder for one mall's ID, name and isClosed value, plus its stores and three
 * product lists, each starting empty.
 */
package za.co.garnero.onecart.model.responseModels

import java.io.Serializable

open class GetMallHome : Serializable {
    var isClosed: Int = 0
    var mallID: Int = 0
    var mallName = ""
    var stores: List<StoreServerless> = emptyList()
    var promotedProducts: List<ProductServerless> = emptyList()
    var topSellers: List<ProductServerless> = emptyList()
    var dealsProducts: List<ProductServerless> = emptyList()
}
