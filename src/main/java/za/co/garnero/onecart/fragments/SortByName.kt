/*
 * Orders search products by name ascending, and compareValues puts null names first.
 */
package za.co.garnero.onecart.fragments

import za.co.garnero.onecart.model.responseModels.SearchProduct

class SortByName : kotlin.Comparator<SearchProduct> {
    override fun compare(a: SearchProduct, b: SearchProduct): Int =
        compareValues(a.name, b.name)
}
