/*
 * Bundles five lists (stores, specials, top sellers, favourites and categories), each starting
 * empty.
 */
package za.co.garnero.onecart.model.responseModels

import java.io.Serializable

open class HomeApiResponse : Serializable {

    var Home_store: List<HomeStore> = mutableListOf()

    var Home_todayspecial: List<HomeTodaySpecial> = mutableListOf()

    var Home_topsellers: List<HomeTopSellers> = mutableListOf()

    /**
     * Shares its element type with Home_topsellers.
     */
    var Home_favouritelist: List<HomeTopSellers> = mutableListOf()

    var Home_category : List<HomeCategory> = mutableListOf()
}
