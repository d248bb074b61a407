/*
 * Handles search responses for the store page. A 200 status with products passes the response to
 * the fragment's adapter setup. A 200 with no products marks paging as finished, and on the first
 * page it swaps the content views for an empty state with a search image and message. A null
 * status opens an alert dialog while the activity is alive, and any other status only closes
 * progress.
 */
package za.co.garnero.onecart.fragments

import android.util.Log
import android.widget.LinearLayout
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.app.kotlinbasews.custom.TfButton
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.SearchApiResponse
import za.co.garnero.onecart.model.serviceController.ProductService

class StorePageSearchListener(private val fragment: StorePageFragment) : ProductService.SearchListener {

    override fun onGetSearch(it: BaseResponse<SearchApiResponse>) {
        fragment.baseActivityInstance?.closeProgress()
        if (it.status != null) {
            if (it.status == "200") {
                if (it.details?.search_product != null && it.details!!.search_product!!.isNotEmpty()) {
                    fragment.setCommonResponseAdapterSearch(it, "searchDefault")
                } else {
                    // lastPage and loading are both set true on any empty result, whatever the
                    // page number, so the paging state records the end even after earlier pages
                    // returned items.
                    fragment.lastPage = true
                    fragment.loading = true
                    fragment.baseActivityInstance?.closeProgress()
                    // Only an empty first page switches to the empty view. For example, an empty
                    // page 3 leaves the results from pages 1 and 2 on screen.
                    if (fragment.currentPage == 1) {
                        fragment.requireView().findViewById<LinearLayout>(R.id.llFullView)?.visibility =
                            View.GONE
                        fragment.requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility =
                            View.GONE
                        fragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility =
                            View.GONE
                        fragment.requireView().findViewById<LinearLayout>(R.id.llCateView).visibility =
                            View.GONE
                        fragment.requireView().findViewById<View>(R.id.emptyview_Storepage).visibility =
                            View.VISIBLE
                        // The empty view's button is hidden, so a search with no results shows
                        // only the image and the text.
                        fragment.requireView()
                            .findViewById<TfButton>(R.id.btnEmptyview_empty).visibility =
                            View.GONE
                        fragment.requireView()
                            .findViewById<AppCompatImageView>(R.id.imgNoResults)
                            .setImageResource(R.drawable.search)
                        fragment.requireView()
                            .findViewById<TfTextView>(R.id.txtNoResults).text =
                            "Whoops, unfortunately we couldn't find what you were looking for"
                    }
                }
            }
        } else {
            if (fragment.baseActivityInstance != null && !fragment.baseActivityInstance!!.isFinishing) {
                Functions.openAlertDialog(fragment.baseActivityInstance!!)
            }
            Log.e("ECONNRESET", "ECONNRESET")
        }
    }

    /**
     * On a failed request only the progress indicator is closed, and the current view is left as
     * it was.
     */
    override fun onError() {
        fragment.baseActivityInstance?.closeProgress()
    }

}
