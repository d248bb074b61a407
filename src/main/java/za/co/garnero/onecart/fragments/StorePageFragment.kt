/*
 * Shows one store's page: its banner image, a promo pager, a category list loaded from the store
 * API a page at a time, and an Algolia search box whose product hits replace that list.
 * onViewCreated reads the storeData and searchText arguments and registers Insights. It then runs
 * initViews, which builds the search adapter and requests the first category page, then
 * actionListener, then initAlgoliaSearch, which binds the searcher and replays any arrival query.
 * Product hits go through serializeProductsFromHits, then getVendorsDataFromProductsList, then
 * showSearchView, and showSearchView falls back to getStoreApi when no rows remain. The methods
 * share the products filter on searcher.queries[1], the isPersistentSearch, useLvl1Categories and
 * isFilterByCategory flags, and the paging counters. Every view lookup goes through requireView,
 * so these paths need the fragment's view to exist.
 */
package za.co.garnero.onecart.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.algolia.instantsearch.core.connection.ConnectionHandler
import com.algolia.instantsearch.core.searcher.connectView
import com.algolia.instantsearch.helper.searchbox.SearchBoxConnector
import com.algolia.instantsearch.helper.searchbox.connectView
import com.algolia.instantsearch.helper.searcher.SearcherMultipleIndex
import com.algolia.instantsearch.insights.Insights
import com.algolia.search.client.ClientSearch
import com.algolia.search.model.APIKey
import com.algolia.search.model.ObjectID
import com.algolia.search.model.ApplicationID
import com.algolia.search.model.IndexName
import com.algolia.search.model.multipleindex.IndexQuery
import com.algolia.search.model.response.ResponseSearch
import com.algolia.search.model.search.Query
import com.app.kotlinbasews.custom.TfButton
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import io.ktor.client.features.logging.LogLevel
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.CatFullViewAdapter
import za.co.garnero.onecart.adapter.CustomPagerAdapter
import za.co.garnero.onecart.adapter.SearchAdapter
import za.co.garnero.onecart.adapter.StoreCategoryAdapter
import za.co.garnero.onecart.adapter.globalSearch.SuggestionAdapter
import za.co.garnero.onecart.custom.CategoryListDialog
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.SortStoreListDialog
import za.co.garnero.onecart.custom.StoreListDialog
import za.co.garnero.onecart.custom.SubCategoryListDialog
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.fragments.globalSearch.CustomSearchBox
import za.co.garnero.onecart.helper.AppConstants
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PaginationScrollListener
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SegmentAnalytics
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.globalSearch.AlgoliaProduct
import za.co.garnero.onecart.model.globalSearch.Categories
import za.co.garnero.onecart.model.globalSearch.Pricing
import za.co.garnero.onecart.model.globalSearch.Stock
import za.co.garnero.onecart.model.globalSearch.SuggestionItem
import za.co.garnero.onecart.model.globalSearch.Vendor
import za.co.garnero.onecart.model.reqPojo.AddToCartReqServerless
import za.co.garnero.onecart.model.reqPojo.GetCategoryWIseProFRequest
import za.co.garnero.onecart.model.reqPojo.GetSearchAPI
import za.co.garnero.onecart.model.reqPojo.StoreApiReq
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.HomeTodaySpecial
import za.co.garnero.onecart.model.responseModels.HomeTopSellers
import za.co.garnero.onecart.model.responseModels.SearchApiResponse
import za.co.garnero.onecart.model.responseModels.SearchProduct
import za.co.garnero.onecart.model.responseModels.StoreApiResponse
import za.co.garnero.onecart.model.responseModels.StoreBestSold
import za.co.garnero.onecart.model.responseModels.StoreCategory
import za.co.garnero.onecart.model.responseModels.StoreCategoryWithProduct
import za.co.garnero.onecart.model.responseModels.StoreServerless
import za.co.garnero.onecart.model.responseModels.SubCategory
import za.co.garnero.onecart.model.responseModels.WishlistOnlyProductIDResponse
import za.co.garnero.onecart.model.serviceController.CartService
import za.co.garnero.onecart.model.serviceController.ProductService
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.DashboardActivity
import za.co.garnero.onecart.ui.SignInActivity
import za.co.alletro.dash.model.responseModels.sanity.SanityResponse

/**
 * The fragment is the search box's QueryTextListener, so the box reports submits and edits back to
 * it. Both callbacks reset the products query to the plain store filter.
 */
class StorePageFragment : BaseFragment, CustomSearchBox.QueryTextListener {
    /**
     * The pending store page request. It is kept so that the store switch, back and onDestroy
     * paths can cancel it once it has been executed.
     */
    var mCall: Call<BaseResponse<StoreApiResponse>>? =
        null
    /**
     * Paging guard read by every PaginationScrollListener here. Each loadMoreItems sets it true
     * before asking for a page, and getProductByCat's response and failure handlers clear it.
     */
    var isLoading: Boolean = false
    /**
     * Set once the final page of a paged list has arrived. The scroll listeners read it and then
     * stop asking for more.
     */
    var isLastPage: Boolean = false
    /** The two paging flags under the names that the listener classes set them by. */
    @set:JvmName("loadingSetter")
    var loading by this::isLoading
    @set:JvmName("lastPageSetter")
    var lastPage by this::isLastPage
    /**
     * Page count for the category product list. It is null until the first getProductByCat
     * response and is recomputed from every response after that.
     */
    internal var TOTAL_PAGES: Int? = null
    /**
     * The pending category products request. It is cancelled together with mCall on store switch,
     * back and in onDestroy.
     */
    var catByProductCall: Call<BaseResponse<List<StoreCategoryWithProduct>>>? =
        null
    /**
     * Grid adapter for rvSearch, built in initSearchFullViewAdapter. showSearchView and
     * setCommonResponseAdapterSearch dereference it with !!, so initViews must run before any
     * search results arrive.
     */
    internal var adapter: SearchAdapter? = null
    /**
     * Receives the suggestion items built from index 0. It is created only once, so store switches
     * keep one instance.
     */
    var adapterSuggestions: SuggestionAdapter? = null
    /**
     * Adapter for rvCate, set by initCatFullViewAdapter. getProductByCat reaches it through safe
     * calls, so pages that arrive before it exists add no rows.
     */
    internal var catFullViewAdapter: CatFullViewAdapter? = null
    /**
     * Holds a two-column grid manager. initSearchFullViewAdapter and initCatFullViewAdapter each
     * replace it, and every PaginationScrollListener is built with whichever instance is current
     * when it is attached.
     */
    internal var linearLayoutManager: GridLayoutManager? = null
    /**
     * Elapsed-realtime stamp of the last tap on the store switcher, used to ignore repeat taps
     * within 1000 ms.
     */
    private var mLastClickTime: Long = 0
    /**
     * True while a category-filtered search runs with an empty box. serializeProductsFromHits
     * parses hits when this is true or when the box has text.
     */
    private var isFilterByCategory = false
    /**
     * Set when the page opens with searchText. hideSearchView uses it up on its first call, and
     * that call keeps the persistent-search flags instead of clearing them.
     */
    private var isFromGlobalSearch = false
    /**
     * Assigned in initAlgoliaSearch. serializeProductsFromHits, clearSearchAndFilters and
     * toggleSearchEmptyView(true) read it, so none of them may run before that assignment.
     */
    lateinit var searchBoxView: CustomSearchBox
    /**
     * onBackPressView puts this adapter back on rvStoreCategory when it is set, and removes the
     * list's adapter when it is null.
     */
    internal var storeCategoriesAdapter: StoreCategoryAdapter? = null

    /**
     * The store the page shows. It comes from the storeData argument and is replaced on a store
     * switch. Many paths dereference it with !!, so it must be set before initViews runs.
     */
    internal var currentStore: StoreServerless? = null
    /**
     * Whether currentStore is a sub-store whose categories open in its main store. Nothing marks
     * a store as one yet, so category pages open in the store itself.
     */
    internal var isSubStore: Boolean = false
    /**
     * True while search results drive the page. It makes the category button list search-derived
     * categories instead of the store's own, and it is set whenever a parsed hit contributes a
     * category.
     */
    internal var isPersistentSearch: Boolean = false
    /**
     * When true, serializeProductsFromHits groups hits by their lvl1 categories instead of lvl0.
     * Picking a top-level category sets it, and every text change clears it.
     */
    internal var useLvl1Categories: Boolean = false
    /**
     * Handles getStoreApi responses. It is created in both constructors, so it exists before the
     * first request is sent.
     */
    private var responseCallback: Callback<BaseResponse<StoreApiResponse>>? = null
    /**
     * Algolia client built from the AppConstants application ID and key with full request logging.
     * searcher uses it for every query.
     */
    val client = ClientSearch(
        ApplicationID(AppConstants.ALGOLIA_APP_ID),
        APIKey(AppConstants.ALGOLIA_API_KEY),
        LogLevel.ALL
    )
    /**
     * Each search runs two queries together: index 0 returns up to 10 suggestions and index 1
     * returns up to 150 product hits with analytics on. Code elsewhere reaches the product query
     * as queries[1] and the product results as results[1], so the order of this list must not
     * change.
     */
    internal val searcher: SearcherMultipleIndex = SearcherMultipleIndex(
        client = client,
        queries = listOf(
            IndexQuery(
                IndexName("products_query_suggestions"),
                Query(hitsPerPage = 10)
            ),
            IndexQuery(
                IndexName("products"), Query(
                    hitsPerPage = 150,
                    clickAnalytics = true,
                    analytics = true
                )
            )
        )
    )
    /**
     * Insights configuration passed to Insights.register in onViewCreated.
     */
    val configuration = Insights.Configuration(5000, 5000)


