package za.co.garnero.onecart.helper

/**
 * TinyDB keys.
 */
object Constants {
    /** The store whose items a guest put in the cart before signing in. */
    const val STORE_ID_BEFORE_LOGIN = "STORE_ID_BEFORE_LOGIN"

    /** The product note a guest wrote before signing in. */
    const val PRODUCT_NOTE_LOGIN = "PRODUCT_NOTE_LOGIN"
}
