/*
 * Orders search products by name descending; swapping the arguments puts null names last.
 */
package za.co.garnero.onecart.fragments

import za.co.garnero.onecart.model.responseModels.SearchProduct

class SortByNameDescending : kotlin.Comparator<SearchProduct> {
    override fun compare(a: SearchProduct, b: SearchProduct): Int =
        compareValues(b.name,a.name )
}
