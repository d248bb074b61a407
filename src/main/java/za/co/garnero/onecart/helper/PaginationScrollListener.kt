package za.co.garnero.onecart.helper

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Loads the next page when the list shows its last item, unless a page is loading,
 * the last page has been reached, or an API call is running.
 *
 * A listener that keeps its own loading flag through setLoading has it set before loadMoreItems
 * and cleared once the list has grown; the others set and clear their flag themselves.
 */
abstract class PaginationScrollListener(private val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {

    /** The item count when the last page was asked for; -1 while no page is on its way. */
    private var itemCountAtLoad = -1

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        val visibleItemCount = layoutManager.childCount
        val totalItemCount = layoutManager.itemCount
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

        if (itemCountAtLoad != -1 && totalItemCount != itemCountAtLoad) {
            itemCountAtLoad = -1
            setLoading(false)
        }

        if (!isLoading() && !isLastPage() && !isAPiCall()) {
            if (visibleItemCount + firstVisibleItemPosition >= totalItemCount && firstVisibleItemPosition >= 0) {
                itemCountAtLoad = totalItemCount
                setLoading(true)
                loadMoreItems()
            }
        }
    }

    abstract fun loadMoreItems()

    abstract fun isLastPage(): Boolean

    abstract fun isLoading(): Boolean

    open fun getTotalPageCount(): Int = 0

    open fun isAPiCall(): Boolean = false

    open fun setLoading(isLoading: Boolean) {}
}