    /**
     * Links the search box text to searcher, so text changes start searches.
     */
    val searchBox = SearchBoxConnector(searcher)
    /**
     * Holds every search binding. initAlgoliaSearch disconnects it and then adds the bindings
     * again, so a second call replaces the first set.
     */
    val connection = ConnectionHandler(searchBox)

    /**
     * Products parsed from the latest hits. serializeProductsFromHits rebuilds it on every
     * non-blank or filtered search.
     */
    private var productsList: MutableList<AlgoliaProduct> = mutableListOf()
    /**
     * Distinct vendors among productsList, in first-seen order. getVendorsDataFromProductsList
     * rebuilds it.
     */
    private var vendorsList: MutableList<Vendor?> = mutableListOf()

    /**
     * notifyAdapters adds these rows back into the search adapter whenever cart data is present.
     */
    val searchedList = mutableListOf<SearchProduct>()
    /**
     * Categories derived from the current hits, one per distinct name. The category dialog lists
     * them while isPersistentSearch is true.
     */
    var searchCategoryList = mutableListOf<StoreCategory>()
    /**
     * Copied into every SearchProduct that is built from the hits.
     */
    internal var queryID: String = ""
    /**
     * The rows shown in rvSearch. Each search clears and refills it, and the sort listener reads
     * it through the getter below.
     */
    val searchResultsProductsList = listOf<SearchProduct>().toMutableList()

    /** The Java-style getter of searchResultsProductsList that the sort listener calls. */
    @JvmName("searchResultsProductsListGetter")
    fun getSearchResultsProductsList(): MutableList<SearchProduct> = searchResultsProductsList


    var storeTodaySpecialList = mutableListOf<HomeTodaySpecial>()
    var couponList = mutableListOf<HomeTodaySpecial>()
    var storeFavList = mutableListOf<HomeTopSellers>()
    var storeTopSellerList = mutableListOf<StoreBestSold>()
    /**
     * The store's categories from the store API. The Categories (n) label shows its size, and
     * subPos indexes into it.
     */
    var categoryList = mutableListOf<StoreCategory>()
    var wishlistId = mutableListOf<WishlistOnlyProductIDResponse>()
    /**
     * Categories with their products for rvStoreCategory. onResume and onBackPressView hand it to
     * StoreCategoryAdapter.setCategories.
     */
    var categoryWithProductList = mutableListOf<StoreCategoryWithProduct>()
    /**
     * initViews clears this together with categoryWithProductList before category paging starts
     * again.
     */
    var tempList = mutableListOf<StoreCategoryWithProduct>()
    /**
     * Request body reused by every getStoreApi call. Its sort and sort_type are also copied into
     * searchApi, so one sort choice applies to both requests.
     */
    var storeApiReq = StoreApiReq()
    /**
     * Request body reused for every page of category products.
     */
    var getCategoryWIseProFRequest = GetCategoryWIseProFRequest()
    /**
     * Request body reused by loadFirstPage.
     */
    var searchApi = GetSearchAPI()
    var position = -1
    /**
     * The category ID handed to CatFullViewAdapter when initCatFullViewAdapter builds it.
     */
    var catId = ""
    /**
     * The category button sets this when the label text equals a category name. It then decides
     * between the subcategory dialog and the category dialog.
     */
    var categoryName = ""
    var list = 0
    /**
     * Gate for getStoreApi. It is cleared before each request, so further calls do nothing until
     * the store response callback sets it again.
     */
    var isLoadMore = true
    /** isLoadMore under the name that the store response callback sets it by. */
    @set:JvmName("loadMoreSetter")
    var loadMore by this::isLoadMore

    /** The Java-style setter of list that the sort listener calls. */
    @JvmName("listSetter")
    fun setList(list: Int) {
        this.list = list
    }
    /**
     * onBackPressView resets this to 1.
     */
    var type = 1
    /**
     * Index into categoryList used by the category button's subcategory branch. It starts at -1,
     * so it must hold a valid index before that branch runs.
     */
    var subPos = -1
    var bundle = Bundle()
    /**
     * Category page counter for getStoreApi. initViews resets it to 0 and each request increments
     * it first, so the first request after a reset asks for category page 1.
     */
    var loadmoreCat = 0

    var pageNum = 0
    /**
     * Product page for category and search paging. It starts at PAGE_START (1), and the scroll
     * listeners increase it before each extra request.
     */
    var currentPage = PAGE_START

    //For Pager
    internal var handler: Handler = Handler(Looper.getMainLooper())


    /**
     * No-argument constructor. Like the other constructor, it prepares the store response
     * callback.
     */
    constructor() : super() {
        setBaseActivity(activity as BaseActivity?)
        initResponseHandlers()
    }

    /**
     * getInstance uses this constructor. The activity is stored through setBaseActivity before the
     * fragment is attached.
     */
    constructor(activity: BaseActivity) : super() {
        setBaseActivity(activity)
        initResponseHandlers()
    }


