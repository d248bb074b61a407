/*
 * Drives paging for the store's default product grid, as the category listener does. The
 * difference is that each load uses the current store's root category id. Only the loading flag
 * changes here; the last-page and API-call flags stay false.
 */
package za.co.garnero.onecart.fragments

import androidx.recyclerview.widget.GridLayoutManager
import za.co.garnero.onecart.helper.PaginationScrollListener

class DefaultSearchScrollListener(
    private val fragment: StorePageFragment,
    manager: GridLayoutManager
) : PaginationScrollListener(manager) {
    
    private var isLoading = false
    private var isLastPage = false
    private var isAPiCall = false
    
    override fun loadMoreItems() {
        fragment.currentPage = fragment.currentPage + 1
        // If currentStore is null, the safe call gives null and toString() turns it into the text
        // "null", which is then passed on as the id.
        fragment.loadFirstPage(fragment.currentStore?.rootCategoryID.toString())
    }
    
    override fun isAPiCall(): Boolean = isAPiCall
    
    override fun getTotalPageCount(): Int = fragment.TOTAL_PAGES!!
    
    override fun isLastPage(): Boolean = isLastPage
    
    override fun isLoading(): Boolean = isLoading
    
    override fun setLoading(isLoading: Boolean) {
        this.isLoading = isLoading
    }
}
