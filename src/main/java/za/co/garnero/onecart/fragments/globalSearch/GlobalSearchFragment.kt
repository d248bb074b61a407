/*
 * Runs a product search against two search indices at once and shows either query suggestions or
 * products grouped by vendor, and lets the user add or remove those products from the cart.
 * onViewCreated limits the products query to the stores of the current mall, wires the search box,
 * suggestion list and searcher together, and fires the first search. Each response fills the
 * suggestion list from the first result and parses the second into AlgoliaProduct objects.
 * getVendorsFromProductsList then groups those products by vendor, prices each at the matching
 * home store, and hands only vendors that have such a store to the results adapter. Cart callbacks
 * from that adapter call the cart service, refresh the cart and report conversions, and a 401
 * status from any cart call signs the user out.
 */
package za.co.garnero.onecart.fragments.globalSearch

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.algolia.instantsearch.core.connection.ConnectionHandler
import com.algolia.instantsearch.core.searcher.connectView
import com.algolia.instantsearch.helper.android.list.autoScrollToStart
import com.algolia.instantsearch.helper.searchbox.connectView
import com.algolia.instantsearch.helper.searchbox.SearchBoxConnector
import com.algolia.instantsearch.helper.searcher.SearcherMultipleIndex
import com.algolia.instantsearch.insights.Insights
import com.algolia.instantsearch.insights.event.EventObjects
import com.algolia.search.client.ClientSearch
import com.algolia.search.model.APIKey
import com.algolia.search.model.ApplicationID
import com.algolia.search.model.IndexName
import com.algolia.search.model.ObjectID
import com.algolia.search.model.multipleindex.IndexQuery
import com.algolia.search.model.response.ResponseSearch
import com.algolia.search.model.search.Query
import com.app.kotlinbasews.custom.TfButton
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import io.ktor.client.features.logging.LogLevel

import kotlinx.serialization.json.JsonObject

import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.globalSearch.AllStoresSearchResultsAdapter
import za.co.garnero.onecart.adapter.globalSearch.SuggestionAdapter
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.fragments.BaseFragment
import za.co.garnero.onecart.helper.AppConstants
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SegmentAnalytics
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.globalSearch.AlgoliaProduct
import za.co.garnero.onecart.model.globalSearch.Categories
import za.co.garnero.onecart.model.globalSearch.Pricing
import za.co.garnero.onecart.model.globalSearch.ProductItem
import za.co.garnero.onecart.model.globalSearch.Stock
import za.co.garnero.onecart.model.globalSearch.SuggestionItem
import za.co.garnero.onecart.model.globalSearch.Vendor
import za.co.garnero.onecart.model.reqPojo.AddToCartReqServerless
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.GetCartApiResponse
import za.co.garnero.onecart.model.responseModels.StoreServerless
import za.co.garnero.onecart.model.responseModels.carts.ModifyCartResponse
import za.co.garnero.onecart.model.serviceController.CartService
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.SignInActivity

/**
 * Implements the results adapter's cart callbacks and the custom search box's submit and change
 * callbacks, so all cart and visibility handling for this screen runs here.
 */
