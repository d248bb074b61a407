/*
 * Drives paging of a category's product grid for StorePageFragment. When the base
 * PaginationScrollListener asks for more, it advances the fragment's shared page counter and
 * reloads with this listener's fixed category id. Only the loading flag can change here; the
 * last-page and API-call flags stay false.
 */
package za.co.garnero.onecart.fragments

import androidx.recyclerview.widget.GridLayoutManager
import za.co.garnero.onecart.helper.PaginationScrollListener

class CategorySearchScrollListener(
    private val fragment: StorePageFragment,
    private val catId: String,
    manager: GridLayoutManager
) : PaginationScrollListener(manager) {
    
    private var isLoading = false
    private var isLastPage = false
    private var isAPiCall = false
    
    override fun loadMoreItems() {
        // The counter lives on the fragment, so this listener and DefaultSearchScrollListener
        // advance the same page number.
        fragment.currentPage = fragment.currentPage + 1
        fragment.loadFirstPage(catId)
    }
    
    override fun isAPiCall(): Boolean = isAPiCall
    
    /**
     * Throws NullPointerException if the fragment has not yet set TOTAL_PAGES.
     */
    override fun getTotalPageCount(): Int = fragment.TOTAL_PAGES!!
    
    override fun isLastPage(): Boolean = isLastPage
    
    override fun isLoading(): Boolean = isLoading
    
    override fun setLoading(isLoading: Boolean) {
        this.isLoading = isLoading
    }
}
