/*
 * Passes cart add and remove events from SearchAdapter to the StorePageFragment cart API methods,
 * together with the callback that changes the product's shown quantity.
 */
package za.co.garnero.onecart.fragments

import za.co.garnero.onecart.adapter.SearchAdapter

internal class SearchFullViewListener(private val fragment: StorePageFragment) : SearchAdapter.OnAddToCart {
    override fun onAddToCart(
        productID: Int,
        position: Int,
        storeID: Int,
        productName: String,
        productImgURL: String,
        price: Double,
        quantity: Int,
        incrementQuantityForProduct: (Int) -> Unit
    ) {
        // The argument order differs from this method's own: position moves to after price, just
        // before quantity.
        fragment.addToCartAPI(
            productID, storeID, productName,
            productImgURL, price, position, quantity, incrementQuantityForProduct
        )
    }

    override fun onRemoveCart(
        productID: Int,
        position: Int,
        storeID: Int,
        productName: String,
        productImgURL: String,
        price: Double,
        decrementQuantityForProduct: (Int) -> Unit
    ) {
        // Unlike the add call, the arguments are passed in the same order as this method receives
        // them.
        fragment.removeFromCartAPI(
            productID, position, storeID, productName, productImgURL, price,
            decrementQuantityForProduct
        )
    }
}