    /**
     * Inflates the layout without attaching it to the container. Every later lookup goes through
     * requireView, which needs this view to exist.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_store_page, container, false)
    }

    /**
     * Runs setup in a fixed order: read the arguments, fill the banner and in-store pricing badge,
     * register Insights, clear the sort fields, build views and request the first page, attach
     * click handlers, bind search, then load the promo banners.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireArguments throws when no arguments were set. storeData is cast to a non-null
        // type, so a missing store also fails here instead of later.
        val bundle = requireArguments()
        currentStore = bundle.getSerializable("storeData") as StoreServerless
        if (currentStore != null)
            SegmentAnalytics.trackViewedStore(baseActivity!!, currentStore!!)
        // A non-blank searchText marks the page as opened from the global search.
        // initAlgoliaSearch types it into the box at its end.
        val searchText = bundle.getString("searchText") ?: ""
        if (searchText.isNotBlank()) {
            isPersistentSearch = true
            isFromGlobalSearch = true
        }
        val imgCover: SimpleDraweeView =
            requireView().findViewById<SimpleDraweeView>(R.id.imgStoreBG)

        imgCover.setImageURI(currentStore?.bannerImg)
        // Calling equals with ignoreCase on a null receiver gives false against "yes", so the
        // badge is hidden when the store or the field is null. INVISIBLE keeps the badge's space
        // in the layout.
        if (currentStore?.instorePricing.equals("yes", ignoreCase = true)) {
            requireView().findViewById<LinearLayout>(R.id.llInStorePricing_Store).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.llInStorePricing_Store).visibility =
                View.INVISIBLE
        }

        // Registers click analytics for the products index against baseActivityInstance. Setting
        // minBatchSize to 1 makes one queued event enough to form a batch.
        Insights.register(
            baseActivityInstance!!,
            AppConstants.ALGOLIA_APP_ID,
            AppConstants.ALGOLIA_API_KEY,
            "products",
            configuration
        )
        Insights.shared()?.minBatchSize = 1
        // The sort fields start empty on every view creation. The sort dialog fills them later,
        // and loadFirstPage copies them into searchApi.
        storeApiReq.sort = ""
        storeApiReq.sort_type = ""
        // Passing false here is what allows this call before searchBoxView is assigned: the &&
        // check stops before the lateinit field is read, and the else branch never touches it.
        toggleSearchEmptyView(false)
        initViews()
        actionListener()

        // This must come after initViews. initAlgoliaSearch assigns searchBoxView, which the
        // result handler and later callbacks read.
        initAlgoliaSearch(searchText)
        initInStoreBanners()
    }

    /**
     * Asks the Sanity banner service for instore banners meant for mobile whose date range covers
     * today. It keeps those whose first vendor is this store's vendor, fills the promo pager with
     * them and starts the auto-advance.
     */
    private fun initInStoreBanners() {
        // Today's date is formatted as yyyy-MM-dd and put into the query twice, so a banner
        // matches when startDate ≤ today ≤ endDate under the query's comparison of those strings.
        val query: String = try {
            val todayDate: Date = Date()

            var dateFormatter = SimpleDateFormat("yyyy-MM-dd");

            var formattedDate = dateFormatter.format(todayDate);

            "*[_type == 'banner' && bannerType->codeName == 'instore' && startDate <= '" + formattedDate + "' && endDate >= '" + formattedDate + "' && OS == 'mobile'] | order(rank)| order(rank) {OS, _type, name, imageURL, rank,link, startDate, endDate,mobileType,vendor[]->{id,name}}"

        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

        RetroFitService.sanityService.getHomeSliderImages(query)
            .enqueue(object : Callback<SanityResponse> {
                override fun onResponse(
                    call: Call<SanityResponse>,
                    response: Response<SanityResponse>
                ) {
                    // A body with HTTP 200 fills the pager. 201 is handled as an expired session:
                    // it clears the session, cart and address and opens sign-in. Any other code,
                    // or a missing body, shows the response message.
                    if (response.body() != null) {
                        if (response.code().toString() == "200") {
                            // A banner matches only when its vendor list is non-empty and its
                            // first entry's id equals currentStore's vendorID. A null result list
                            // becomes an empty list through orEmpty.
                            val isAvailableFor = response.body()!!.result?.filter { outerIt ->
                                !outerIt.vendor.isNullOrEmpty() && (outerIt.vendor!![0]?.id == currentStore?.vendorID)
                            }.orEmpty().toMutableList()


                            // With no matching banner the whole pager block is hidden, so no empty
                            // pager is shown.
                            if (isAvailableFor.isNullOrEmpty())
                                requireView().findViewById<RelativeLayout>(R.id.llPager)?.visibility = View.GONE
                            else
                                requireView().findViewById<RelativeLayout>(R.id.llPager)?.visibility = View.VISIBLE

                            val mySliderImages = Functions.decodeSliderImages(isAvailableFor)

                            val myCustPagerAdapter =
                                CustomPagerAdapter(
                                    baseActivity!!,
                                    mySliderImages
                                )
                            // Ties the dots TabLayout to the pager, giving one dot per image that
                            // follows the pager's position.
                            requireView().findViewById<ViewPager>(R.id.pager)?.adapter = myCustPagerAdapter

                            requireView().findViewById<TabLayout>(R.id.dots)
                                ?.setupWithViewPager(requireView().findViewById<ViewPager>(R.id.pager), true)


                            // Starts the auto-advance with the image count. The returned runnable
                            // is kept so that onDestroyView can remove it from the handler.
                            promoPagerRunnable = autoPager(mySliderImages.size)
                            requireView().findViewById<ViewPager>(R.id.pager)?.addOnPageChangeListener(resetTimer)
                        } else if (response.code().toString() == "201") {
                            Functions.showToast(
                                baseActivity!!,
                                getString(R.string.session_time_out),
                                MDToast.TYPE_ERROR
                            )
                            // The session flag, cart and address are cleared before sign-in opens,
                            // and finishing the activity keeps back from returning to this page.
                            PrefUtils.setSessionValid(baseActivity!!, false)
                            SharedPrefManager.setCartData(baseActivity!!, null)
                            PrefUtils.setADDRESS(baseActivity!!, "")
                            SignInActivity.launchActivity(baseActivity!!, "HomePage")
                            baseActivity!!.finish()
                        } else {
                            Functions.showToast(
                                baseActivity!!, response.message()
                                    ?: getString(R.string.something_went_wrong),
                                MDToast.TYPE_ERROR
                            )
                        }
                    } else {
                        Functions.showToast(
                            baseActivity!!, response.message()
                                ?: getString(R.string.something_went_wrong),
                            MDToast.TYPE_ERROR
                        )
                    }
                }

                // Failures are only logged. No toast is shown and the pager's visibility is left
                // as it was.
                override fun onFailure(call: Call<SanityResponse>, t: Throwable) {
                    Log.e("STORE_BANNERS", "" + t.printStackTrace())
                }
            })
    }

    /**
     * The pending auto-advance step. onDestroyView removes it so that it cannot run after the view
     * is gone.
     */
    internal var promoPagerRunnable: Runnable? = null
    /**
     * Builds a step that moves the pager one page forward, wrapping at the end, and posts it on
     * the main-thread handler.
     */
    private fun autoPager(size: Int): Runnable {
        var counter = 0
        val runnable = Runnable {
            // The current item is read each time the step runs, so a manual swipe made before it
            // runs is taken into account.
            counter = requireView().findViewById<ViewPager>(R.id.pager)?.currentItem ?: 0
            // With 3 images, item 0 goes to 1, 1 goes to 2, and 2 goes back to 0.
            if (counter == size - 1) {
                counter = 0
            } else {
                counter++
            }

            requireView().findViewById<ViewPager>(R.id.pager)?.setCurrentItem(counter, true)

        }
        // Posted on the main-looper handler after DELAY, which is 5000 ms.
        handler.postDelayed(runnable, DELAY)
        return runnable
    }

    private val resetTimer = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(position: Int) {}

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }

