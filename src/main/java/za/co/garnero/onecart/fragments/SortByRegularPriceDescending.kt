/*
 * Orders search products by regular price, highest first; swapping the arguments moves null prices
 * to the end.
 */
package za.co.garnero.onecart.fragments

import za.co.garnero.onecart.model.responseModels.SearchProduct

class SortByRegularPriceDescending : kotlin.Comparator<SearchProduct> {
    override fun compare(a: SearchProduct, b: SearchProduct): Int =
        compareValues(b.regular_price,a.regular_price )
}
