/*
 * Describes one loyalty card with IDs, names, type, nickname, number and image URL.
 */
package za.co.garnero.onecart.model.responseModels

open class LoyaltyCard {
    var ID: Int = 0
    var name: String = ""
    var loyaltyCardID: String = ""
    var loyaltyCardTypeID: String = ""
    var loyaltyCardType: String = ""
    var nickname: String = ""
    /**
     * This is the only nullable field: it starts empty but may hold null, so readers must check.
     */
    var cardNumber: String? = ""
    var imgURL: String = ""
}