        override fun onPageSelected(position: Int) {
        }
    }

    private val showSearchResultsForSelectedSuggestion: (String) -> Unit = { }

    /**
     * Binds search for the current store: it sets the store filter, reconnects the box and
     * searcher, runs a first search, and replays the arrival query when there is one.
     */
    internal fun initAlgoliaSearch(persistentSearchQuery: String) {
        // Products are limited to hits carrying pricing for this store. For storeID 12 the filter
        // reads pricing.storeId:12.
        if (currentStore != null && currentStore?.vendorID.toString().isNotBlank()) {
            searcher.queries[1].query.filters = "pricing.storeId:${currentStore?.storeID}"
        }
        // Created only when missing, so a store switch keeps the same suggestion adapter.
        if (adapterSuggestions == null) {
            adapterSuggestions = SuggestionAdapter(showSearchResultsForSelectedSuggestion)
        }

        // Disconnecting first removes the bindings made by any earlier call. Without it, each
        // store switch would add one more result handler and one more box binding.
        connection.disconnect()
        connection += searchBox

        // Suggestions index feeds the suggestion list, products index feeds the search results
        connection += searcher.connectView(adapterSuggestions!!::submitList) { response ->
            val productHits = response?.results?.getOrNull(1)?.hits ?: listOf()
            // Product hits come from results index 1, matching the order of the queries. A missing
            // response gives an empty list, which still clears the products and may show the empty
            // view.
            serializeProductsFromHits(productHits)
            // The empty view appears only when the box holds text, since toggleSearchEmptyView
            // checks the query before showing it.
            if (productHits.isEmpty()) toggleSearchEmptyView(true)
            // The suggestion hits become the app's suggestions, each one's text doubling as its
            // object ID, as in the global search.
            (response?.results?.getOrNull(0)?.hits ?: listOf()).map { hit ->
                val query = hit.json.getPrimitive("query").content
                SuggestionItem.Suggestion(query, ObjectID(query), hit.json.getObjectOrNull("_highlightResult"))
            }
        }

        // Wraps the layout's SearchView and registers this fragment for its submit and change
        // callbacks.
        searchBoxView =
            CustomSearchBox(requireView().findViewById<SearchView>(R.id.storeSearchView), this)

        // The box connection is added after searchBoxView is assigned, since the connector needs
        // the view itself.
        connection += searchBox.connectView(searchBoxView)

        // The first search runs with the store filter and whatever text the box holds at that
        // moment.
        searcher.searchAsync()


        // For an arrival query the text goes into the box, focus is dropped and the keyboard is
        // hidden, so the results are not covered by the keyboard.
        if (isPersistentSearch) {
            searchBoxView.setText(persistentSearchQuery)
            searchBoxView.searchView.clearFocus()
            Functions.hideKeyPad(view?.context ?: baseActivityInstance!!, this@StorePageFragment.requireView())

        }
    }

    /**
     * Called with true and a non-blank query, it shows the no-results view and hides every list.
     * Any other call brings back the store category list and hides the rest.
     */
    private fun toggleSearchEmptyView(showEmptyView: Boolean) {
        if (showEmptyView && searchBoxView.searchView.query.toString().isNotBlank()) {
            requireView().findViewById<LinearLayout>(R.id.llFullView)?.visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rvStoreCategory)?.visibility = View.GONE

            requireView().findViewById<RecyclerView>(R.id.rvSearch)?.visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llCateView)?.visibility = View.GONE

            requireView().findViewById<View>(R.id.emptyview_Storepage)?.visibility = View.VISIBLE
            requireView().findViewById<TfButton>(R.id.btnEmptyview_empty)?.visibility = View.GONE
            requireView().findViewById<AppCompatImageView>(R.id.imgNoResults)
                ?.setImageResource(R.drawable.search)
            // Only the message text is changed, and the retry button is hidden, so the empty view
            // shows no action.
            requireView().findViewById<TfTextView>(R.id.txtNoResults)
                ?.setText("Whoops, unfortunately we couldn't find what you were looking for")
        } else {
            requireView().findViewById<LinearLayout>(R.id.llFullView)?.visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llCateView)?.visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rvStoreCategory)?.visibility =
                View.VISIBLE

            requireView().findViewById<RecyclerView>(R.id.rvSearch)?.visibility = View.GONE
            requireView().findViewById<View>(R.id.emptyview_Storepage)?.visibility = View.GONE
        }
    }

    /**
     * A blank submit restores the store page. Otherwise the products filter is reset to the store
     * alone, dropping any category term, and the searched text is tracked together with the store
     * name. This method does not start a search itself.
     */
    override fun onQueryTextSubmit(query: String?) {
        // A null query does not count as blank in this check.
        if (query?.isBlank() == true) {
            hideSearchView()
        } else {
            if (currentStore != null && currentStore?.vendorID.toString().isNotBlank()) {
                searcher.queries[1].query.filters = "pricing.storeId:${currentStore?.storeID}"
            }
            requireView().findViewById<TfTextView>(R.id.txtAlgoliaCategoryName)?.visibility = View.GONE
            SegmentAnalytics.trackSearchedProduct(baseActivity!!, query!!, currentStore?.name)
        }
    }

    /**
     * Every edit turns lvl1 grouping off, so categories taken from the new hits return to
     * top-level names.
     */
    override fun onQueryTextChange(query: String?) {
        useLvl1Categories = false
        if (query?.isBlank() == true) {
            hideSearchView()
        } else {
            // Reapplying the store filter on each edit drops a category term left from a category
            // pick before the next search uses it.
            if (currentStore != null && currentStore?.vendorID.toString().isNotBlank()) {
                searcher.queries[1].query.filters = "pricing.storeId:${currentStore?.storeID}"
            }
            requireView().findViewById<TfTextView>(R.id.txtAlgoliaCategoryName)?.visibility = View.GONE
        }
    }

    /**
     * Shows the store category list again and hides the search, full and category views. The first
     * call after opening from global search only clears isFromGlobalSearch and keeps the search
     * flags. Every later call resets those flags and the label.
     */
    private fun hideSearchView() {
        requireView().findViewById<TfTextView>(R.id.txtAlgoliaCategoryName)?.visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llFullView)?.visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llCateView)?.visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.rvStoreCategory)?.visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.rvSearch)?.visibility = View.GONE
        requireView().findViewById<View>(R.id.emptyview_Storepage)?.visibility = View.GONE

        if (!isFromGlobalSearch) {
            isPersistentSearch = false
            useLvl1Categories = false
            isFilterByCategory = false
            // The label is rewritten only while the fragment is visible.
            if (isVisible)
                requireView().findViewById<TfTextView>(R.id.txtCategory)?.text =
                    "Categories (" + categoryList.size + ")"
        } else {
            isFromGlobalSearch = false
        }
    }

    /**
     * Parses the raw product hits into AlgoliaProduct objects, gathers their category names into
     * searchCategoryList, and hands over to getVendorsDataFromProductsList. With a blank box and
     * no category filter it only clears the two lists.
     */
    private fun serializeProductsFromHits(productHits: List<ResponseSearch.Hit?>) {
        productsList.clear()
        searchCategoryList.clear()

        // The linked map keeps first-seen order and drops repeated names. For example, hits with
        // lvl0 lists [Dairy] and [Dairy, Bakery] yield Dairy then Bakery.
        val categoriesHashMap = linkedMapOf<String, String>()

        val serchString = searchBoxView.searchView.query.toString()
        if (!serchString.isBlank() || isFilterByCategory) {
            productHits.forEach { productHit ->
                if (productHit != null) {
                    // A missing name, objectID, imageURL or description throws and skips only that
                    // hit. Vendor, categories and stock each fall back to empty values instead.
                    try {
                        val name: String = productHit.json.getPrimitive("name").content
                        val productID: String = productHit.json.getPrimitive("objectID").content
                        val imgURL: String = productHit.json.getPrimitive("imageURL").content
                        val description: String =
                            productHit.json.getPrimitive("description").content
                        var pricingData: Array<Pricing>
                        // This read sits outside the pricing try, so a hit without a pricing array
                        // is skipped as a whole.
                        val products: JsonArray = productHit.json.getArray("pricing")
                        val gson = GsonBuilder().create()

                        var pricing: List<Pricing> = arrayListOf<Pricing>().toList()
                        pricing = try {
                            // The pricing JSON is turned into text and parsed with Gson. A parse
                            // failure leaves an empty list, so the product gets no store price.
                            pricingData = gson.fromJson(products.toString(), Array<Pricing>::class.java)
                            pricingData.toList()
                        } catch (e: Exception) {
                            print(e)
                            listOf()
                        }

                        var vendor = Vendor()
                        try {
                            val vendorObj: JsonObject = productHit.json.getObject("vendor")
                            vendor = Gson().fromJson(vendorObj.toString(), Vendor::class.java)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        var categories = Categories()
                        try {
                            val categoryObj: JsonObject = productHit.json.getObject("categories")
                            categories = Gson().fromJson(categoryObj.toString(), Categories::class.java)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // lvl0 names are collected unless lvl1 grouping is on. Any collected name
                        // sets isPersistentSearch, which switches the category button to this
                        // search-derived list.
                        if (categories.lvl0.isNotEmpty() && !useLvl1Categories) {
                            categories.lvl0.forEach {
                                categoriesHashMap[it] = it
                            }
                            isPersistentSearch = true
                        } else {
                            searchCategoryList.clear()
                        }

                        // With lvl1 grouping on, the hit's lvl1 names are collected instead,
                        // giving subcategories of the picked top-level category.
                        if (useLvl1Categories && categories.lvl1.isNotEmpty()) {
                            categories.lvl1.forEach {
                                categoriesHashMap[it] = it
                            }
                            isPersistentSearch = true
                        }


                        // A missing or unparsable stock array gives an empty list, which later
                        // leaves the row's quantity null.
                        val stockArray: List<Stock> = try {
                            val stockJarray: JsonArray = productHit.json.getArray("stock")
                            val stockData: Array<Stock> =
                                gson.fromJson(stockJarray.toString(), Array<Stock>::class.java)
                            stockData.toList()
                        } catch (e: Exception) {
                            listOf()
                        }

                        var product = AlgoliaProduct(
                            name,
                            productID,
                            imgURL,
                            description,
                            stockArray,
                            pricing,
                            vendor,
                            categories
                        )

                        productsList.add(product)

                    } catch (e: Exception) {
                        // Any failure while building one product skips that hit, and the loop
                        // carries on with the next one.
                        System.out.print(e.stackTrace);
                    }
                }
            }

            // Each distinct name becomes a StoreCategory flagged as a persistent search, so the
            // label count equals the number of distinct names.
            for (category in categoriesHashMap.values) {
                val categoryObj = StoreCategory()
                categoryObj.name = category
                categoryObj.isPersistentSearch = true
                searchCategoryList.add(categoryObj)
            }
            requireView().findViewById<TfTextView>(R.id.txtCategory)?.text =
                "Categories (${searchCategoryList.size})"

            // Runs only when hits were parsed. With a blank box and no filter, the rows from the
            // previous search stay as they were.
            getVendorsDataFromProductsList()
        }

    }

    /**
     * Collects the distinct vendors, then turns each product into a SearchProduct priced from this
     * store's entry and passes the rows to showSearchView. With no products and a blank box it
     * brings back the store category list instead.
     */
    private fun getVendorsDataFromProductsList() {
        vendorsList.clear()

        if (productsList.isNotEmpty()) {
            for (i in 0 until productsList.size) {
                // A vendor is added only when the list does not already contain it, so the list
                // keeps first-seen order.
                if (productsList.get(i) != null && !vendorsList.contains(productsList.get(i).vendor)) {
                    vendorsList.add(productsList.get(i).vendor)
                }
            }
            searchResultsProductsList.clear()
            productsList.forEach { product ->
                val searchProduct = SearchProduct()
                // The product ID comes from the hit's objectID and is converted with toInt, so it
                // must be a numeric string.
                searchProduct.ID = product.ID.toInt()
                searchProduct.imageURL = product.productImg
                searchProduct.name = product.name
                searchProduct.description = product.description
                searchProduct.queryID = queryID
                if (currentStore != null)
                    // Only the pricing entry whose storeId equals this store sets price and stock.
                    // With no match the row keeps its default price and quantity.
                    product.pricing.forEach {
                        if (it.storeId == currentStore!!.storeID) {
                            searchProduct.regular_price = it.originalPrice
                            searchProduct.price = it.originalPrice
                            // The sale price is derived from the discount: originalPrice × (1 −
                            // percentageDiscount). With 50.0 and 0.2 it gives 40.0. A zero
                            // discount leaves the price at the regular price, so only that shows.
                            if (it.percentageDiscount != 0.0) searchProduct.price = it.originalPrice - (it.originalPrice * it.percentageDiscount) // calculating from percentageDiscount
                            // Stock entries carry the store ID as a string, so storeID is
                            // converted before comparing. The quantity is null when no stock entry
                            // matches or its quantity is null.
                            val stockQuantity = product.stock.find {
                                it.storeId == currentStore!!.storeID.toString()
                            }?.let { it.quantity?.toInt() }
                            searchProduct.quantity = stockQuantity
                        }
                    }
                searchResultsProductsList.add(searchProduct)
            }
            showSearchView(searchResultsProductsList)
        } else {
            // With no products while the box holds text, nothing changes here. The empty view is
            // handled by the result handler in initAlgoliaSearch.
            val serchString = searchBoxView.searchView.query.toString().isBlank()
            if (serchString) {
                requireView().findViewById<LinearLayout>(R.id.llFullView)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.llCateView).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility =
                    View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility = View.GONE
                requireView().findViewById<View>(R.id.emptyview_Storepage).visibility = View.GONE
            }
        }
    }

    /**
     * With no rows it hides the search list, resets the search flags and asks getStoreApi for more
     * categories. Otherwise it shows rvSearch, replaces the adapter's rows and rebuilds its
     * quantity map. Progress is closed in both cases.
     */
    private fun showSearchView(products: List<SearchProduct>?) {

        if (products == null || products.isNullOrEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.llFullView)?.visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llCateView)?.visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rvSearch)?.visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rvStoreCategory)?.visibility = View.VISIBLE

            // Get Products from Server API as there are no search results from algolia for client
            isPersistentSearch = false
            useLvl1Categories = false
            // getStoreApi returns at once while isLoadMore is false, so this loads another
            // category page only after the previous store response has enabled it again.
            getStoreApi()
        } else {


            requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llFullView)?.visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llCateView).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility = View.VISIBLE

            // hashMapTest is cleared before the rows are replaced, and updateQuantityHashMap runs
            // after addAll so that it works from the new rows.
            adapter!!.apply {
                hashMapTest.clear()
                clear()
                setSearchFlag(true)
                addAll(products)
                updateQuantityHashMap()
                notifyDataSetChanged()
            }
        }
        // Progress is closed on both paths. On the empty path getStoreApi may have opened it again
        // just before.
        baseActivity!!.closeProgress()
    }

    /**
     * Leaves search or category views for the plain store page. It resets the flags and filter,
     * clears the box, puts the category adapter back, shows the category list and passes the
     * current category data to the adapter.
     */
    internal fun onBackPressView() {
        isPersistentSearch = false
        useLvl1Categories = false
        if (currentStore != null && currentStore?.vendorID.toString().isNotBlank()) {
            searcher.queries[1].query.filters = "pricing.storeId:${currentStore?.storeID}"
        }
        if (isVisible) {
            // The box text and the category path label are cleared only while the fragment is
            // visible.
            searchBoxView.setText("")
            requireView().findViewById<TfTextView>(R.id.txtAlgoliaCategoryName)?.visibility = View.GONE
        }

        // The stored category adapter is put back only when the list shows some other adapter.
        // When there is no stored adapter, the list's adapter is removed.
        if (storeCategoriesAdapter != null) {
            if (requireView().findViewById<RecyclerView>(R.id.rvStoreCategory)
                    ?.getAdapter() !is StoreCategoryAdapter)
                requireView().findViewById<RecyclerView>(R.id.rvStoreCategory)?.setAdapter(
                    storeCategoriesAdapter
                )
        } else {
            requireView().findViewById<RecyclerView>(R.id.rvStoreCategory)?.setAdapter(null)
        }
        type = 1
        requireView().findViewById<RecyclerView>(R.id.rvStoreCategory)?.visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llFullView)?.visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.rvSearch)?.visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llCateView)?.visibility = View.GONE
        requireView().findViewById<TfTextView>(R.id.txtCategoryName_Store)?.text = ""
        requireView().findViewById<TfTextView>(R.id.txtCategoryName_Store)?.visibility = View.GONE

        if (isVisible)
            requireView().findViewById<TfTextView>(R.id.txtCategory)?.text =
                "Categories (" + categoryList.size + ")"

        // Passes the current categoryWithProductList to the category adapter when the list is
        // using one.
        if (requireView().findViewById<RecyclerView>(R.id.rvStoreCategory)
                ?.getAdapter() is StoreCategoryAdapter
        ) {
            (requireView().findViewById<RecyclerView>(R.id.rvStoreCategory)
                ?.getAdapter() as StoreCategoryAdapter).setCategories(
                categoryWithProductList,
                true
            )
        }
    }

    /**
     * Both constructors call this, so responseCallback is ready before getStoreApi enqueues the
     * first request.
     */
    private fun initResponseHandlers() {
        responseCallback = StorePageFragmentResponseCallback(this)
    }

    /**
     * Builds the search adapter, wires the close button and back handling, resets category paging
     * and requests the first store page. A store switch calls it again, so each reset here also
     * drops the previous store's data.
     */
    internal fun initViews() {
        initSearchFullViewAdapter()

        // Replaces the SearchView's own close handler: it always resets the filter and text, and
        // during a persistent search it also resets the flags, the label and the views.
        requireView().findViewById<SearchView>(R.id.storeSearchView)
            .findViewById<ImageView>(R.id.search_close_btn)
            .setOnClickListener { v ->
                clearSearchAndFilters()
                if (isPersistentSearch) {
                    requireView().findViewById<TfTextView>(R.id.txtCategory)?.text =
                        "Categories (" + categoryList.size + ")"
                    isPersistentSearch = false
                    useLvl1Categories = false
                    hideSearchView()
                }
            }
        requireView().findViewById<AppCompatImageView>(R.id.imgUserStorepage).visibility =
            View.INVISIBLE

        requireView().findViewById<TfTextView>(R.id.txtCategory)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    charSequence: CharSequence,
                    i: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    charSequence: CharSequence,
                    i: Int,
                    before: Int,
                    count: Int
                ) {
                }

                override fun afterTextChanged(editable: Editable) {

                }
            })
        // Registers a back listener with the activity, so hardware back is routed through this
        // page.
        if (baseActivityInstance != null) {
            baseActivityInstance!!.onBackpressOfStorePage(StorePageBackPressListener(this))
        }
        // loadmoreCat must be 0 and isLoadMore true before getStoreApi runs. Otherwise the request
        // would be skipped or would start past category page 1.
        loadmoreCat = 0

        isLoadMore = true
        list = 0
        tempList.clear()
        categoryWithProductList.clear()
        requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).layoutManager =
            LinearLayoutManager(baseActivity)
        getStoreApi()
    }

    /**
     * Shows progress, tracks the removal with the product details, and asks CartService to remove
     * the product. StorePageModifyCartListener gets the row position and the decrement callback to
     * update the row when the result arrives.
     */
    internal fun removeFromCartAPI(
        ProductID: Int,
        position: Int,
        storeID: Int,
        name: String,
        imgURI: String,
        price: Double,
        decrementQuantityForProduct: (Int) -> Unit
    ) {

        if (baseActivityInstance != null && !baseActivityInstance!!.isFinishing)
            baseActivityInstance?.showProgress()
        SegmentAnalytics.trackProductRemovedFromCart(
            baseActivity!!,
            ProductID.toString(),
            name,
            imgURI,
            price,
            storeID
        )
        CartService.removeFromCartServerless(
            baseActivityInstance!!,
            PrefUtils.getSESSION(baseActivityInstance!!),
            ProductID.toString(),
            StorePageModifyCartListener(this, decrementQuantityForProduct, position))
    }

    /**
     * Sends the store and chosen quantity to CartService for the product. ModifyCartCallback gets
     * the product id, row position and increment callback so it can update the row when the result
     * arrives.
     */
    internal fun addToCartAPI(
        id: Int,
        storeId: Int,
        name: String,
        productImageUrl: String,
        price: Double,
        position: Int,
        selectedQuantity: Int,
        incrementQuantityForProduct: (position:Int) -> Unit
    ) {
        if (baseActivityInstance != null && !baseActivityInstance!!.isFinishing)
            baseActivityInstance?.showProgress()
        val addToCartObj = AddToCartReqServerless()
        addToCartObj.storeID = storeId
        addToCartObj.quantity = selectedQuantity
        CartService.addToCartServerless(
            baseActivity!!, PrefUtils.getSESSION(baseActivity!!),
            id.toString(), addToCartObj,
            ModifyCartCallback(this, id, incrementQuantityForProduct, position))
    }

    /**
     * Asks CartService for the current cart, and GetCartCallback handles the response.
     */
    internal fun getCartApi() {
        CartService.getCartServerless(
            baseActivityInstance!!,
            PrefUtils.getSESSION(baseActivityInstance!!),
            GetCartCallback(this))
    }

    /**
     * Requests one page of store categories. isLoadMore works as a lock: it is cleared here and
     * set again by the response callback, so calls that overlap are dropped.
     */
    internal fun getStoreApi() {
        if (!isLoadMore)
            return

        isLoadMore = false

        loadmoreCat = loadmoreCat + 1

        if (baseActivityInstance != null && !baseActivityInstance!!.isFinishing)
            baseActivityInstance?.showProgress()
        if (Functions.isConnected(baseActivityInstance!!)) {
            // Each request asks for 5 categories, each with its first page of 10 products. For
            // example, cat_pageNumber 3 with 5 per page covers categories 11 to 15.
            storeApiReq.cat_pageNumber = loadmoreCat
            storeApiReq.pageNumber = 1
            storeApiReq.cat_perpage = 5
            storeApiReq.categoryID = currentStore?.rootCategoryID.toString()
            storeApiReq.mallID = PrefUtils.getMallId(baseActivityInstance!!)
            storeApiReq.storeID = currentStore!!.storeID
            storeApiReq.perpage = 10

            // The call is stored in mCall so that navigation and onDestroy can cancel it.
            mCall = RetroFitService.service
                .getStoreApi(
                    PrefUtils.getSESSION(baseActivityInstance!!),
                    storeApiReq
                )
            mCall!!.enqueue(responseCallback)
        } else {
            Functions.showToast(
                baseActivityInstance!!,
                baseActivity!!.resources.getString(R.string.internet_connection),
                MDToast.TYPE_INFO
            )
            // When offline, a toast is shown and progress is closed without sending anything.
            if (baseActivityInstance != null && !baseActivityInstance!!.isFinishing)
                baseActivityInstance?.closeProgress()
        }
    }

    /**
     * Attaches click handlers for the store switcher, back, category and sort buttons.
     * setOnClickListener keeps one listener per view, so calling this again replaces the earlier
     * handlers.
     */
    internal fun actionListener() {
        requireView().findViewById<LinearLayout>(R.id.llStorePagePickPay)
            .setOnClickListener { v ->
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) return@setOnClickListener
                mLastClickTime = SystemClock.elapsedRealtime()
                // Pending requests for the old store are cancelled before the store list opens, so
                // their responses are not applied afterwards.
                if (mCall != null && mCall!!.isExecuted) {
                    mCall!!.cancel()
                }

                if (catByProductCall != null && catByProductCall!!.isExecuted) {
                    catByProductCall!!.cancel()
                }

                // The store list comes from the cached mall data for the current mall ID. When no
                // mall matches, an empty list is shown.
                val currentMall = PrefUtils.getCurrentMallID(baseActivityInstance!!)
                val mallHome =
                    SharedPrefManager.getMallHome(baseActivityInstance!!)?.find { it.mallID == currentMall }

                StoreListDialog(baseActivityInstance!!,
                    mallHome?.stores ?: listOf(),
                    object : StoreListDialog.OnClick {
                        // Switching store repeats page setup for the new store in the order
                        // initViews, actionListener, initAlgoliaSearch with no arrival query.
                        override fun onClick(item: StoreServerless) {
                            if (item != null) {
                                currentStore = item
                                initViews()
                                actionListener()
                                initAlgoliaSearch("")
                            }
                        }
                    })
            }

        requireView().findViewById<AppCompatImageView>(R.id.imgStoreBack)
            .setOnClickListener { v ->
                if (mCall != null && mCall!!.isExecuted) {
                    mCall!!.cancel()
                }
                if (catByProductCall != null && catByProductCall!!.isExecuted) {
                    catByProductCall!!.cancel()
                }

                Functions.hideKeyPad(baseActivityInstance!!, v)

                // While the category list is showing, back leaves the page and removes the
                // activity's back-arrow handler. Otherwise it only returns from the search or
                // category view through onBackPressView.
                if (requireView().findViewById<RecyclerView>(R.id.rvStoreCategory) != null && requireView().findViewById<RecyclerView>(
                        R.id.rvStoreCategory
                    ).visibility == View.VISIBLE
                ) {
                    baseActivityInstance?.onBackPressed()
                    try {
                        (baseActivityInstance as DashboardActivity?)?.findViewById<AppCompatImageView>(
                            R.id.imgStoreBack
                        )?.setOnClickListener(null)
                        baseActivityInstance?.popFragments(true)
                    } catch (ignored: Exception) {
                    }
                } else
                    onBackPressView()
            }

        // During a persistent search the button lists the search-derived categories. Otherwise it
        // cancels pending requests and opens either a subcategory dialog or the store's category
        // dialog, depending on whether the label names a category.
        requireView().findViewById<TfTextView>(R.id.txtCategory).setOnClickListener { v ->
            if (isPersistentSearch) {
                if (!searchCategoryList.isNullOrEmpty())
                    CategoryListDialog(baseActivityInstance!!,
                        searchCategoryList,
                        object : CategoryListDialog.OnCategoryItemClick {
                            override fun onCategoryItemClick(categoryId: Int, pos: Int) {
                                // The picked name is written into the box with submit false, and
                                // the full view is shown.
                                val category = searchCategoryList[pos]
                                useLvl1Categories = false
                                requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility = View.GONE
                                requireView().findViewById<LinearLayout>(R.id.llFullView).visibility = View.VISIBLE
                                requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility = View.GONE
                                requireView().findViewById<LinearLayout>(R.id.llCateView).visibility = View.GONE
                                searchBoxView.searchView.setQuery(category?.name, false)
                            }
                        })
            } else {
                if (mCall != null && mCall!!.isExecuted) {
                    mCall!!.cancel()
                }

                if (catByProductCall != null && catByProductCall!!.isExecuted) {
                    catByProductCall!!.cancel()
                }

                // Looks for a category whose name equals the label text. The label is normally set
                // to Categories (n), so this matches only when the label shows a category name.
                for (i in 0 until categoryList.size) {
                    if (categoryList[i].name == requireView().findViewById<TfTextView>(R.id.txtCategory).text.toString()) {
                        categoryName = categoryList[i].name
                    }
                }

                if (categoryName == requireView().findViewById<TfTextView>(R.id.txtCategory).text.toString()) {
                    // Uses categoryList[subPos], so subPos must point at the category named by the
                    // label.
                    if (categoryList[subPos]?.sub_category != null && !categoryList[subPos].sub_category.isEmpty()) {
                        baseActivityInstance?.closeProgress()
                        SubCategoryListDialog(baseActivityInstance!!,
                            categoryList[subPos].sub_category,
                            categoryList[subPos].name,
                            categoryList[subPos].totalproduct,
                            SubCategoryClickListener(this))
                    } else {
                        CategoryListDialog(baseActivityInstance!!,
                            categoryList,
                            object : CategoryListDialog.OnCategoryItemClick {
                                override fun onCategoryItemClick(categoryId: Int, pos: Int) {
                                    val category = categoryList[pos]
                                    useLvl1Categories = false

                                    // A category with subcategories opens a second dialog. Picking
                                    // a subcategory writes its name into the box and shows the
                                    // category list.
                                    if (category?.sub_category != null && !category.sub_category.isEmpty()) {
                                        SubCategoryListDialog(
                                            baseActivityInstance!!,
                                            category.sub_category,
                                            category.name,
                                            category.totalproduct,
                                            object : SubCategoryListDialog.OnSubCategoryItemClick {
                                                override fun onSubCategoryItemClick(categoryId: Int, pos: Int) {
                                                    val subCategory = category.sub_category[pos]
                                                    requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility = View.VISIBLE
                                                    requireView().findViewById<LinearLayout>(R.id.llFullView).visibility = View.GONE
                                                    requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility = View.GONE
                                                    requireView().findViewById<LinearLayout>(R.id.llCateView).visibility = View.GONE
                                                    searchBoxView.searchView.setQuery(subCategory.name, false)
                                                }

                                                // Back only closes the subcategory list.
                                                override fun onSubcategoryBackpressed() {
                                                }
                                            })
                                    } else if (category != null) {
                                        // A category without subcategories runs a filtered search
                                        // directly. isFilterByCategory lets
                                        // serializeProductsFromHits parse the hits even though the
                                        // box stays empty.
                                        isFilterByCategory = true
                                        requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility = View.GONE
                                        requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility = View.VISIBLE
                                        requireView().findViewById<LinearLayout>(R.id.llFullView).visibility = View.GONE
                                        requireView().findViewById<LinearLayout>(R.id.llCateView).visibility = View.GONE

                                        val textToShow = arrayOf(category.name, "In All Categories")
                                        requireView().findViewById<TfTextView>(R.id.txtAlgoliaCategoryName).text = TextUtils.join(" > ", textToShow)
                                        requireView().findViewById<TfTextView>(R.id.txtAlgoliaCategoryName).visibility = View.VISIBLE
                                        useLvl1Categories = true

                                        // The category name has its double quotes stripped before
                                        // it goes into the filter string, so a name with quotes
                                        // cannot close or alter the filter expression. Both terms
                                        // are joined with " AND ", so the products index returns
                                        // only hits in that top-level category that also carry
                                        // pricing for this store. For a category "Dairy" and store
                                        // 12 the filter reads: categories.lvl0:"Dairy" AND
                                        // pricing.storeId:12.
                                        searcher.queries[1].query.filters = TextUtils.join(" AND ", arrayOf("categories.lvl0:\"${category.name.replace("\"", "")}\"", "pricing.storeId:${currentStore?.storeID}"))

                                        // The search is started first, and the box and filter are
                                        // cleared once it has completed, so the category hits are
                                        // handled before the filter falls back to the plain store
                                        // filter.
                                        searcher.searchAsync().invokeOnCompletion {
                                            // invokeOnCompletion can run off the main thread, so
                                            // the reset is posted to the main-looper handler
                                            // before it touches views.
                                            handler.post {
                                                clearSearchAndFilters()
                                                isFilterByCategory = false
                                            }
                                        }
                                    }
                                }
                            })
                    }
                } else {
                    // When the label names no category, the dialog lists the store's categories
                    // and every pick runs a filtered search the same way.
                    CategoryListDialog(baseActivityInstance!!,
                        categoryList,
                        object : CategoryListDialog.OnCategoryItemClick {
                            override fun onCategoryItemClick(categoryId: Int, pos: Int) {
                                val category = categoryList[pos]

                                // Without this flag, the empty box would make
                                // serializeProductsFromHits ignore the category hits.
                                isFilterByCategory = true

                                val textToShow =
                                    arrayOf(category!!.name, "In All Categories")

                                requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility =
                                    View.GONE
                                requireView().findViewById<LinearLayout>(R.id.llFullView).visibility =
                                    View.GONE
                                requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility =
                                    View.GONE
                                requireView().findViewById<LinearLayout>(R.id.llCateView).visibility =
                                    View.GONE

                                requireView().findViewById<TfTextView>(R.id.txtAlgoliaCategoryName).text =
                                    TextUtils.join(" > ", textToShow)
                                requireView().findViewById<TfTextView>(R.id.txtAlgoliaCategoryName).visibility =
                                    View.VISIBLE

                                useLvl1Categories = true

                                // This builds the same filter as the other category path: quotes
                                // are removed from the name, and the category term and store term
                                // are joined with " AND ". For "Bakery" in store 7 the result is
                                // categories.lvl0:"Bakery" AND pricing.storeId:7.
                                searcher.queries[1].query.filters =
                                    "${TextUtils.join(
                                        " AND ",
                                        arrayOf(
                                            "categories.lvl0:\"${category.name.replace(
                                                "\"",
                                                ""
                                            )}\"",
                                            "pricing.storeId:${currentStore?.storeID}"
                                        )
                                    )}"

                                // clearSearchAndFilters resets the filter and empties the box only
                                // once the category search has completed. Doing it the other way
                                // round would send the store-only filter.
                                searcher.searchAsync().invokeOnCompletion {
                                    // Unlike the path above, this one leaves isFilterByCategory
                                    // true after the search.
                                    handler.post {
                                        clearSearchAndFilters()
                                    }
                                }
                            }
                        })
                }
            }
        }

        // Both branches open the same sort dialog. Outside search, a pending category request is
        // cancelled first so its old results are not shown.
        requireView().findViewById<TfTextView>(R.id.txtRelavance)
            .setOnClickListener { v ->
                if (!isPersistentSearch) {
                    if (catByProductCall != null && catByProductCall!!.isExecuted) {
                        catByProductCall!!.cancel()
                    }

                    SortStoreListDialog(baseActivityInstance!!,
                        SortItemClickListener(this))
                } else {
                    SortStoreListDialog(baseActivityInstance!!,
                        SortItemClickListener(this))

                }

            }
    }

    /**
     * Replaces rvCate's scroll listeners with one that asks for the next page on scroll, then
     * loads the current page. The listener is built with the current linearLayoutManager, so
     * initCatFullViewAdapter must have set it for rvCate.
     */
    internal fun getProductByCategorySelect(catId: String) {
        requireView().findViewById<RecyclerView>(R.id.rvCate).clearOnScrollListeners()
        requireView().findViewById<RecyclerView>(R.id.rvCate)
            .addOnScrollListener(object : PaginationScrollListener(linearLayoutManager!!) {
                override fun loadMoreItems() {
                    isLoading = true
                    currentPage++
                    getProductByCat(catId)
                }

                override fun isLastPage(): Boolean {
                    return isLastPage
                }

                override fun isLoading(): Boolean {
                    return isLoading
                }
            })

        if (baseActivityInstance != null && !baseActivityInstance!!.isFinishing)
            baseActivityInstance?.showProgress()

        getProductByCat(catId)
    }

    /**
     * Requests page currentPage of catId's products, 50 per page, for this store. It appends them
     * to catFullViewAdapter and adds or removes the loading footer against TOTAL_PAGES.
     */
    private fun getProductByCat(catId: String){
        if (Functions.isConnected(baseActivityInstance!!)) {
            requireView().findViewById<TfTextView>(R.id.txtCateName).visibility =
                View.VISIBLE

            getCategoryWIseProFRequest.pageNumber=currentPage
            getCategoryWIseProFRequest.categoryID = catId
            getCategoryWIseProFRequest.perpage=50
            getCategoryWIseProFRequest.storeID = currentStore!!.storeID

           catByProductCall=RetroFitService.service
                .getCategoriwiseProductFront(getCategoryWIseProFRequest)
            catByProductCall!!.enqueue(object :
                Callback<BaseResponse<List<StoreCategoryWithProduct>>> {
                override fun onFailure(
                    call: Call<BaseResponse<List<StoreCategoryWithProduct>>>,
                    t: Throwable
                ) {
                    isLoading = false
                    baseActivityInstance?.closeProgress()
                }

                override fun onResponse(
                    call: Call<BaseResponse<List<StoreCategoryWithProduct>>>,
                    response: Response<BaseResponse<List<StoreCategoryWithProduct>>>
                ) {
                    // The loading flag and progress are cleared on every response, so the scroll
                    // listener can ask again even after an empty page.
                    isLoading = false
                    baseActivityInstance?.closeProgress()
                    if (response.body() != null && response.body()
                            ?.details != null && !(response.body()!!.details!!.isEmpty())
                    ) {


                        // Only page 1 clears the adapter, so later pages are appended.
                        if (currentPage == PAGE_START) {
                            catFullViewAdapter?.clear()
                        }
                        requireView().findViewById<RecyclerView>(R.id.rvCate)?.visibility = View.VISIBLE

                        // Only the first entry in details is used. Its products are added and its
                        // totalproduct sets the page count.
                        catFullViewAdapter?.addAll(response.body()!!.details!![0].product)
                        catFullViewAdapter?.updateQuantityHashMap()
                        // The loading footer stays until currentPage reaches TOTAL_PAGES. After
                        // that isLastPage stops further page requests.
                        TOTAL_PAGES = (response.body()!!.details!![0].totalproduct + getCategoryWIseProFRequest.perpage - 1) / getCategoryWIseProFRequest.perpage
                        // TOTAL_PAGES is totalproduct divided by perpage, rounded up. With 120
                        // products and 50 per page it is (120 + 49) / 50 = 3, so pages 1 and 2 add
                        // the footer and page 3 sets isLastPage.
                        if (currentPage < TOTAL_PAGES!!) {
                            catFullViewAdapter?.addLoadingFooter()
                        } else {
                            isLastPage = true
                            catFullViewAdapter?.removeLoadingFooter()
                        }
                    } else {
                        // An empty or missing response hides the category header, name and list.
                        baseActivityInstance?.closeProgress()
                        requireView().findViewById<TfTextView>(R.id.txtCate)?.visibility = View.GONE
                        requireView().findViewById<TfTextView>(R.id.txtCateName).visibility = View.GONE
                        requireView().findViewById<RecyclerView>(R.id.rvCate)?.visibility = View.GONE
                    }
                }
            })
        } else {
            // When offline, only a toast is shown. isLoading keeps whatever value it had when this
            // was called.
            Functions.showToast(
                baseActivityInstance!!,
                context?.resources?.getString(R.string.internet_connection)
                    ?: "Internet connection issue",
                MDToast.TYPE_ERROR
            )
        }
    }

    /**
     * Passes the current category data to the adapter again on resume, then refreshes the visible
     * lists against the cart.
     */
    override fun onResume() {
        super.onResume()
        if (requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).adapter is StoreCategoryAdapter) {
            (requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).adapter as StoreCategoryAdapter).setCategories(
                categoryWithProductList, true
            )
        }
        notifyAdapters()
    }

    /**
     * Refreshes the visible lists against the cart. rvSearch is cleared and rebuilt from
     * searchedList when cart data exists, and rvFullView is only redrawn.
     */
    fun notifyAdapters() {
        if (requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility == View.VISIBLE
            && adapter != null
        ) {
            if (SharedPrefManager.getCartData(baseActivityInstance!!) == null) {
                adapter?.hashMapTest?.clear()
            } else {
                adapter?.hashMapTest?.clear()
                adapter?.addAll(searchedList)
                adapter?.updateQuantityHashMap()
            }
            adapter?.notifyDataSetChanged()
        }

        if (requireView().findViewById<LinearLayout>(R.id.llFullView).visibility == View.VISIBLE && requireView().findViewById<RecyclerView>(
                R.id.rvFullView
            )?.getAdapter() != null
        ) {
            requireView().findViewById<RecyclerView>(R.id.rvFullView).getAdapter()!!
                .notifyDataSetChanged()
        }
    }

    /**
     * The pending auto-advance is removed before the view goes, because the step calls requireView
     * and would throw without a view.
     */
    override fun onDestroyView() {
        promoPagerRunnable?.let { handler.removeCallbacks(it) }
        super.onDestroyView()
    }

    /**
     * Cancels the two tracked requests when they have been executed, so their callbacks do not run
     * against a destroyed fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mCall != null && mCall!!.isExecuted) {
            mCall!!.cancel()
        }
        if (catByProductCall != null && catByProductCall!!.isExecuted) {
            catByProductCall!!.cancel()
        }
    }

    /**
     * Appends one page of server search results to rvSearch. A full page of 50 adds a loading
     * footer. A shorter page marks the last page and also sets isLoading, which keeps the scroll
     * listener from asking again. An empty result hides every list.
     */
    fun setCommonResponseAdapterSearch(it: BaseResponse<SearchApiResponse>, tag: String) {
        if (it.details != null && !it.details.search_product.isEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llFullView)?.visibility = View.GONE

            requireView().findViewById<LinearLayout>(R.id.llCateView).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility = View.VISIBLE

            val results: MutableList<SearchProduct> = it.details.search_product as MutableList<SearchProduct>
            adapter!!.addAll(results)
            // With 50 results another page may exist, so the footer stays. With 37 this is the
            // last page.
            if (it.details.search_product.size == 50) {
                adapter!!.addLoadingFooter()

            } else {
                isLastPage = true
                isLoading = true
                adapter!!.removeLoadingFooter()
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.llFullView)?.visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llCateView).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility = View.GONE
        }
    }

    /**
     * Adds a paging scroll listener to rvSearch that loads the next page for catId, then loads the
     * current page.
     */
    internal fun callSearchByCategoryAPI(catId: String) {
        requireView().findViewById<RecyclerView>(R.id.rvSearch)
            .addOnScrollListener(object : PaginationScrollListener(linearLayoutManager!!) {
                override fun loadMoreItems() {
                    isLoading = true
                    currentPage++
                    loadFirstPage(catId)
                }

                override fun isLastPage(): Boolean {
                    return isLastPage
                }

                override fun isLoading(): Boolean {
                    return isLoading
                }
            })

        loadFirstPage(catId)
    }

    /**
     * Same paging as callSearchByCategoryAPI, using the store's root category as the category.
     */
    internal fun callSearchDefaultAPI() {
        requireView().findViewById<RecyclerView>(R.id.rvSearch)
            .addOnScrollListener(object : PaginationScrollListener(linearLayoutManager!!) {
                override fun loadMoreItems() {
                    isLoading = true
                    currentPage += 1
                    loadFirstPage(currentStore?.rootCategoryID.toString())
                }

                override fun isLastPage(): Boolean {
                    return isLastPage
                }

                override fun isLoading(): Boolean {
                    return isLoading
                }
            })
        loadFirstPage(currentStore?.rootCategoryID.toString())
    }

    /**
     * Requests page currentPage of products for catId, 50 per page, with an empty search term and
     * the sort taken from storeApiReq. Only status 200 responses are shown, and errors are
     * dropped.
     */
    fun loadFirstPage(catId: String) {
        if (Functions.isConnected(baseActivityInstance!!)) {
            searchApi.search = ""
            searchApi.pageNumber = currentPage
            searchApi.perpage = 50
            searchApi.sort = storeApiReq.sort
            searchApi.sort_type = storeApiReq.sort_type
            searchApi.mallID = PrefUtils.getMallId(baseActivityInstance!!)
            searchApi.storeID = currentStore!!.storeID
            searchApi.categoryID = catId
            ProductService.getSearchApi(searchApi, object : ProductService.SearchListener {
                    override fun onGetSearch(response: BaseResponse<SearchApiResponse>) {
                        if (response.status == "200") {
                            setCommonResponseAdapterSearch(response, "onLoadSearch")
                        }
                    }

                    override fun onError() {
                    }
                })
        } else {
            Functions.showToast(
                baseActivityInstance!!,
                context?.resources?.getString(R.string.internet_connection)
                    ?: "Internet connection issue",
                MDToast.TYPE_INFO
            )
        }
    }


    /**
     * Builds the rvSearch adapter in a two-column grid. Its add and remove taps go to addToCartAPI
     * and removeFromCartAPI with the row position and a callback to update the row.
     */
    private fun initSearchFullViewAdapter() {
        adapter = SearchAdapter(baseActivityInstance!!,
            wishlistId,
            currentStore?.rootCategoryID.toString(),
            currentStore!!.storeID,
            object : SearchAdapter.OnAddToCart {
                override fun onAddToCart(
                    productID: Int,
                    position: Int,
                    storeID: Int,
                    name: String,
                    imgURI: String,
                    price: Double,
                    quantity: Int,
                    incrementQuantityForProduct: (Int) -> Unit
                ) {
                    addToCartAPI(
                        productID,
                        storeID,
                        name,
                        imgURI,
                        price,
                        position,
                        quantity,
                        incrementQuantityForProduct
                    )
                }

                override fun onRemoveCart(
                    productID: Int,
                    position: Int,
                    storeID: Int,
                    name: String,
                    imgURI: String,
                    price: Double,
                    decrementQuantityForProduct: (Int) -> Unit
                ) {
                    removeFromCartAPI(
                        productID,
                        position,
                        storeID,
                        name,
                        imgURI,
                        price,
                        decrementQuantityForProduct
                    )
                }
            })
        // This replaces linearLayoutManager, so scroll listeners attached after this point use the
        // search grid.
        linearLayoutManager = GridLayoutManager(baseActivityInstance!!, 2)
        requireView().findViewById<RecyclerView>(R.id.rvSearch).layoutManager =
            linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.rvSearch).adapter = adapter
    }

    /**
     * Builds the rvCate adapter for catId with the same cart routing as the search adapter, and
     * makes its grid the current linearLayoutManager.
     */
    internal fun initCatFullViewAdapter() {
        catFullViewAdapter = CatFullViewAdapter(
            baseActivityInstance!!,
            wishlistId,
            catId,
            currentStore!!.storeID,
            object : CatFullViewAdapter.OnAddToCart {
                override fun onAddToCart(
                    productID: Int,
                    position: Int,
                    storeID: Int,
                    name: String,
                    imgURL: String,
                    price: Double,
                    quantity: Int,
                    incrementQuantityForProduct: (Int) -> Unit
                ) {
                    addToCartAPI(
                        productID,
                        storeID,
                        name,
                        imgURL,
                        price,
                        position,
                        quantity,
                        incrementQuantityForProduct
                    )
                }

                override fun onRemoveCart(
                    productID: Int,
                    position: Int,
                    storeID: Int,
                    name: String,
                    imgURL: String,
                    price: Double,
                    decrementQuantityForProduct: (Int) -> Unit
                ) {
                    removeFromCartAPI(
                        productID,
                        position,
                        storeID,
                        name,
                        imgURL,
                        price,
                        decrementQuantityForProduct
                    )
                }
            })

        linearLayoutManager = GridLayoutManager(baseActivityInstance!!, 2)
        requireView().findViewById<RecyclerView>(R.id.rvCate).layoutManager = linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.rvCate).adapter = catFullViewAdapter
    }

    /**
     * Resets the products filter to the store alone, dropping any category term, then empties the
     * box. The category paths call it only after their filtered search has completed.
     */
    private fun clearSearchAndFilters() {
        if (currentStore != null && currentStore?.vendorID.toString().isNotBlank()) {
            searcher.queries[1].query.filters = "pricing.storeId:${currentStore?.storeID}"
        }

        searchBoxView.setText("")
    }

    /**
     * DELAY is the wait before the promo pager advances. PAGE_START is the first page number for
     * paging.
     */
    companion object {
        private const val DELAY: Long = 5000L
        private const val PAGE_START = 1

        /**
         * Puts the store and the optional search text into the arguments that onViewCreated reads.
         * The default empty text opens the page without a search.
         */
        fun getInstance(
            baseActivity: BaseActivity,
            storeData: StoreServerless,
            searchText: String = ""
        ): StorePageFragment {


            val instance =
                StorePageFragment(baseActivity)
            val mBundle = Bundle()
            mBundle.putSerializable("storeData", storeData)
            mBundle.putString("searchText", searchText)
            instance.setArguments(mBundle)
            return instance
        }
    }
}
