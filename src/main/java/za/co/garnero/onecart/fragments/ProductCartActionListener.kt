/*
 * Adapts CategoryAdapter's cart events to StorePageFragment. Add and remove taps are forwarded,
 * together with the product details and the callback that updates the row's quantity. View-more
 * taps are ignored.
 */
package za.co.garnero.onecart.fragments

import za.co.garnero.onecart.adapter.CategoryAdapter

class ProductCartActionListener(
    private val fragment: StorePageFragment
) : CategoryAdapter.OnAddToCart {
    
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
        // The adapter's quantity is passed on as selectedQuantity. The increment callback is
        // handed over unchanged, so the fragment decides when it runs.
        fragment.addToCartAPI(
            id = productID,
            storeId = storeID,
            name = productName,
            productImageUrl = productImgURL,
            price = price,
            position = position,
            selectedQuantity = quantity,
            incrementQuantityForProduct = incrementQuantityForProduct
        )
    }
    
    /**
     * View-more taps do nothing here.
     */
    override fun onViewMoreItems(categoryId: String) {
    }
    
    override fun onRemoveCart(
        productID: Int,
        position: Int,
        storeID: Int,
        productName: String,
        imageUrl: String,
        price: Double,
        vendorID: String,
        decrementQuantityForProduct: (Int) -> Unit
    ) {
        // vendorID is not passed on. The image URL is passed as imgURI.
        fragment.removeFromCartAPI(
            ProductID = productID,
            position = position,
            storeID = storeID,
            name = productName,
            imgURI = imageUrl,
            price = price,
            decrementQuantityForProduct = decrementQuantityForProduct
        )
    }
}
