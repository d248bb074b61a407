package za.co.garnero.onecart.ui

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import za.co.garnero.onecart.R
import za.co.garnero.onecart.fragments.StorePageFragment
import za.co.garnero.onecart.fragments.deals.CategorisedDealsFragment
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.ui.chat.ChannelActivity

/**
 * The tab host of the app: Home, Specials, Shopping lists, Orders and Cart. The tabs' fragments
 * are shown in contentFrame through BaseActivity.loadButtonUi, and the screen opened first
 * depends on the "isFrom" route the activity was launched with. The bar's Chat entry opens the
 * chat list.
 */
class DashboardActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        actionListener()
        openRoute(intent.getStringExtra(FROM) ?: DASHBOARD)
        showPendingNotification()
    }

    /**
     * Screens opened on top may change the cart or start an order, so the badges are read again
     * whenever the dashboard comes back.
     */
    override fun onResume() {
        super.onResume()
        realizeChangeListeners()
    }

    private fun actionListener() {
        findViewById<LinearLayout>(R.id.llHomeTab).setOnClickListener { loadButtonUi(1, 0) }
        findViewById<LinearLayout>(R.id.llSpecialsTab).setOnClickListener { loadButtonUi(2, 0) }
        findViewById<LinearLayout>(R.id.llShoppingListsTab).setOnClickListener { loadButtonUi(3, 0) }
        // With an order in progress the Orders tab opens on the current order (page 1), otherwise
        // on the completed orders (page 0).
        findViewById<LinearLayout>(R.id.llOrdersTab).setOnClickListener {
            loadButtonUi(4, if (PrefUtils.isOrderInProgress(this)) CURRENT_ORDER_TAB else COMPLETED_ORDERS_TAB)
        }
        findViewById<LinearLayout>(R.id.llCartTab).setOnClickListener { loadButtonUi(5, 0) }
        findViewById<LinearLayout>(R.id.llChatTab).setOnClickListener {
            if (PrefUtils.isSessionValid(this) && PrefUtils.isRealUser(this)) ChannelActivity.startActivity(this)
            else SignInActivity.launchActivity(this, "dashboard")
        }
    }

    /**
     * Shows the tab of the route, and for the deep-link routes the page stored for it on top:
     * the store of PrefUtils.getHomeStore, the deals vendor of getDeepLinkedDealsVendor, and the
     * search text of getSearchText. The search text is used once, then cleared.
     */
    private fun openRoute(from: String) {
        when (from) {
            DEALS -> loadButtonUi(2, 0)
            CATEGORISED_DEALS -> {
                loadButtonUi(2, 0)
                val dealVendor = PrefUtils.getDeepLinkedDealsVendor(this)
                if (dealVendor != null) {
                    PrefUtils.setDeepLinkedDealsVendor(this, null)
                    // Added like DealsFragment's "see all", so back returns to the deals tab.
                    addFragmentBackstack(CategorisedDealsFragment.getInstance(this, dealVendor))
                }
            }
            ORDER -> loadButtonUi(4, COMPLETED_ORDERS_TAB)
            // "Chat", where the chat list goes back to, shows the current order; the bar's Chat
            // entry opens the list.
            ORDER_CURRENT, TRACK_ORDER, CHAT -> loadButtonUi(4, CURRENT_ORDER_TAB)
            GLOBAL_SEARCH -> {
                loadButtonUi(1, 0)
                showSearchFragment(this, takeSearchText())
            }
            STORE_PAGE -> {
                loadButtonUi(1, 0)
                val homeStore = PrefUtils.getHomeStore(this)
                val searchText = takeSearchText()
                if (homeStore != null) {
                    pushAddFragments(StorePageFragment.getInstance(this, homeStore, searchText), true, true)
                }
            }
            // "dashboard", "splash", "LoyaltyCards" and any other route open the Home tab.
            else -> loadButtonUi(1, 0)
        }
    }

    private fun takeSearchText(): String {
        val searchText = PrefUtils.getSearchText(this) ?: ""
        PrefUtils.setSearchText(this, "")
        return searchText
    }

    /**
     * Shows, once, the push that SplashActivity stored for later display.
     */
    private fun showPendingNotification() {
        val notification = PrefUtils.getDisplayableNotificationData(this) ?: return
        PrefUtils.setDisplayableNotificationData(this, null)
        if (notification.title.isNullOrBlank() || notification.body.isNullOrBlank()) {
            return
        }
        val popupIntent = Intent(this, NotificationPopupActivity::class.java)
        popupIntent.putExtra("title", notification.title)
        popupIntent.putExtra("body", notification.body)
        if (!notification.type.isNullOrBlank()) {
            popupIntent.putExtra("type", notification.type)
        }
        if (!notification.data.isNullOrBlank()) {
            popupIntent.putExtra("data", notification.data)
        }
        startActivity(popupIntent)
    }

    companion object {
        private const val FROM = "isFrom"

        private const val DASHBOARD = "dashboard"
        private const val DEALS = "deals"
        private const val CATEGORISED_DEALS = "categorisedDeals"
        private const val ORDER = "order"
        private const val ORDER_CURRENT = "order1"
        private const val TRACK_ORDER = "TrackOrder"
        private const val CHAT = "Chat"
        private const val GLOBAL_SEARCH = "globalSearch"
        private const val STORE_PAGE = "storePage"

        /**
         * OrdersFragment's pages: 0 is completed orders, 1 the current order.
         */
        private const val COMPLETED_ORDERS_TAB = 0
        private const val CURRENT_ORDER_TAB = 1

        /**
         * Opens the dashboard as the only screen of the task, on the screen of the route from:
         * "dashboard" (Home), "deals", "categorisedDeals", "order", "order1" (current order),
         * "TrackOrder", "Chat", "globalSearch", "storePage", "splash" or "LoyaltyCards". Does
         * nothing when activity is null.
         */
        fun launchActivity(activity: BaseActivity?, from: String) {
            activity?.let {
                val intent = Intent(it, DashboardActivity::class.java)
                intent.putExtra(FROM, from)
                // These flags clear the whole task, so Back from the dashboard leaves the app
                // rather than returning to the screen that opened it.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                Functions.fireIntent(it, intent, true)
            }
        }
    }
}