class GlobalSearchFragment : BaseFragment,
    AllStoresSearchResultsAdapter.OnAddToCart,
    CustomSearchBox.QueryTextListener {
    /**
     * Built in onViewCreated with showSearchResults as its click handler, so tapping a suggestion
     * runs that lambda.
     */
    lateinit var adapterSuggestions: SuggestionAdapter
    /**
     * Created in onViewCreated before the first search is fired, because every products response
     * is routed into it through getVendorsFromProductsList.
     */
    lateinit var allStoresResultsAdapter: AllStoresSearchResultsAdapter
    /**
     * Assigned in onViewCreated after initViews. The click listeners set in initViews read it only
     * when tapped, so they never see it uninitialised.
     */
    lateinit var searchBoxView: CustomSearchBox
    /**
     * Insights configuration passed to Insights.register in onViewCreated.
     */
    private val configuration = Insights.Configuration(5000, 5000)

    // Configure the Algolia client
    private val client = ClientSearch(
        ApplicationID(AppConstants.ALGOLIA_APP_ID),
        APIKey(AppConstants.ALGOLIA_API_KEY),
        LogLevel.ALL
    )

    // The indices to search: query suggestions first, products second
    private val searcher = SearcherMultipleIndex(
        client, listOf(
            IndexQuery(IndexName("products_query_suggestions"), Query(hitsPerPage = 70)),
            IndexQuery(IndexName("products"), Query(hitsPerPage = 150, analytics = true, clickAnalytics = true))
        )
    )

    // Search box connector bound to the multiple index searcher
    private val searchBox = SearchBoxConnector(searcher)
    /**
     * Collects every connection made in onViewCreated so that onDestroyView and onDestroy can
     * disconnect them all with one clear call.
     */
    private val connection = ConnectionHandler(searchBox)
    /**
     * Products parsed from the latest products hits. serializeProductsFromHits rebuilds it on each
     * response, and onResume empties it.
     */
    private var productsList: MutableList<AlgoliaProduct> = ArrayList()
    /**
     * Vendor id to Vendor. Insertion order is kept, so vendors appear in the order their first
     * product appears in the hits.
     */
    private var vendorsMap: MutableMap<String, Vendor> = LinkedHashMap()
    /**
     * Query ID of the latest non-empty products result. It is copied into each ProductItem and
     * decides which conversion event addToCartAPI sends.
     */
    var queryID = ""
    /**
     * Suggestions rebuilt from the first index result. It is cleared only when new suggestion hits
     * arrive, so an empty suggestion result leaves the previous list in place.
     */
    private var suggestionsList: MutableList<SuggestionItem.Suggestion> = ArrayList()
    /**
     * Stores of the current mall, read from shared preferences in onViewCreated. It feeds both the
     * products filter and the per-vendor price lookup.
     */
    var homeStoreList = mutableListOf<StoreServerless>()

    constructor() : super() {
        baseActivity = activity as BaseActivity?
    }

    constructor(activity: BaseActivity) : super() {
        baseActivity = activity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_global_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The progress shown here is closed either by the response callback or by
        // closeProgressOnError.
        baseActivity!!.showProgress()
        initViews()
        allStoresResultsAdapter = AllStoresSearchResultsAdapter(baseActivity!!)
        // Only home entries whose mallID equals the current mall ID contribute stores. If nothing
        // is stored, the list stays empty, no filter is set, and no vendor can later get a
        // matching home store.
        val homestores = SharedPrefManager.getMallHome(baseActivity!!)
        if (homestores != null) {
            homeStoreList = ArrayList()
            val mallID = PrefUtils.getCurrentMallID(baseActivityInstance)
            homestores.forEach { home ->
                if (home.mallID == mallID) homeStoreList.addAll(home.stores)
            }
        }

        // Builds one OR filter over the home store IDs. For store IDs 12 and 34 the loop gives
        // "pricing.storeId:12 OR pricing.storeId:34", with no trailing OR after the last one.
        val queryBuilder = StringBuilder()
        for (i in homeStoreList.indices) {
            if (i != homeStoreList.size - 1) {
                queryBuilder.append("pricing.storeId:" + homeStoreList[i].storeID + " OR ")
            } else {
                queryBuilder.append("pricing.storeId:" + homeStoreList[i].storeID)
            }
        }

        val filterList = queryBuilder.toString()
        // An empty home store list gives a blank string, and then no filter is set. The filter
        // goes on queries[1], the products query, and must be set before searchAsync so the first
        // search already uses it.
        if (filterList.isNotBlank()) {
            searcher.queries[1].query.filters = filterList
        }

        // Registers the insights client for the "products" index. addToCartAPI later fetches it
        // with Insights.shared("products").
        Insights.register(
            baseActivityInstance!!,
            AppConstants.ALGOLIA_APP_ID,
            AppConstants.ALGOLIA_API_KEY,
            "products",
            configuration
        )

        // send events one at a time instead of batching them
        Insights.shared()?.minBatchSize = 1
        adapterSuggestions = SuggestionAdapter(showSearchResults)
        // Wraps the layout's SearchView. This must run before the connectView calls below, which
        // bind to searchBoxView.
        searchBoxView = CustomSearchBox(requireView().findViewById(R.id.searchView)!!, this)


        // Binds the search box connector to the view, so text changes in the view become new
        // queries on the searcher.
        connection += searchBox connectView searchBoxView
        // Subscribed here and unsubscribed in onDestroyView with the same lambda instance, which
        // is why it is stored in a field.
        searcher.error.subscribe(closeProgressOnError)
        // Runs on each searcher response. The list this lambda returns goes to submitList, and it
        // is always the empty suggestions list. The real suggestions reach the adapter through
        // setSuggestionsData.
        connection += searcher.connectView(adapterSuggestions::submitList) { response ->
            if (response != null) {
                val suggestions = mutableListOf<SuggestionItem.Suggestion>()
                // results[0] belongs to the suggestions index because it is listed first in the
                // searcher, and results[1] belongs to products. Changing the index order would
                // swap them.
                val suggestionsQueryList = response.results[0].hits

                if (suggestionsQueryList.isNotEmpty()) {
                    suggestionsList.clear()

                    suggestionsQueryList.forEach { hit ->
                        val query =
                            hit.json.getPrimitive("query").content
                        // Highlight data is optional, so getObjectOrNull yields null instead of
                        // failing when a hit has none.
                        val highLight: JsonObject? = hit.json.getObjectOrNull("_highlightResult")

                        suggestionsList.add(SuggestionItem.Suggestion(query, ObjectID(query), highLight))
                    }
                }

                // The RecyclerView is configured again on every response. Disabling the item
                // animator avoids change animations while the list is replaced wholesale.
                requireView().findViewById<RecyclerView>(R.id.rvSuggestions).let { rvSuggestion ->
                    rvSuggestion.itemAnimator = null
                    rvSuggestion.adapter = adapterSuggestions
                    rvSuggestion.layoutManager = LinearLayoutManager(baseActivity)
                    rvSuggestion.autoScrollToStart(adapterSuggestions)
                    adapterSuggestions.setSuggestionsData(suggestionsList)
                }

                // A products result with hits records its queryID and rebuilds the vendor list. An
                // empty result asks for the empty view, which only appears if the suggestions list
                // is already hidden.
                val productsHits = response.results[1].hits
                if (productsHits.isNotEmpty()) {
                    queryID = response.results[1].queryID.raw
                    serializeProductsFromHits(productsHits)
                } else toggleSearchEmptyView(true)

                baseActivity!!.closeProgress()
                suggestions
            } else emptyList()
        }

        // Fire the first search request
        searcher.searchAsync()

        // requireArguments throws if the fragment was created without arguments, so instances are
        // expected to come from getInstance, which always sets a "searchText" entry.
        val searchText = requireArguments().getString("searchText") ?: ""
        // A preset search text switches straight to the results layout, hides the keyboard and
        // shows progress again until the response arrives.
        if (searchText.isNotBlank()) {
            searchBoxView.setText(searchText)
            searchBoxView.searchView.clearFocus()
            Functions.hideKeyPad(view.context, view)
            requireView().findViewById<RecyclerView>(R.id.rvSuggestions)?.apply {
                visibility = View.GONE
            }

            requireView().findViewById<LinearLayout>(R.id.llResults)?.apply {
                visibility = View.VISIBLE
            }
            baseActivity!!.showProgress()
        }
    }

    // A failed search produces no response, so the progress is closed when an error arrives.
    private val closeProgressOnError: (Throwable?) -> Unit = { if (it != null) baseActivity?.closeProgress() }

    /* Utils Functions controlling view visibility and triggering searches*/
    private fun toggleSearchEmptyView(showEmptyView: Boolean) {
        // The empty view is shown only when results are requested empty and the suggestions list
        // is already hidden, so it appears only after a query has been submitted. Every other
        // case, including showEmptyView true while suggestions are visible, falls to the else
        // branch and shows suggestions.
        if (showEmptyView && requireView().findViewById<RecyclerView>(R.id.rvSuggestions)?.visibility == View.GONE) {
            requireView().findViewById<RecyclerView>(R.id.rvSuggestions)?.apply {
                visibility = View.GONE
            }

            requireView().findViewById<LinearLayout>(R.id.llResults)?.apply {
                visibility = View.GONE
            }

            requireView().findViewById<View>(R.id.search_empty_results_view).apply {
                visibility = View.VISIBLE
            }

            requireView().findViewById<TfButton>(R.id.btnEmptyview_empty).apply {
                visibility = View.GONE
            }

            requireView().findViewById<AppCompatImageView>(R.id.imgNoResults)
                .setImageResource(R.drawable.search)

            // The empty-view button is hidden and the image and text are replaced, so this layout
            // is reused here only as a message.
            requireView().findViewById<TfTextView>(R.id.txtNoResults).text =
                "Whoops, unfortunately we couldn't find what you were looking for"
        } else {
            requireView().findViewById<RecyclerView>(R.id.rvSuggestions)?.apply {
                visibility = View.VISIBLE
            }
            requireView().findViewById<LinearLayout>(R.id.llResults)?.apply {
                visibility = View.GONE
            }
        }
    }
    /**
     * Click handler for a suggestion. It clears old results, puts the suggestion into the box and
     * passes it to onQueryChanged, the callback set on the search box by connectView, so a new
     * search runs. Then it switches from suggestions to the results layout.
     */
    private val showSearchResults: (String) -> Unit = { query ->
        allStoresResultsAdapter.clearSearchResults()
        baseActivity!!.showProgress()
        searchBoxView.setText(query)
        searchBoxView.onQueryChanged?.invoke(query)
        requireView().findViewById<SearchView>(R.id.searchView).clearFocus()
        requireView().findViewById<RecyclerView>(R.id.rvSuggestions)?.apply {
            visibility = View.GONE
        }

        requireView().findViewById<LinearLayout>(R.id.llResults)?.apply {
            visibility = View.VISIBLE
        }

        SegmentAnalytics.trackSearchedProduct(baseActivity!!, searchBoxView.searchView.query.toString())
    }

    // Functions Triggering on activity Lifecycle methods
    private fun initViews() {
        // Handle back button here
        requireView().findViewById<ImageView>(R.id.searchBackImg)?.setOnClickListener {
            // Back first leaves the results layout: it empties the query and shows suggestions.
            // Only when results are not visible does back go to the activity.
            if (requireView().findViewById<LinearLayout>(R.id.llResults).visibility == View.VISIBLE) {
                searchBoxView.setText("")
                requireView().findViewById<RecyclerView>(R.id.rvSuggestions)?.apply {
                    visibility = View.VISIBLE
                }
                requireView().findViewById<LinearLayout>(R.id.llResults)?.apply {
                    visibility = View.GONE
                }
            } else baseActivity!!.onBackPressed()
        }

        // The close button is looked up inside the SearchView by its id, so clearing the text also
        // restores the suggestions list.
        val closeSearchBox =
            requireView().findViewById<SearchView>(R.id.searchView).findViewById<ImageView>(R.id.search_close_btn)

        closeSearchBox.setOnClickListener {
            searchBoxView.setText("")
            requireView().findViewById<RecyclerView>(R.id.rvSuggestions)?.apply {
                visibility = View.VISIBLE
            }
            requireView().findViewById<LinearLayout>(R.id.llResults)?.apply {
                visibility = View.GONE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Clears parsed products and vendors whenever the fragment resumes. The next response
        // rebuilds both.
        productsList.clear()
        vendorsMap.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        // onDestroyView runs the same cancel and clear, so whichever lifecycle call comes first
        // stops pending searches and disconnects the view.
        searcher.cancel()
        connection.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the error subscriber before the view goes away, because closeProgressOnError
        // reaches the activity.
        searcher.error.unsubscribe(closeProgressOnError)
        searcher.cancel()
        connection.clear()
    }

    /* Helper functions to be used in generating Algolia caught entity categorized based on where to be used */
    private fun serializeProductsFromHits(productHits: List<ResponseSearch.Hit?>) {
        // Rebuilds the list from scratch. Hits without a "name" key, and null hits, are skipped.
        productsList.clear()
        productHits.forEach { hitObj ->
            if (hitObj != null) {
                try {
                    // name, objectID, imageURL and description are required. If any is missing or
                    // not a primitive, the outer catch skips the whole hit.
                    if (hitObj.json.containsKey("name")) {
                        val name =
                            hitObj.json.getPrimitive("name").content
                        val objectId =
                            hitObj.json.getPrimitive("objectID").content
                        val imageUrl =
                            hitObj.json.getPrimitive("imageURL").content
                        val description =
                            hitObj.json.getPrimitive("description").content
                        // getArray sits outside the inner try, so a missing "pricing" array also
                        // falls to the outer catch and drops the hit. Only a Gson parse failure of
                        // the array leaves pricing empty.
                        val pricingJsonObj = hitObj.json.getArray("pricing")
                        val gson = GsonBuilder().create()
                        var pricing = emptyList<Pricing>().toList()
                        try {
                            pricing =
                                gson.fromJson(pricingJsonObj.toString(), Array<Pricing>::class.java)
                                    .toList()
                        } catch (e: Exception) {
                            print(e)
                        }
                        // Vendor, categories and stock each have their own try. A missing or
                        // malformed field leaves the default Vendor(), Categories() or an empty
                        // stock list, and the product is still kept.
                        var vendor = Vendor()
                        try {
                            val vendorObj = hitObj.json.getObject("vendor")
                            vendor = Gson().fromJson<Vendor>(
                                vendorObj.toString(), Vendor::class.java
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        var categories = Categories()
                        try {
                            val catgoriesObj = hitObj.json.getObject("categories")
                            categories = Gson().fromJson<Categories>(
                                catgoriesObj.toString(), Categories::class.java
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        var storesKey = emptyList<Stock>().toList()
                        try {
                            val stockJsonObj = hitObj.json.getArray("stock")
                            storesKey =
                                gson.fromJson(stockJsonObj.toString(), Array<Stock>::class.java)
                                    .toList()
                        } catch (e: Exception) {
                        }
                        // The order of arguments passed to AlgoliaProduct must match its
                        // constructor, since they are given by position.
                        val product = AlgoliaProduct(
                            name,
                            objectId,
                            imageUrl,
                            description,
                            storesKey,
                            pricing,
                            vendor,
                            categories
                        )

                        productsList.add(product)
                    }
                } catch (e: Exception) {
                    print(e)
                }
            }
        }

        // Grouping runs after every hit has been parsed, so it sees the full product list of this
        // response.
        getVendorsFromProductsList()
    }

    private fun getVendorsFromProductsList() {
        // Clears the map and the adapter first, so each response replaces the previous results
        // instead of adding to them.
        vendorsMap.clear()
        allStoresResultsAdapter.clearSearchResults()
        if (productsList.isNotEmpty()) {
            for (index in productsList.indices) {
                // Later products with the same vendor id overwrite the stored Vendor object but
                // keep the key's first position. Products are then matched to vendors by id, not
                // by object.
                vendorsMap[productsList[index].vendor.id] = productsList[index].vendor
            }
            val resultingVendors = vendorsMap.values.toMutableList()

            // For each vendor, the loop scans every product and appends those with that vendor id.
            // The work is vendors times products per response.
            for (index in resultingVendors.indices) {
                productsList.forEach { product ->
                    if (product.vendor.id == resultingVendors[index].id) {
                        val productItem = ProductItem().apply {
                            // toInt requires the product's objectID to be a decimal integer
                            // string.
                            ID = product.ID.toInt()
                            name = product.name
                            imageURL = product.productImg
                            description = product.description
                            // Stamps each item with the current search's queryID so later
                            // interactions can refer back to this search.
                            queryID = this@GlobalSearchFragment.queryID
                        }

                        if (homeStoreList.isNotEmpty()) {
                            // Takes the first home store whose vendorID, as a string, equals the
                            // product's vendor id. Products of vendors with no home store keep no
                            // price and no stock.
                            val myStore = homeStoreList.firstOrNull { it.vendorID.toString() == product.vendor.id }

                            if (myStore != null) {
                                // Only the pricing row for that home store's storeId sets price,
                                // regular price and quantity, and marks the vendor as matched.
                                // Without such a row the vendor stays unmatched.
                                product.pricing.forEach { price ->
                                    if (price.storeId == myStore.storeID) {
                                        productItem.apply {
                                            this.price = price.originalPrice
                                            productItem.regular_price = price.originalPrice
                                            // percentageDiscount is applied as a fraction. An
                                            // originalPrice of 100 with a percentageDiscount of
                                            // 0.2 gives 100 - 100 * 0.2 = 80, while regular_price
                                            // stays 100.
                                            if (price.percentageDiscount != 0.0) this.price =
                                                price.originalPrice - (price.originalPrice * price.percentageDiscount)
                                        }
                                        // Stock is matched by the store ID as a string. With no
                                        // matching stock row, the quantity becomes null.
                                        val productStock =
                                            product.stock.firstOrNull { it.storeId == myStore.storeID.toString() }
                                        productItem.quantity = productStock?.quantity?.toInt()
                                        resultingVendors[index].matchingHomStore = myStore
                                    }
                                }
                            }
                        }

                        // Every product of the vendor is added, priced or not. The vendor's
                        // visibility is decided only by matchingHomStore below.
                        resultingVendors[index].vendorProducts.add(productItem)
                    }
                }
            }

            // Keeps only vendors that got a matching home store. With an empty homeStoreList this
            // is always empty, and the screen falls back to suggestions.
            val filteredResultingVendors =
                resultingVendors.filter { it.matchingHomStore != null } as MutableList<Vendor>
            // Results are shown only while the box still holds a non-blank query. This way a
            // response that arrives after the text was cleared does not replace the suggestions.
            if (filteredResultingVendors.isNotEmpty() && searchBoxView.searchView.query.toString().isNotBlank()) {
                requireView().findViewById<RecyclerView>(R.id.rvGlobalSearchResults).let { rvSearchResults ->
                    rvSearchResults.itemAnimator = null
                    rvSearchResults.adapter = allStoresResultsAdapter
                    rvSearchResults.layoutManager = LinearLayoutManager(requireContext())
                    allStoresResultsAdapter.setSearchedQuery(searchBoxView.searchView.query.toString())
                    allStoresResultsAdapter.setSearchResults(filteredResultingVendors)
                    // Registers this fragment as the cart callback, so onAddToCart and
                    // onRemoveCart receive the adapter's clicks.
                    allStoresResultsAdapter.setClickListener(this)
                }
            } else {
                requireView().findViewById<RecyclerView>(R.id.rvSuggestions)?.apply {
                    visibility = View.VISIBLE
                }
                requireView().findViewById<LinearLayout>(R.id.llResults)?.apply {
                    visibility = View.GONE
                }
            }
        }
    }

    /**
     * Called by the results adapter. It forwards to addToCartAPI, passing along the adapter's
     * callback that updates the row at position.
     */
    override fun onAddToCart(
        productID: Int,
        position: Int,
        productName: String,
        productImgURL: String,
        price: Double,
        quantity: Int,
        storeID: Int,
        changeQuantityForProduct: (position: Int) -> Unit
    ) {
        addToCartAPI(
            productID,
            productName,
            productImgURL,
            price,
            position,
            quantity,
            storeID,
            changeQuantityForProduct
        )
    }

    /**
     * Called by the results adapter for a decrement. It forwards to removeFromCartAPI with the
     * adapter's row callback.
     */
    override fun onRemoveCart(
        productID: Int,
        position: Int,
        storeID: Int,
        productName: String,
        productImgURL: String,
        price: Double,
        decrementQuantityForProduct: (position: Int) -> Unit
    ) {
        removeFromCartAPI(
            productID,
            position,
            storeID,
            productName,
            productImgURL,
            price,
            decrementQuantityForProduct
        )
    }

    private fun removeFromCartAPI(
        productID: Int,
        position: Int,
        storeID: Int,
        productName: String,
        productImgURL: String,
        price: Double,
        decrementQuantityForProduct: (position: Int) -> Unit
    ) {
        // Progress is shown only when the activity is not finishing. The service callbacks close
        // it on every outcome.
        if (!baseActivity!!.isFinishing) baseActivity!!.showProgress()

        // The removal is tracked before the request is sent, so it is recorded whatever the
        // service returns.
        SegmentAnalytics.trackProductRemovedFromCart(
            baseActivity!!,
            productID.toString(),
            productName,
            productImgURL,
            price,
            storeID
        )

        // Cart-Product removal Endpoint
        val removeProductProgress = "[GLOBAL_SEARCH_-_CART]"
        // Uses the session read from preferences. Any 401 reply in the callbacks below treats that
        // session as expired.
        val session = PrefUtils.getSESSION(activity)

        CartService.removeFromCartServerless(baseActivityInstance!!,
            session,
            productID.toString(),
            object : CartService.OnModifyCart {
                override fun onSuccess(
                    response: BaseResponseServerless<ModifyCartResponse>,
                    status: Int
                ) {
                    baseActivity!!.closeProgress()
                    // On 2xx the row update runs on the UI thread, since the callback thread is
                    // not assumed. getCartApi then refreshes the cart.
                    if (status in 200..299) {
                        baseActivity!!.runOnUiThread {
                            decrementQuantityForProduct(position)
                        }

                        getCartApi()
                    } else if (status == 401) {
                        val error = baseActivity!!.resources.getString(R.string.session_time_out)
                        Functions.showToast(baseActivity!!, error, MDToast.TYPE_ERROR)

                        PrefUtils.setSessionValid(baseActivity!!, false)
                        SharedPrefManager.setCartData(baseActivity!!, null)
                        PrefUtils.setADDRESS(baseActivity!!, "")
                        SignInActivity.launchActivity(baseActivity!!, "store", false)
                        baseActivity!!.finish()
                    } else if (!baseActivity!!.isFinishing) {
                        Functions.showToast(
                            baseActivity!!,
                            response.message ?: "Something went wrong, couldn't remove the item from your cart",
                            MDToast.TYPE_ERROR
                        )
                    }
                }

                override fun onError(t: Throwable) {
                    baseActivity!!.closeProgress()
                    Log.e(removeProductProgress, t.message ?: "")
                    t.printStackTrace()
                }
            })
    }

    private fun addToCartAPI(
        productID: Int,
        productName: String,
        productImgURL: String,
        price: Double,
        position: Int,
        quantity: Int,
        storeID: Int,
        changeQuantityForProduct: (position: Int) -> Unit
    ) {
        if (!baseActivity!!.isFinishing) baseActivity!!.showProgress()

        // Only quantity and store ID go in the request body. The product ID travels as its own
        // argument to the cart service.
        val addToCartReq = AddToCartReqServerless().apply {
            this.quantity = quantity
            this.storeID = storeID
        }

        // The add is tracked before the request is sent, so it is recorded regardless of the
        // outcome.
        SegmentAnalytics.trackProductAddedToCart(
            baseActivity!!,
            productID.toString(),
            productName,
            productImgURL,
            price,
            storeID
        )

        val session = PrefUtils.getSESSION(baseActivityInstance!!)
        CartService.addToCartServerless(baseActivityInstance!!,
            session,
            productID.toString(),
            addToCartReq,
            object : CartService.OnModifyCart {
                override fun onSuccess(
                    response: BaseResponseServerless<ModifyCartResponse>,
                    status: Int
                ) {
                    baseActivity!!.closeProgress()
                    // On 2xx this updates the row and refreshes the cart, then reports a
                    // conversion event for the product.
                    if (status in 200..299) {
                        baseActivity!!.runOnUiThread {
                            changeQuantityForProduct(position)
                        }

                        getCartApi()

                        val sessionIdUnformatted = PrefUtils.getSESSION(baseActivity!!)
                        // The user token is the session with every character other than letters,
                        // digits and spaces replaced by "-". For example "ab_c.d" becomes
                        // "ab-c-d", and the result is cut to at most 64 characters.
                        val regex = Regex("[^A-Za-z0-9 ]")
                        var sessionId = regex.replace(sessionIdUnformatted, "-")

                        var ALGOLIA_MAX_LENGTH = 64
                        if (sessionId.length > ALGOLIA_MAX_LENGTH) sessionId = sessionId.substring(0, ALGOLIA_MAX_LENGTH)
                        // With a queryID the conversion is sent as happening after this search.
                        // Otherwise a plain conversion is sent, with no link to a search.
                        if (queryID.isNotBlank()) {
                            Insights.shared("products").setUserToken(sessionId)
                            Insights.shared("products")
                                .convertedAfterSearch("Product added to cart", queryID, EventObjects.IDs(productID.toString()))
                        } else {
                            Insights.shared("products").setUserToken(sessionId)
                            Insights.shared("products")
                                .converted("Product added to cart", EventObjects.IDs(productID.toString()))
                        }
                    } else if (status == 401) {
                        val error = baseActivity!!.resources.getString(R.string.session_time_out)
                        Functions.showToast(baseActivity!!, error, MDToast.TYPE_ERROR)

                        PrefUtils.setSessionValid(baseActivity!!, false)
                        SharedPrefManager.setCartData(baseActivity!!, null)
                        PrefUtils.setADDRESS(baseActivity!!, "")
                        SignInActivity.launchActivity(baseActivity!!, "store", false)
                        baseActivity!!.finish()
                    } else if (!baseActivity!!.isFinishing) {
                        Functions.showToast(
                            baseActivity!!,
                            response.message
                                ?: "Something went wrong, couldn't add the item to your cart",
                            MDToast.TYPE_ERROR
                        )
                    }
                }

                override fun onError(t: Throwable) {
                    baseActivity!!.closeProgress()
                    Log.e("[GLOBAL_SEARCH_+_CART]", t.message ?: "")
                    t.printStackTrace()
                }
            })
    }

    /**
     * Refreshes the cart after an add or remove. Any 2xx or non-401 status calls
     * realizeChangeListeners on the activity, and a 401 signs the user out.
     */
    private fun getCartApi() {
        CartService.getCartServerless(
            baseActivity!!, //context
            PrefUtils.getSESSION(baseActivity!!), //session
            object : CartService.OnGetCart {
                override fun onGetCart(it: BaseResponseServerless<GetCartApiResponse>, status: Int) {
                    if (status in 200..299) {
                        baseActivity!!.realizeChangeListeners()
                    } else {
                        if (status == 401) {
                            val error = baseActivity!!.resources.getString(R.string.session_time_out)
                            Functions.showToast(baseActivity!!, error, MDToast.TYPE_ERROR)

                            PrefUtils.setSessionValid(baseActivity!!, false)
                            SharedPrefManager.setCartData(baseActivity!!, null)
                            PrefUtils.setADDRESS(baseActivity!!, "")
                            SignInActivity.launchActivity(baseActivity!!, "store", false)
                            baseActivity!!.finish()
                        } else baseActivity!!.realizeChangeListeners()
                    }
                }

                override fun onError() {

                }
            }
        )
    }

    companion object {
        /**
         * Stores searchText in the arguments, even when empty, so requireArguments in
         * onViewCreated always finds a bundle.
         */
        fun getInstance(
            baseActivity: BaseActivity,
            searchText: String = ""
        ): GlobalSearchFragment {
            val globalSearchFragment = GlobalSearchFragment(baseActivity)
            val bundle = Bundle()
            bundle.putString("searchText", searchText)
            globalSearchFragment.arguments = bundle

            return globalSearchFragment
        }
    }

    /**
     * Switches from suggestions to results and clears old results. The next response fills them.
     */
    override fun onQueryTextSubmit(query: String?) {
        allStoresResultsAdapter.clearSearchResults()
        requireView().findViewById<RecyclerView>(R.id.rvSuggestions)?.apply {
            visibility = View.GONE
        }

        requireView().findViewById<LinearLayout>(R.id.llResults)?.apply {
            visibility = View.VISIBLE
        }

        SegmentAnalytics.trackSearchedProduct(baseActivity!!, searchBoxView.searchView.query.toString())
    }

    /**
     * Any text change hides the empty view. Blank text returns to suggestions, and other text
     * clears stale results before the new response arrives.
     */
    override fun onQueryTextChange(query: String?) {
        requireView().findViewById<View>(R.id.search_empty_results_view).apply {
            visibility = View.GONE
        }

        if (query?.isBlank() == true) {
            requireView().findViewById<RecyclerView>(R.id.rvSuggestions)?.apply {
                visibility = View.VISIBLE
            }
            requireView().findViewById<LinearLayout>(R.id.llResults)?.apply {
                visibility = View.GONE
            }
        } else allStoresResultsAdapter.clearSearchResults()

        // Shows the results layout whenever suggestions are hidden, so after a submitted query the
        // results stay visible while the text changes.
        if (requireView().findViewById<RecyclerView>(R.id.rvSuggestions)?.visibility == View.GONE) requireView().findViewById<LinearLayout>(
            R.id.llResults
        )?.apply {
            visibility = View.VISIBLE
        }
    }
}
