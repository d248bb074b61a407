/*
 * Holds a wallet balance, which Kotlin code can read but never reassign from 0.0.
 */
package za.co.garnero.onecart.model.responseModels

open class GetWalletBalanceResponse {
    val balance: Double = 0.0
}
