/*
 * Turns a choice from the store sort dialog into a new product order for the StorePageFragment it
 * is given, reading and writing that fragment's fields and views directly. onItemClickSort checks
 * isPersistentSearch first. Search results are then reordered in memory by sortSearchResults. Any
 * other list gets new sort and sort_type values on both storeApiReq and getCategoryWIseProFRequest
 * and is loaded again. Which list is reloaded depends on which RecyclerView or layout is visible
 * and on whether the txtCategory label equals "Categories (" plus the size of categoryList plus
 * ")". Positions 1 to 4 mean price ascending, price descending, name ascending and name
 * descending, and both methods need the fragment to still have its view.
 */
package za.co.garnero.onecart.fragments

import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.SortStoreListDialog
import za.co.garnero.onecart.custom.TfTextView

/**
 * Applies the sort option picked in the store sort dialog and reloads whichever list is currently shown.
 */
class SortItemClickListener(private val storePageFragment: StorePageFragment) : SortStoreListDialog.OnItemClickSort {

    /**
     * Called with the dialog position. Outside persistent search, only pos 1 to 4 are handled, and
     * any other value matches no branch of the when below and changes nothing. The item string is
     * never read: the label text and both sort strings come from pos alone.
     */
    override fun onItemClickSort(
        pos: Int,
        item: String
    ) {
        // Results of a persistent search come from the search service, not from the store
        // requests below, so they are sorted in memory; every other list is fetched again, sorted
        // by the server.
        if (storePageFragment.isPersistentSearch) {
            // The current search results are sorted in place and the method returns, so a
            // persistent search touches none of the request fields, paging flags or visibility
            // changes below.
            sortSearchResults(pos)
            return
        }

        // The four branches share one shape and differ only in the label text and the two sort
        // strings. A change to the flow has to be made in all four to keep them in step.
        when (pos) {
            1 -> {
                // The request held in mCall is cancelled only when it reports isExecuted, and a
                // null mCall skips the step. This happens before the sort fields change, so a call
                // started under the old sort is not left running next to the reload.
                if (storePageFragment.mCall != null) {
                    if (storePageFragment.mCall!!.isExecuted) {
                        storePageFragment.mCall!!.cancel()
                    }
                }
                // position keeps the chosen index on the fragment. It is written only inside these
                // branches, so an unknown pos leaves the previous value in place.
                storePageFragment.position = pos
                // requireView throws IllegalStateException when the fragment has no view, so this
                // handler must only run while the view exists. Every lookup in the branch depends
                // on it.
                storePageFragment.requireView().findViewById<TfTextView>(R.id.txtRelavance).text =
                    "Price(L-H)"

                // Worked values for pos 1: storeApiReq ends up with sort "asc" and sort_type
                // "price".
                storePageFragment.storeApiReq.sort = "asc"
                storePageFragment.storeApiReq.sort_type = "price"

                // Both request objects are set whichever list is on screen. A later switch between
                // the store list and a category list therefore keeps this order without it being
                // chosen again.
                storePageFragment.getCategoryWIseProFRequest.sort_type = "price"
                storePageFragment.getCategoryWIseProFRequest.sort = "asc"

                // Search list case: when rvSearch is visible, results are fetched again through
                // the search calls rather than through the store requests.
                if (storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility == VISIBLE) {
                    // adapter must already exist here or the !! throws. It is emptied and set on
                    // rvSearch again before the request goes out, so the old rows are gone while
                    // the new ones load.
                    storePageFragment.adapter!!.clear()
                    storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).adapter =
                        storePageFragment.adapter
                    // Only rvSearch is left visible. llFullView is looked up with ?. while the
                    // other views are taken as present.
                    storePageFragment.requireView().findViewById<LinearLayout>(R.id.llFullView)?.visibility =
                        GONE
                    storePageFragment.requireView().findViewById<LinearLayout>(R.id.llCateView).visibility =
                        GONE
                    storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility =
                        GONE
                    storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility =
                        VISIBLE
                    storePageFragment.requireView().findViewById<View>(R.id.emptyview_Storepage).visibility =
                        GONE
                    // Paging goes back to page 1 with lastPage and loading cleared, so the
                    // reloaded search starts from its first page instead of continuing the page
                    // count of the old sort.
                    storePageFragment.lastPage = false
                    storePageFragment.loading = false
                    storePageFragment.currentPage = 1

                    // Label check worked through: with 12 entries in categoryList, the text must
                    // read exactly "Categories (12)" to match. Any other text, including the same
                    // words with a different count, takes the else branch.
                    if (storePageFragment.requireView().findViewById<TfTextView>(R.id.txtCategory).text.toString() ==
                        "Categories (" + storePageFragment.categoryList.size + ")") {
                        // A matching label sends callSearchByCategoryAPI with the current catId.
                        // showProgress runs only when baseActivityInstance is not null, but the
                        // call goes out either way.
                        storePageFragment.baseActivityInstance?.showProgress()
                        storePageFragment.callSearchByCategoryAPI(storePageFragment.catId)
                    } else {
                        storePageFragment.baseActivityInstance?.showProgress()
                        // Any other label sends the default search, which is given no category id.
                        storePageFragment.callSearchDefaultAPI()
                    }
                } else {
                    // Outside the search list there are three cases, tried in this order: the full
                    // category view with a matching label, a matching label alone, and any other
                    // label.
                    if (storePageFragment.requireView().findViewById<LinearLayout>(R.id.llFullView)?.visibility == VISIBLE &&
                        storePageFragment.requireView().findViewById<TfTextView>(R.id.txtCategory).text.toString() ==
                        "Categories (" + storePageFragment.categoryList.size + ")") {

                        // With llFullView visible and the label matching, the views are set to the
                        // state they already show and no request is sent. Only the sort fields
                        // written above change in this case.
                        storePageFragment.requireView().findViewById<LinearLayout>(R.id.llFullView)?.visibility =
                            VISIBLE
                        storePageFragment.requireView().findViewById<LinearLayout>(R.id.llCateView).visibility =
                            GONE
                        storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility =
                            GONE
                        storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility =
                            GONE
                        storePageFragment.requireView().findViewById<View>(R.id.emptyview_Storepage).visibility =
                            GONE
                    } else {
                        // Matching label with llFullView not visible: the store-wide list in
                        // rvStoreCategory is rebuilt from scratch.
                        if (storePageFragment.requireView().findViewById<TfTextView>(R.id.txtCategory).text.toString() ==
                            "Categories (" + storePageFragment.categoryList.size + ")") {
                            // loadmoreCat goes back to 0 and loadMore to true, and tempList and
                            // categoryWithProductList are emptied before getStoreApi runs. This
                            // keeps the new response from being appended after items loaded under
                            // the old sort.
                            storePageFragment.loadmoreCat = 0
                            storePageFragment.loadMore = true
                            storePageFragment.setList(0)
                            storePageFragment.tempList.clear()
                            storePageFragment.categoryWithProductList.clear()
                            storePageFragment.requireView().findViewById<LinearLayout>(R.id.llFullView)?.visibility =
                                GONE
                            storePageFragment.requireView().findViewById<LinearLayout>(R.id.llCateView).visibility =
                                GONE
                            storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility =
                                VISIBLE
                            storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility =
                                GONE
                            storePageFragment.requireView().findViewById<View>(R.id.emptyview_Storepage).visibility =
                                GONE
                            // The store request is made last, after the lists are emptied and
                            // rvStoreCategory is the only list left visible.
                            storePageFragment.getStoreApi()
                        }else {
                            // Any other label: the products of the category in catId are reloaded
                            // into rvCate inside llCateView. initCatFullViewAdapter is called
                            // first, and the !! on the next line throws if catFullViewAdapter is
                            // still null after it.
                            storePageFragment.initCatFullViewAdapter()
                            // The adapter is emptied before being set on rvCate, so no rows from
                            // the old order remain when the first page under the new sort arrives.
                            storePageFragment.catFullViewAdapter!!.clear()
                            storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvCate).adapter =
                                storePageFragment.catFullViewAdapter
                            // The page number and paging flags are reset here as well, so the
                            // category product list starts again from its first page under the new
                            // sort.
                            storePageFragment.currentPage = 1
                            storePageFragment.lastPage = false
                            storePageFragment.loading = false
                            storePageFragment.requireView().findViewById<LinearLayout>(R.id.llFullView)?.visibility =
                                GONE
                            storePageFragment.requireView().findViewById<LinearLayout>(R.id.llCateView).visibility =
                                VISIBLE
                            storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility =
                                GONE
                            storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility =
                                GONE
                            storePageFragment.requireView().findViewById<View>(R.id.emptyview_Storepage).visibility =
                                GONE
                            // getProductByCategorySelect is called with catId only after
                            // currentPage is back at 1, so the first request under the new sort
                            // starts from page one.
                            storePageFragment.getProductByCategorySelect(storePageFragment.catId)
                        }
                    }

                }
            }
            // Price from high to low. The flow is the same as pos 1, with sort "desc", sort_type
            // "price" and the label "Price(H-L)".
            2 -> {
                if (storePageFragment.mCall != null) {
                    if (storePageFragment.mCall!!.isExecuted) {
                        storePageFragment.mCall!!.cancel()
                    }
                }

                storePageFragment.position = pos
                storePageFragment.requireView().findViewById<TfTextView>(R.id.txtRelavance).text =
                    "Price(H-L)"

                storePageFragment.storeApiReq.sort = "desc"
                storePageFragment.storeApiReq.sort_type = "price"

                // getCategoryWIseProFRequest receives the same pair as storeApiReq, "price" and
                // "desc", so both loading paths agree.
                storePageFragment.getCategoryWIseProFRequest.sort_type = "price"
                storePageFragment.getCategoryWIseProFRequest.sort = "desc"

                // Search list case again: the adapter is cleared, paging is reset and the search
                // is sent again under the descending price order.
                if (storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility == VISIBLE) {
                    storePageFragment.adapter!!.clear()
                    storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).adapter =
                        storePageFragment.adapter
                    storePageFragment.requireView().findViewById<LinearLayout>(R.id.llFullView)?.visibility =
                        GONE
                    storePageFragment.requireView().findViewById<LinearLayout>(R.id.llCateView).visibility =
                        GONE
                    storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility =
                        GONE
                    storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility =
                        VISIBLE
                    storePageFragment.requireView().findViewById<View>(R.id.emptyview_Storepage).visibility =
                        GONE
                    storePageFragment.lastPage = false
                    storePageFragment.loading = false
                    storePageFragment.currentPage = 1

                    // Same label rule as in pos 1: the exact text "Categories (N)", with N the
                    // current size of categoryList, selects the category search with catId.
                    if (storePageFragment.requireView().findViewById<TfTextView>(R.id.txtCategory).text.toString() ==
                        "Categories (" + storePageFragment.categoryList.size + ")") {
                        storePageFragment.baseActivityInstance?.showProgress()
                        storePageFragment.callSearchByCategoryAPI(storePageFragment.catId)
                    } else {
                        storePageFragment.baseActivityInstance?.showProgress()
                        storePageFragment.callSearchDefaultAPI()
                    }
                } else {
                    if (storePageFragment.requireView().findViewById<LinearLayout>(R.id.llFullView).visibility == VISIBLE &&
                        storePageFragment.requireView().findViewById<TfTextView>(R.id.txtCategory).text.toString() ==
                        "Categories (" + storePageFragment.categoryList.size + ")") {

                        // Full category view with a matching label: only visibility is set and no
                        // request is made, as in pos 1.
                        storePageFragment.requireView().findViewById<LinearLayout>(R.id.llFullView)?.visibility =
                            VISIBLE
                        storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility =
                            GONE
                        storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility =
                            GONE
                        storePageFragment.requireView().findViewById<LinearLayout>(R.id.llCateView).visibility =
                            GONE
                        storePageFragment.requireView().findViewById<View>(R.id.emptyview_Storepage).visibility =
                            GONE
                    } else {
                        if (storePageFragment.requireView().findViewById<TfTextView>(R.id.txtCategory).text.toString() ==
                            "Categories (" + storePageFragment.categoryList.size + ")") {

                            // The store-wide reset from pos 1 is repeated: counters and both lists
                            // are cleared before getStoreApi.
                            storePageFragment.loadmoreCat = 0
                            storePageFragment.loadMore = true
                            storePageFragment.setList(0)
                            storePageFragment.tempList.clear()
                            storePageFragment.categoryWithProductList.clear()

                            storePageFragment.requireView().findViewById<LinearLayout>(R.id.llFullView)?.visibility =
                                GONE
                            storePageFragment.requireView().findViewById<LinearLayout>(R.id.llCateView).visibility =
                                GONE
                            storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility =
                                VISIBLE
                            storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility =
                                GONE
                            storePageFragment.requireView().findViewById<View>(R.id.emptyview_Storepage).visibility =
                                GONE
                            storePageFragment.getStoreApi()
                        }else {
                            // Category reload for pos 2. The adapter is prepared and paging reset
                            // before getProductByCategorySelect, in the same order as pos 1.
                            storePageFragment.initCatFullViewAdapter()
                            storePageFragment.catFullViewAdapter!!.clear()
                            storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvCate).adapter =
                                storePageFragment.catFullViewAdapter

                            storePageFragment.currentPage = 1
                            storePageFragment.lastPage = false
                            storePageFragment.loading = false

                            storePageFragment.requireView().findViewById<LinearLayout>(R.id.llFullView)?.visibility =
                                GONE
                            storePageFragment.requireView().findViewById<LinearLayout>(R.id.llCateView).visibility =
                                VISIBLE
                            storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility =
                                GONE
                            storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility =
                                GONE
                            storePageFragment.requireView().findViewById<View>(R.id.emptyview_Storepage).visibility =
                                GONE

                            storePageFragment.getProductByCategorySelect(storePageFragment.catId)
                        }
                    }

                }
            }
            // Name from A to Z: sort "asc", sort_type "name" and the label "Name(A-Z)", which is
            // the same text sortSearchResults writes for pos 3.
            3 -> {
                if (storePageFragment.mCall != null) {
                    if (storePageFragment.mCall!!.isExecuted) {
                        storePageFragment.mCall!!.cancel()
                    }
                }


                storePageFragment.position = pos
                storePageFragment.requireView().findViewById<TfTextView>(R.id.txtRelavance).text =
                    "Name(A-Z)"

                storePageFragment.storeApiReq.sort = "asc"
                storePageFragment.storeApiReq.sort_type = "name"

                // The category request gets sort_type "name" with "asc", matching storeApiReq set
                // just above.
                storePageFragment.getCategoryWIseProFRequest.sort_type = "name"
                storePageFragment.getCategoryWIseProFRequest.sort = "asc"

                // Search list visible: cleared and searched again through callSearchByCategoryAPI
                // or callSearchDefaultAPI, chosen by the label check below.
                if (storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility == VISIBLE) {
                    storePageFragment.adapter!!.clear()
                    storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).adapter =
                        storePageFragment.adapter
                    storePageFragment.requireView().findViewById<LinearLayout>(R.id.llFullView)?.visibility =
                        GONE
                    storePageFragment.requireView().findViewById<LinearLayout>(R.id.llCateView).visibility =
                        GONE
                    storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility =
                        GONE
                    storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility =
                        VISIBLE
                    storePageFragment.requireView().findViewById<View>(R.id.emptyview_Storepage).visibility =
                        GONE
                    storePageFragment.lastPage = false
                    storePageFragment.loading = false
                    storePageFragment.currentPage = 1

                    // A matching label makes the search carry catId; any other label uses the
                    // default search.
                    if (storePageFragment.requireView().findViewById<TfTextView>(R.id.txtCategory).text.toString() ==
                        "Categories (" + storePageFragment.categoryList.size + ")") {
                        storePageFragment.baseActivityInstance?.showProgress()
                        storePageFragment.callSearchByCategoryAPI(storePageFragment.catId)
                    } else {
                        storePageFragment.baseActivityInstance?.showProgress()
                        storePageFragment.callSearchDefaultAPI()
                    }
                } else {
                    // The three non-search cases follow in the same order as pos 1, and the first,
                    // with llFullView visible, sends no request.
                    if (storePageFragment.requireView().findViewById<LinearLayout>(R.id.llFullView)?.visibility == VISIBLE &&
                        storePageFragment.requireView().findViewById<TfTextView>(R.id.txtCategory).text.toString() ==
                        "Categories (" + storePageFragment.categoryList.size + ")") {

                        storePageFragment.requireView().findViewById<LinearLayout>(R.id.llFullView)?.visibility =
                            VISIBLE
                        storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility =
                            GONE
                        storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility =
                            GONE
                        storePageFragment.requireView().findViewById<LinearLayout>(R.id.llCateView).visibility =
                            GONE
                        storePageFragment.requireView().findViewById<View>(R.id.emptyview_Storepage).visibility =
                            GONE
                    } else {
                        if (storePageFragment.requireView().findViewById<TfTextView>(R.id.txtCategory).text.toString() ==
                            "Categories (" + storePageFragment.categoryList.size + ")") {
                            // Store-wide reset for name order: loadmoreCat 0, loadMore true,
                            // setList(0), then both product lists are emptied.
                            storePageFragment.loadmoreCat = 0
                            storePageFragment.loadMore = true
                            storePageFragment.setList(0)
                            storePageFragment.tempList.clear()
                            storePageFragment.categoryWithProductList.clear()
                            storePageFragment.requireView().findViewById<LinearLayout>(R.id.llFullView)?.visibility =
                                GONE
                            storePageFragment.requireView().findViewById<LinearLayout>(R.id.llCateView).visibility =
                                GONE
                            storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility =
                                VISIBLE
                            storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility =
                                GONE
                            storePageFragment.requireView().findViewById<View>(R.id.emptyview_Storepage).visibility =
                                GONE
                            // The store list reloads with storeApiReq now holding "asc" and
                            // "name".
                            storePageFragment.getStoreApi()
                        }else {

                            // Category products reload into rvCate. The adapter is initialised and
                            // cleared before paging is reset and the request is made.
                            storePageFragment.initCatFullViewAdapter()
                            storePageFragment.catFullViewAdapter!!.clear()
                            storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvCate).adapter =
                                storePageFragment.catFullViewAdapter

                            storePageFragment.currentPage = 1
                            storePageFragment.lastPage = false
                            storePageFragment.loading = false

                            storePageFragment.requireView().findViewById<LinearLayout>(R.id.llFullView)?.visibility =
                                GONE
                            storePageFragment.requireView().findViewById<LinearLayout>(R.id.llCateView).visibility =
                                VISIBLE
                            storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility =
                                GONE
                            storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility =
                                GONE
                            storePageFragment.requireView().findViewById<View>(R.id.emptyview_Storepage).visibility =
                                GONE

                            // The request goes out with currentPage 1 and the name ascending sort
                            // already on getCategoryWIseProFRequest.
                            storePageFragment.getProductByCategorySelect(storePageFragment.catId)
                        }
                    }

                }
            }
            // Name from Z to A: sort "desc", sort_type "name" and the label "Name(Z-A)", the same
            // text sortSearchResults writes for pos 4.
            4 -> {
                if (storePageFragment.mCall != null) {
                    if (storePageFragment.mCall!!.isExecuted) {
                        storePageFragment.mCall!!.cancel()
                    }
                }

                storePageFragment.position = pos
                storePageFragment.requireView().findViewById<TfTextView>(R.id.txtRelavance).text =
                    "Name(Z-A)"

                storePageFragment.storeApiReq.sort = "desc"
                storePageFragment.storeApiReq.sort_type = "name"

                // Both request objects hold "name" and "desc" after these lines, whichever list is
                // reloaded below.
                storePageFragment.getCategoryWIseProFRequest.sort_type = "name"
                storePageFragment.getCategoryWIseProFRequest.sort = "desc"

                // Search list case for reverse name order, with the same clear, paging reset and
                // progress call as the other branches.
                if (storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility == VISIBLE) {
                    storePageFragment.adapter!!.clear()
                    storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).adapter =
                        storePageFragment.adapter
                    storePageFragment.requireView().findViewById<LinearLayout>(R.id.llFullView)?.visibility =
                        GONE
                    storePageFragment.requireView().findViewById<LinearLayout>(R.id.llCateView).visibility =
                        GONE
                    storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility =
                        GONE
                    storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility =
                        VISIBLE
                    storePageFragment.requireView().findViewById<View>(R.id.emptyview_Storepage).visibility =
                        GONE
                    storePageFragment.lastPage = false
                    storePageFragment.loading = false
                    storePageFragment.currentPage = 1

                    // Label rule as before: an exact "Categories (N)" match sends catId with the
                    // search.
                    if (storePageFragment.requireView().findViewById<TfTextView>(R.id.txtCategory).text.toString() ==
                        "Categories (" + storePageFragment.categoryList.size + ")") {
                        storePageFragment.baseActivityInstance?.showProgress()
                        storePageFragment.callSearchByCategoryAPI(storePageFragment.catId)
                    } else {
                        storePageFragment.baseActivityInstance?.showProgress()
                        storePageFragment.callSearchDefaultAPI()
                    }
                } else {
                    // Full category view with a matching label: views are set and nothing is
                    // requested.
                    if (storePageFragment.requireView().findViewById<LinearLayout>(R.id.llFullView)?.visibility == VISIBLE &&
                        storePageFragment.requireView().findViewById<TfTextView>(R.id.txtCategory).text.toString() ==
                        "Categories (" + storePageFragment.categoryList.size + ")") {

                        storePageFragment.requireView().findViewById<LinearLayout>(R.id.llFullView)?.visibility =
                            VISIBLE
                        storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility =
                            GONE
                        storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility =
                            GONE
                        storePageFragment.requireView().findViewById<LinearLayout>(R.id.llCateView).visibility =
                            GONE
                        storePageFragment.requireView().findViewById<View>(R.id.emptyview_Storepage).visibility =
                            GONE
                    } else {
                        if (storePageFragment.requireView().findViewById<TfTextView>(R.id.txtCategory).text.toString() ==
                            "Categories (" + storePageFragment.categoryList.size + ")") {
                            // Store-wide reset before getStoreApi, identical to the other three
                            // branches.
                            storePageFragment.loadmoreCat = 0
                            storePageFragment.loadMore = true
                            storePageFragment.setList(0)
                            storePageFragment.tempList.clear()
                            storePageFragment.categoryWithProductList.clear()
                            storePageFragment.requireView().findViewById<LinearLayout>(R.id.llFullView)?.visibility =
                                GONE
                            storePageFragment.requireView().findViewById<LinearLayout>(R.id.llCateView).visibility =
                                GONE
                            storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility =
                                VISIBLE
                            storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility =
                                GONE
                            storePageFragment.requireView().findViewById<View>(R.id.emptyview_Storepage).visibility =
                                GONE
                            // The store list is requested with "desc" and "name" on storeApiReq.
                            storePageFragment.getStoreApi()
                        }else {

                            // Category reload. initCatFullViewAdapter must leave
                            // catFullViewAdapter non-null, or the !! on the next line throws.
                            storePageFragment.initCatFullViewAdapter()
                            storePageFragment.catFullViewAdapter!!.clear()
                            storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvCate).adapter =
                                storePageFragment.catFullViewAdapter

                            storePageFragment.currentPage = 1
                            storePageFragment.lastPage = false
                            storePageFragment.loading = false

                            storePageFragment.requireView().findViewById<LinearLayout>(R.id.llFullView)?.visibility =
                                GONE
                            storePageFragment.requireView().findViewById<LinearLayout>(R.id.llCateView).visibility =
                                VISIBLE
                            storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility =
                                GONE
                            storePageFragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility =
                                GONE
                            storePageFragment.requireView().findViewById<View>(R.id.emptyview_Storepage).visibility =
                                GONE

                            // The first page of the selected category is requested under the
                            // reverse name order.
                            storePageFragment.getProductByCategorySelect(storePageFragment.catId)
                        }
                    }

                }

            }
        }
    }

    /**
     * Reorders the search results the fragment already holds, with no network call, and rebuilds
     * the adapter from them. No paging state is reset, position is not stored and neither request
     * object is changed, so this sort is not carried into storeApiReq or
     * getCategoryWIseProFRequest.
     */
    private fun sortSearchResults(pos: Int) {
        val fragment = storePageFragment
        // A pos outside 1 to 4 shows a warning toast through getBaseActivity, and the !! requires
        // that call to return an activity.
        when (pos) {
            1 -> {
                // fragment.view!! throws NullPointerException when the view is gone. The price
                // labels here read "Price(Low-High)" and "Price(High-Low)", unlike "Price(L-H)"
                // and "Price(H-L)" on the server-sorted path.
                fragment.view!!.findViewById<TfTextView>(R.id.txtRelavance).text = "Price(Low-High)"
                val searchProducts = fragment.getSearchResultsProductsList()
                // Lists of zero or one item skip the sort. sortBy reorders the MutableList in
                // place and is stable, so items with equal prices keep their relative order.
                // Example: prices 30, 10, 20 become 10, 20, 30.
                if (searchProducts.size > 1)
                    searchProducts.sortBy { it.price }
                // adapter!! requires the search adapter to exist before a sort is chosen.
                fragment.adapter!!.let { adapter ->
                    with(adapter) {
                        // hashMapTest is cleared together with the items, so nothing from the old
                        // order is still in it when updateQuantityHashMap runs after addAll.
                        hashMapTest.clear()
                        // clear comes before addAll, so the list is replaced rather than doubled.
                        clear()
                        setSearchFlag(true)
                        // addAll calls getSearchResultsProductsList again instead of using
                        // searchProducts, so the new order reaches the adapter only if that call
                        // returns the same list that was just sorted.
                        addAll(fragment.getSearchResultsProductsList())
                        updateQuantityHashMap()
                        // notifyDataSetChanged redraws every row, since the whole content may have
                        // moved.
                        notifyDataSetChanged()
                    }
                }
            }
            2 -> {
                fragment.view!!.findViewById<TfTextView>(R.id.txtRelavance).text = "Price(High-Low)"
                val searchProducts = fragment.getSearchResultsProductsList()
                if (searchProducts.size > 1)
                    // Descending by price, also stable for ties. Example: prices 10, 30, 20 come
                    // out as 30, 20, 10.
                    searchProducts.sortByDescending { it.price }
                fragment.adapter!!.let { adapter ->
                    with(adapter) {
                        hashMapTest.clear()
                        clear()
                        setSearchFlag(true)
                        addAll(fragment.getSearchResultsProductsList())
                        updateQuantityHashMap()
                        notifyDataSetChanged()
                    }
                }
            }
            3 -> {
                fragment.view!!.findViewById<TfTextView>(R.id.txtRelavance).text = "Name(A-Z)"
                val searchProducts = fragment.getSearchResultsProductsList()
                if (searchProducts.size > 1)
                    // Ascending by name. Example: Pear, Apple, Fig become Apple, Fig, Pear, and
                    // the adapter is then rebuilt in the same order of steps as for price.
                    searchProducts.sortBy { it.name }
                fragment.adapter!!.let { adapter ->
                    with(adapter) {
                        hashMapTest.clear()
                        clear()
                        setSearchFlag(true)
                        addAll(fragment.getSearchResultsProductsList())
                        updateQuantityHashMap()
                        notifyDataSetChanged()
                    }
                }
            }
            4 -> {
                fragment.view!!.findViewById<TfTextView>(R.id.txtRelavance).text = "Name(Z-A)"
                val searchProducts = fragment.getSearchResultsProductsList()
                if (searchProducts.size > 1)
                    // Reverse name order. Example: Apple, Fig, Pear become Pear, Fig, Apple before
                    // the same adapter rebuild runs.
                    searchProducts.sortByDescending { it.name }
                fragment.adapter!!.let { adapter ->
                    with(adapter) {
                        hashMapTest.clear()
                        clear()
                        setSearchFlag(true)
                        addAll(fragment.getSearchResultsProductsList())
                        updateQuantityHashMap()
                        notifyDataSetChanged()
                    }
                }
            }
            else -> MDToast.makeText(fragment.getBaseActivity()!!, "Sort by else", MDToast.TYPE_WARNING, MDToast.LENGTH_LONG).show()
        }
    }
}
