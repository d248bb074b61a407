/*
 * Orders search products by regular price ascending, and compareValues sorts null prices before
 * any value.
 */
package za.co.garnero.onecart.fragments

import za.co.garnero.onecart.model.responseModels.SearchProduct

class SortByRegularPrice : kotlin.Comparator<SearchProduct> {
    override fun compare(a: SearchProduct, b: SearchProduct): Int =
        compareValues(a.regular_price, b.regular_price)
}
