/*
 * Provides the shared base for the app's activities: fragment navigation inside the contentFrame
 * container, bottom-tab switching, back-press handling, a blocking progress dialog, a tap
 * debounce, analytics events, a wishlist fetch and a generic Intent builder. Navigation keeps two
 * records side by side: its own Stack of fragments (fragmentBackStack) and the support
 * FragmentManager's back stack. pushAddFragments and addFragmentBackstack push onto the Stack and
 * commit, while popFragments and onBackPressed pop from it. onBackPressed decides by the type of
 * the top fragment, either delegating to loadButtonUi, to a store-page listener, or popping one of
 * the two stacks. fragmentBackStack is created in onCreate, so every navigation method here relies
 * on onCreate having run first.
 */
package za.co.garnero.onecart.ui

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.facebook.appevents.AppEventsLogger
import com.google.android.libraries.places.api.Places
import io.getstream.chat.android.client.models.ConnectionData
import java.util.Stack
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.IncompleteBuilderException
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.fragments.BaseFragment
import za.co.garnero.onecart.fragments.CartFragment
import za.co.garnero.onecart.fragments.HomeFragment
import za.co.garnero.onecart.fragments.OrdersFragment
import za.co.garnero.onecart.fragments.SeeAllFragment
import za.co.garnero.onecart.fragments.ShoppingListFragment
import za.co.garnero.onecart.fragments.StorePageFragment
import za.co.garnero.onecart.fragments.deals.DealsFragment
import za.co.garnero.onecart.fragments.globalSearch.GlobalSearchFragment
import za.co.garnero.onecart.helper.ChatHandler
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.Promise
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.reqPojo.WishlistOnlyProductIDReq
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.WishlistOnlyProductIDResponse
import za.co.garnero.onecart.model.serviceController.ProductService

/**
 * @description :- This class is superclass for all activity and contains common functionality and methods
 */
open class BaseActivity : AppCompatActivity() {
    /**
     * Holds the logger created by the most recent logAddToWishlistEvent or logAddToCartEvent call,
     * since each of those builds a new one before logging.
     */
    private var appEventsLogger: AppEventsLogger? = null
    /**
     * Set by the first back press on the home screen and cleared 1000 ms later by a main-looper
     * Handler; a second press while it is still true finishes the activity.
     */
    var doubleBackToExitPressedOnce: Boolean = false
    // Progress Dialog
    var customdialog: Dialog? = null
    var dialog: ProgressDialog? = null
    /**
     * Index of the bottom tab last chosen through loadButtonUi, from 1 (Home) to 5 (Cart); it
     * starts at 0 so the first call for any tab goes through, and a repeated index makes
     * loadButtonUi skip that tab except for the Orders refresh case.
     */
    var selectedScreen = 0
    var screenWidth: Int = 0
    var screenHeight: Int = 0
    /**
     * Read by onBackPressed only when fragmentBackStack is empty: false lets that back press
     * finish the activity, while the default true leaves the press with no effect.
     */
    var showBackMessage: Boolean? = true
    // stack for all fragments
    var fragmentBackStack: Stack<Fragment>? = null

    /**
     * Accepts a non-null Boolean, so the field keeps a value that onBackPressed can read with !!.
     */
    fun setShowBackMessage(showBackMessage: Boolean) {
        this.showBackMessage = showBackMessage
    }

    /**
     * This method return stack of all fragment used in activity where it initalized
     */
    fun getFragments(): Stack<Fragment>? {
        // Returns the live stack itself, so pushing or popping on the result changes what
        // popFragments and onBackPressed see.
        return fragmentBackStack
    }

    /**
     * onCreate Overriden method of Activity
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("[BASE_ACTIVITY]", "onCreate called for activity: " + this.toString())
        // A fresh, empty stack is made on every creation; the push, pop and back-press methods all
        // dereference it, so they must not be called before this runs.
        fragmentBackStack = Stack<Fragment>()

        // The Places SDK is process-wide, so the check keeps every later activity from
        // initializing it again with the same key.
        if (!Places.isInitialized()) {
            Places.initialize(applicationContext, getString(R.string.google_api_key))
        }
    }

    /**
     * Connects the user of the current session to chat
     */
    fun connectChatUser(): Promise<ConnectionData, String> {
        // The chat user is identified by the session token stored in PrefUtils; the returned
        // Promise yields ConnectionData on success or a String on failure.
        return ChatHandler.getInstance(applicationContext).connectUser(this, PrefUtils.getSESSION(this))
    }

    /**
     * This method will update the cart count and make the order in progress view
     * visible / invisible depending on the stored preferences
     */
    fun realizeChangeListeners() {
        // Each view is looked up by id and skipped when the current layout lacks it, so subclasses
        // with or without these badges can call this; the cart count is made visible even when it
        // is zero.
        if (findViewById<TfTextView>(R.id.cart_count) != null) {
            findViewById<TfTextView>(R.id.cart_count).setText(PrefUtils.getCartItem(this).toString())
            findViewById<TfTextView>(R.id.cart_count).visibility = View.VISIBLE
        }

        if (findViewById<TfTextView>(R.id.order_in_progress) != null) {
            // INVISIBLE rather than GONE keeps the badge's space in the layout, so neighbouring
            // views do not shift when an order starts or ends.
            if (PrefUtils.isOrderInProgress(this)) {
                findViewById<TfTextView>(R.id.order_in_progress).visibility = View.VISIBLE
            } else {
                findViewById<TfTextView>(R.id.order_in_progress).visibility = View.INVISIBLE
            }
        }
    }

    /**
     * This method will push the fragment onto fragmentBackStack and add or replace it in the content frame
     */
    @Synchronized
    fun pushAddFragments(fragment: Fragment?, shouldAnimate: Boolean, shouldAdd: Boolean) {
        // A null fragment is ignored and nothing is pushed or committed.
        if (fragment == null) {
            return
        }

        try {
            // The push comes before the transaction so the tag is the new stack size; for example,
            // with two fragments already stacked the new one is tagged "3".
            if (fragmentBackStack != null) {
                fragmentBackStack!!.push(fragment)
            }
            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()

            // StorePageFragment and GlobalSearchFragment are added on top, so the fragment beneath
            // stays attached in contentFrame; every other type replaces whatever contentFrame
            // holds.
            when (fragment) {
                is StorePageFragment -> {
                    fragmentTransaction.add(R.id.contentFrame, fragment, fragmentBackStack?.size.toString())
                }
                is GlobalSearchFragment -> {
                    fragmentTransaction.add(R.id.contentFrame, fragment, fragmentBackStack?.size.toString())
                }
                else -> {
                    fragmentTransaction.replace(
                            R.id.contentFrame,
                            fragment,
                            fragmentBackStack?.size.toString()
                    )
                }
            }
            // The transaction is not recorded on the FragmentManager back stack, so only
            // fragmentBackStack remembers this fragment for back navigation.
            fragmentTransaction.commit()
            // Runs the commit at once, so the fragment is attached and findable by its tag when
            // this method returns; an exception from the transaction is printed while the fragment
            // stays on fragmentBackStack.
            fragmentManager.executePendingTransactions()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * This method will push the fragment onto fragmentBackStack, add it to the content frame
     * and record the transaction in the fragment manager back stack
     */
    @Synchronized
    fun addFragmentBackstack(
            fragment: Fragment
    ) {
        // Unlike pushAddFragments, the fragment is always added on top and the transaction gets a
        // FragmentManager back-stack entry.
        try {
            if (fragmentBackStack != null) {
                fragmentBackStack!!.push(fragment)
            }
            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()


            // The tag and the back-stack entry name are the same size string, for example "2" when
            // the stack grows from one fragment to two; onBackPressed relies on this to find the
            // fragment one entry down by tag.
            fragmentTransaction
                    .add(R.id.contentFrame, fragment, fragmentBackStack?.size.toString())
                    .addToBackStack(fragmentBackStack?.size.toString())
                    .commit()
            // Applies the add and the back-stack entry immediately so backStackEntryCount is
            // already updated for the caller.
            fragmentManager.executePendingTransactions()

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * This method will show the previous fragment and pop the top fragment of fragmentBackStack
     */
    @Synchronized
    fun popFragments(shouldAnimate: Boolean) {
        try {
            var fragment: Fragment? = null
            // The target is the fragment under the top when two or more are stacked; with exactly
            // one, the top itself is the target, re-inserted and then popped, leaving the stack
            // empty, and with none no transaction is committed.
            if (fragmentBackStack!!.size > 1) {
                fragment = fragmentBackStack!!.elementAt(fragmentBackStack!!.size - 2)
            } else if (!fragmentBackStack!!.isEmpty()) {
                fragment = fragmentBackStack!!.elementAt(fragmentBackStack!!.size - 1)
            }

            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()


            if (fragment != null) {
                // A target that is not added is put back into contentFrame by replace, and the top
                // entry is popped from fragmentBackStack.
                if (!fragment.isAdded) {
                    fragmentTransaction.replace(R.id.contentFrame, fragment).commit()
                } else if (fragmentBackStack!!.size > 1) {
                    // When the target is still attached and is not the last entry, as after an add
                    // by pushAddFragments, it is only shown rather than re-created.
                    fragmentTransaction.show(fragment).commit()
                } else {
                    // With a single attached entry the target is put back into contentFrame by
                    // replace.
                    fragmentTransaction.replace(R.id.contentFrame, fragment).commit()
                }
                // Popping happens only when a target was found, so an empty stack stays empty
                // without error.
                fragmentBackStack!!.pop()
            }

            // Executes the committed show or replace synchronously so the target is visible before
            // the back press returns.
            fragmentManager.executePendingTransactions()
        } catch (ex: Exception) {
        }

    }

    /**
     * This method will allow user to leave app if user taps twice on back button and
     * function as its name
     */
    fun doubleTapOnBackPress() {
        // A second press within the 1000 ms window closes the activity with the same slide
        // animation used by onBackPressed.
        if (doubleBackToExitPressedOnce) {
            finish()
            this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
            return
        }

        this.doubleBackToExitPressedOnce = true
        Toast.makeText(this, getString(R.string.press_back), Toast.LENGTH_SHORT).show()

        // The reset is posted to the main looper; for example, presses at 0 ms and 800 ms exit,
        // while presses at 0 ms and 1200 ms only show the toast twice.
        Handler(Looper.getMainLooper()).postDelayed({ doubleBackToExitPressedOnce = false }, 1000)
    }

    /**
     * The time of the last page opened through openNewPage, compared with elapsedRealtime.
     */
    private var lastNewPageTime: Long = 0

    /**
     * Guards a tap that opens a new page: true, and the time is recorded, unless another page was
     * opened within the last 1000 ms, so a double tap opens only one page.
     */
    fun openNewPage(): Boolean {
        // elapsedRealtime counts from boot and is unaffected by wall-clock changes; for example,
        // with the last page at 5000 ms a call at 5600 ms returns false, while one at 6200 ms
        // returns true and records 6200.
        if (SystemClock.elapsedRealtime() - lastNewPageTime < 1000) {
            return false
        }
        lastNewPageTime = SystemClock.elapsedRealtime()
        return true
    }

    /**
     * This method pops every entry of the support fragment manager back stack
     */
    fun clearFragmentManagerBackStack() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry; the pop is queued rather
        // than run at once, and fragmentBackStack is left untouched.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * This method lets the top fragment handle the back press first, otherwise navigates
     * depending on the type of the top fragment
     */
    override fun onBackPressed() {
        // With an empty fragmentBackStack the press finishes the activity only when
        // showBackMessage is false, and otherwise does nothing.
        if (fragmentBackStack!!.size < 1) {
            if (!showBackMessage!!) {
                finish()
                this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
            }
        } else if (!(fragmentBackStack!![fragmentBackStack!!.size - 1] as BaseFragment).onFragmentBackPress()) {
            // Reached only when the top fragment, which must be a BaseFragment for the cast above,
            // returned false from onFragmentBackPress and so left the press to the activity.
            val fragment = fragmentBackStack!![fragmentBackStack!!.size - 1]
            if (fragment is HomeFragment) {
                doubleTapOnBackPress()
            } else if (fragment is DealsFragment) {
                // Returns to the Home tab; loadButtonUi acts only when selectedScreen is not
                // already 1.
                loadButtonUi(1, 0)
            } else if (fragment is GlobalSearchFragment) {
                // Search is left by pushing a Home instance that replaces contentFrame, so
                // fragmentBackStack grows by one instead of shrinking.
                pushAddFragments(HomeFragment.getInstance(this), false, true)
            } else if (fragment is StorePageFragment) {
                // Store-page back handling is delegated to the listener registered through
                // onBackpressOfStorePage; without one, the press has no effect.
                if (storePageBackPress != null) {
                    storePageBackPress!!.onStoreOageBackPress()
                }
            } else if (fragment is SeeAllFragment) {
                pushAddFragments(HomeFragment.getInstance(this), false, true)
            } else if (fragment is ShoppingListFragment) {
                loadButtonUi(1, 0)
            } else if (fragment is OrdersFragment) {
                loadButtonUi(1, 0)
            } else {
                // Fragments added through addFragmentBackstack have FragmentManager entries and
                // are popped there; otherwise navigation falls back to popFragments over
                // fragmentBackStack.
                if (supportFragmentManager.backStackEntryCount > 0) {
                    // Reads the entry one below the top, if there is one, and resumes the fragment
                    // with that tag before popping. This relies on entry names matching fragment
                    // tags, as set in addFragmentBackstack.
                    if (supportFragmentManager.backStackEntryCount > 1) {
                        val fragemntTag =
                                supportFragmentManager.getBackStackEntryAt(
                                        supportFragmentManager.backStackEntryCount - 2
                                ).name

                        runOnUiThread {
                            val fragment = supportFragmentManager.findFragmentByTag(fragemntTag)
                            (fragment as BaseFragment).onResume()
                        }
                    }


                    // popBackStack is queued, and fragmentBackStack is popped alongside it so its
                    // size keeps matching the numeric tags given to later fragments.
                    supportFragmentManager.popBackStack()
                    if (fragmentBackStack != null && !fragmentBackStack!!.isEmpty()) {
                        fragmentBackStack?.pop()
                    }
                } else {
                    // No FragmentManager entries remain, so the fragment under the top of
                    // fragmentBackStack is shown or put back instead.
                    popFragments(false)
                }
            }

        }
    }

    // create interface for storepage
    interface StorePageBackPress {
        /**
         * Implemented by whichever screen hosts the store page, to decide what back does there.
         */
        fun onStoreOageBackPress()
    }

    /**
     * Holds the listener registered last; it stays set until another registration replaces it.
     */
    var storePageBackPress: StorePageBackPress? = null
    fun onBackpressOfStorePage(onstoreDetailBackPress: StorePageBackPress) {
        storePageBackPress = onstoreDetailBackPress
    }


    /**
     * This method will dismiss any visible custom progress bar and show a new one
     */
    fun showProgress() {
        // Any dialog already showing is dismissed first so repeated calls never stack dialogs;
        // errors while dismissing are ignored.
        try {
            if (customdialog != null) {
                if (customdialog!!.isShowing) {
                    customdialog!!.dismiss()
                }
            }
        } catch (ignored: Exception) {
        }

        customdialog = Dialog(this@BaseActivity, R.style.ActivityDialog)
        // The title feature must be requested before setContentView, so this order cannot be
        // swapped.
        customdialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = customdialog!!.window
        window?.setGravity(Gravity.CENTER)
        // Not cancelable, so back presses and outside taps leave it up; only closeProgress or
        // another showProgress removes it.
        customdialog!!.setCancelable(false)
        customdialog!!.setContentView(R.layout.custom_progressbar)
        customdialog!!.show()
    }

    /**
     * This method will close custom progress bar
     */
    fun closeProgress() {
        // Does nothing when no dialog was created or it is already hidden; errors while dismissing
        // are ignored.
        try {
            if (customdialog != null) {
                if (customdialog!!.isShowing) {
                    customdialog!!.dismiss()
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * This method highlights the selected bottom tab and shows its fragment
     */
    fun loadButtonUi(position: Int, tab: Int) {
        // Positions 1 to 5 stand for Home, Specials, Shopping lists, Orders and Cart, and any
        // other value does nothing; tab is used only by Orders. Each branch colours one icon and
        // label as selected and the rest gray, clears the FragmentManager back stack, then shows
        // that tab's fragment.
        when (position) {
            1    // Home Tab
            ->
                if (selectedScreen != 1) {
                    selectedScreen = 1
                    findViewById<AppCompatImageView>(R.id.imgHome).setImageDrawable(
                            ContextCompat.getDrawable(
                                    this,
                                    R.drawable.ic_home
                            )
                    )
                    findViewById<AppCompatImageView>(R.id.imgSpecials).setImageDrawable(
                            ContextCompat.getDrawable(
                                    this,
                                    R.drawable.ic_specials_deselected
                            )
                    )
                    findViewById<AppCompatImageView>(R.id.imgShoppingLists).setImageDrawable(
                            ContextCompat.getDrawable(
                                    this,
                                    R.drawable.ic_shopping_lists_deselected
                            )
                    )
                    findViewById<AppCompatImageView>(R.id.imgOrders).setImageDrawable(
                            ContextCompat.getDrawable(this, R.drawable.ic_orders_deselected)
                    )
                    findViewById<AppCompatImageView>(R.id.imgCart).setImageDrawable(
                            ContextCompat.getDrawable(this, R.drawable.ic_cart_deselected)
                    )
                    findViewById<TfTextView>(R.id.txtHome).setTextColor(resources.getColor(R.color.green))
                    findViewById<TfTextView>(R.id.txtSpecials).setTextColor(resources.getColor(R.color.gray))
                    findViewById<TfTextView>(R.id.txtShoppingLists).setTextColor(
                            resources.getColor(
                                    R.color.gray
                            )
                    )
                    findViewById<TfTextView>(R.id.txtOrders).setTextColor(resources.getColor(R.color.gray))
                    findViewById<TfTextView>(R.id.txtCart).setTextColor(resources.getColor(R.color.gray))
                    // Queued entries from earlier addFragmentBackstack calls are cleared before
                    // Home replaces contentFrame, so back does not reveal a previous tab's screen.
                    clearFragmentManagerBackStack()
                    pushAddFragments(HomeFragment.getInstance(this), true, true)
                }
            2    // Specials Tab
            ->
                if (selectedScreen != 2) {
                    selectedScreen = 2
                    findViewById<AppCompatImageView>(R.id.imgHome).setImageDrawable(
                            ContextCompat.getDrawable(
                                    this,
                                    R.drawable.ic_home_deselected
                            )
                    )
                    findViewById<AppCompatImageView>(R.id.imgSpecials).setImageDrawable(
                            ContextCompat.getDrawable(this, R.drawable.ic_specials)
                    )
                    findViewById<AppCompatImageView>(R.id.imgShoppingLists).setImageDrawable(
                            ContextCompat.getDrawable(
                                    this,
                                    R.drawable.ic_shopping_lists_deselected
                            )
                    )
                    findViewById<AppCompatImageView>(R.id.imgOrders).setImageDrawable(
                            ContextCompat.getDrawable(this, R.drawable.ic_orders_deselected)
                    )
                    findViewById<AppCompatImageView>(R.id.imgCart).setImageDrawable(
                            ContextCompat.getDrawable(this, R.drawable.ic_cart_deselected)
                    )
                    findViewById<TfTextView>(R.id.txtHome).setTextColor(resources.getColor(R.color.gray))
                    findViewById<TfTextView>(R.id.txtSpecials).setTextColor(resources.getColor(R.color.green))
                    findViewById<TfTextView>(R.id.txtShoppingLists).setTextColor(
                            resources.getColor(
                                    R.color.gray
                            )
                    )
                    findViewById<TfTextView>(R.id.txtOrders).setTextColor(resources.getColor(R.color.gray))
                    findViewById<TfTextView>(R.id.txtCart).setTextColor(resources.getColor(R.color.gray))
                    clearFragmentManagerBackStack()
                    // Deals goes through addFragmentBackstack, so it is added on top with a
                    // FragmentManager entry; for example, over a stacked Home it is tagged "2",
                    // and back from it then leads to loadButtonUi(1, 0).
                    addFragmentBackstack(DealsFragment.getInstance(this))
                }
            3    // Shopping lists Tab
            ->
                if (selectedScreen != 3) {
                    selectedScreen = 3
                    findViewById<AppCompatImageView>(R.id.imgHome).setImageDrawable(
                            ContextCompat.getDrawable(
                                    this,
                                    R.drawable.ic_home_deselected
                            )
                    )
                    findViewById<AppCompatImageView>(R.id.imgSpecials).setImageDrawable(
                            ContextCompat.getDrawable(this, R.drawable.ic_specials_deselected)
                    )
                    findViewById<AppCompatImageView>(R.id.imgShoppingLists).setImageDrawable(
                            ContextCompat.getDrawable(this, R.drawable.ic_shopping_lists)
                    )
                    findViewById<AppCompatImageView>(R.id.imgOrders).setImageDrawable(
                            ContextCompat.getDrawable(this, R.drawable.ic_orders_deselected)
                    )
                    findViewById<AppCompatImageView>(R.id.imgCart).setImageDrawable(
                            ContextCompat.getDrawable(this, R.drawable.ic_cart_deselected)
                    )
                    findViewById<TfTextView>(R.id.txtHome).setTextColor(resources.getColor(R.color.gray))
                    findViewById<TfTextView>(R.id.txtSpecials).setTextColor(resources.getColor(R.color.gray))
                    findViewById<TfTextView>(R.id.txtShoppingLists).setTextColor(
                            resources.getColor(
                                    R.color.green
                            )
                    )
                    findViewById<TfTextView>(R.id.txtOrders).setTextColor(resources.getColor(R.color.gray))
                    findViewById<TfTextView>(R.id.txtCart).setTextColor(resources.getColor(R.color.gray))
                    clearFragmentManagerBackStack()
                    // Shopping lists replaces contentFrame through pushAddFragments, with no
                    // FragmentManager entry.
                    pushAddFragments(ShoppingListFragment.getInstance(this), true, true)
                }
            4    // Orders Tab
            ->
                if (selectedScreen != 4) {
                    selectedScreen = 4
                    findViewById<AppCompatImageView>(R.id.imgHome).setImageDrawable(
                            ContextCompat.getDrawable(
                                    this,
                                    R.drawable.ic_home_deselected
                            )
                    )
                    findViewById<AppCompatImageView>(R.id.imgSpecials).setImageDrawable(
                            ContextCompat.getDrawable(this, R.drawable.ic_specials_deselected)
                    )
                    findViewById<AppCompatImageView>(R.id.imgShoppingLists).setImageDrawable(
                            ContextCompat.getDrawable(this, R.drawable.ic_shopping_lists_deselected)
                    )
                    findViewById<AppCompatImageView>(R.id.imgOrders).setImageDrawable(
                            ContextCompat.getDrawable(this, R.drawable.ic_orders)
                    )
                    findViewById<AppCompatImageView>(R.id.imgCart).setImageDrawable(
                            ContextCompat.getDrawable(this, R.drawable.ic_cart_deselected)
                    )
                    findViewById<TfTextView>(R.id.txtHome).setTextColor(resources.getColor(R.color.gray))
                    findViewById<TfTextView>(R.id.txtSpecials).setTextColor(resources.getColor(R.color.gray))
                    findViewById<TfTextView>(R.id.txtShoppingLists).setTextColor(
                            resources.getColor(
                                    R.color.gray
                            )
                    )
                    findViewById<TfTextView>(R.id.txtOrders).setTextColor(resources.getColor(R.color.green))
                    findViewById<TfTextView>(R.id.txtCart).setTextColor(resources.getColor(R.color.gray))
                    clearFragmentManagerBackStack()

                    pushAddFragments(
                            OrdersFragment.getInstance(this@BaseActivity, tab),
                            true,
                            true
                    )
                } else if (selectedScreen == 4) {
                    // Reselecting Orders rebuilds it only when the stored refresh flag is set, and
                    // the flag is cleared right after so a further reselect leaves the current
                    // view in place.
                    if (PrefUtils.getRefreshOrdersView(this)) {
                        clearFragmentManagerBackStack()
                        pushAddFragments(
                                OrdersFragment.getInstance(this@BaseActivity, tab),
                                true,
                                true
                        )
                        PrefUtils.setRefreshOrdersView(this@BaseActivity, false)
                    }
                }
            5    // Cart Tab
            ->
                if (selectedScreen != 5) {
                    selectedScreen = 5
                    findViewById<AppCompatImageView>(R.id.imgHome).setImageDrawable(
                            ContextCompat.getDrawable(
                                    this,
                                    R.drawable.ic_home_deselected
                            )
                    )
                    findViewById<AppCompatImageView>(R.id.imgSpecials).setImageDrawable(
                            ContextCompat.getDrawable(
                                    this,
                                    R.drawable.ic_specials_deselected
                            )
                    )
                    findViewById<AppCompatImageView>(R.id.imgShoppingLists).setImageDrawable(
                            ContextCompat.getDrawable(
                                    this,
                                    R.drawable.ic_shopping_lists_deselected
                            )
                    )
                    findViewById<AppCompatImageView>(R.id.imgOrders).setImageDrawable(
                            ContextCompat.getDrawable(this, R.drawable.ic_orders_deselected)
                    )
                    findViewById<AppCompatImageView>(R.id.imgCart).setImageDrawable(
                            ContextCompat.getDrawable(this, R.drawable.ic_ic_cart)
                    )
                    findViewById<TfTextView>(R.id.txtHome).setTextColor(resources.getColor(R.color.gray))
                    findViewById<TfTextView>(R.id.txtSpecials).setTextColor(resources.getColor(R.color.gray))
                    findViewById<TfTextView>(R.id.txtShoppingLists).setTextColor(
                            resources.getColor(
                                    R.color.gray
                            )
                    )
                    findViewById<TfTextView>(R.id.txtOrders).setTextColor(resources.getColor(R.color.gray))
                    findViewById<TfTextView>(R.id.txtCart).setTextColor(resources.getColor(R.color.green))
                    clearFragmentManagerBackStack()
                    // Cart replaces contentFrame like Home, Shopping lists and Orders.
                    pushAddFragments(CartFragment.newInstance(this), true, true)
                }
        }
    }

    fun showSearchFragment(baseActivity: BaseActivity, searchText: String = "") {
        // GlobalSearchFragment is added on top by pushAddFragments, so the screen beneath stays
        // attached; an empty searchText is the default.
        pushAddFragments(GlobalSearchFragment.getInstance(baseActivity, searchText), true, true)
    }

    /**
     * Facebook Add To Wishlist Event
     */
    fun logAddToWishlistEvent(contentData: String, contentId: String, contentType: String, currency: String, price: Double) {
        // A new logger is made on every call with this activity as its context.
        appEventsLogger = AppEventsLogger.newLogger(this)


        val params = Bundle()
        params.putString("fb_content", contentData)
        params.putString("fb_content_id", contentId)
        params.putString("fb_content_type", contentType)
        params.putString("fb_currency", currency)

        // price is passed as the event's value to sum, and the four fb_ keys describe the product
        // in the parameter bundle.
        appEventsLogger!!.logEvent("fb_mobile_add_to_wishlist", price, params)
    }

    /**
     * Facebook Add To Cart Event
     */
    fun logAddToCartEvent(contentData: String, contentId: String, contentType: String, currency: String, price: Double) {
        appEventsLogger = AppEventsLogger.newLogger(this)


        val params = Bundle()
        params.putString("fb_content", contentData)
        params.putString("fb_content_id", contentId)
        params.putString("fb_content_type", contentType)
        params.putString("fb_currency", currency)

        // Same parameters and logger handling as the wishlist event, under the add-to-cart event
        // name.
        appEventsLogger!!.logEvent("fb_mobile_add_to_cart", price, params)
    }

    /**
     * API to get wishlist product id
     */
    fun getWishList() {
        // The request carries only the stored mall id; the session token travels alongside as a
        // separate argument.
        val wishlistRequest = WishlistOnlyProductIDReq()
        wishlistRequest.mallID = PrefUtils.getMallId(this)
        ProductService.getWishlistOnlyProductID(
                PrefUtils.getSESSION(this),
                wishlistRequest,
                object : ProductService.OnGetWishlistProductList {
                    override fun onGetWishlistProductList(it: BaseResponse<List<WishlistOnlyProductIDResponse>>) {
                        // The status is compared as the string "200": success with null or empty
                        // details leaves the stored ids unchanged, any other status clears them
                        // with null, and onError changes nothing.
                        if (it.status == "200") {
                            if (it.details != null && it.details.isNotEmpty()) {
                                SharedPrefManager.setWishListId(this@BaseActivity, it.details)
                            }
                        } else {
                            SharedPrefManager.setWishListId(this@BaseActivity, null)
                        }
                    }

                    override fun onError() {

                    }
                })
    }

    /**
     * Subclasses supply the target Intent through createIntent and may add a completeness check; T
     * is meant to be the subclass itself so setters can return it for chaining. createIntent runs
     * while this class initializes, before the subclass's own properties are set, so it must not
     * read them.
     */
    abstract class Builder<out T>(private val context: Context) {
        protected var intent: Intent = createIntent(context)

        @Suppress("UNCHECKED_CAST")
        private fun addBundle(bundle: Bundle): T {
            this.intent.extras!!.putAll(bundle)
            return this as T
        }

        @Suppress("UNCHECKED_CAST")
        private fun setFlags(flags: Int): T {
            // Replaces all existing flags, whereas addFlags combines the new ones with those
            // already set.
            this.intent.flags = flags
            return this as T
        }

        @Suppress("UNCHECKED_CAST")
        private fun addFlags(flags: Int): T {
            this.intent.addFlags(flags)
            return this as T
        }

        @Suppress("UNCHECKED_CAST")
        private fun addExtras(extras: Bundle): T {
            // Merges the bundle's entries into the intent's extras, overwriting keys that are
            // already present.
            this.intent.putExtras(extras)
            return this as T
        }

        @Suppress("UNCHECKED_CAST")
        private fun addExtras(extras: Intent): T {
            // Copies every extra of the given intent into this one.
            this.intent.putExtras(extras)
            return this as T
        }

        @Suppress("UNCHECKED_CAST")
        private fun setData(data: Uri): T {
            this.intent.data = data
            return this as T
        }

        /**
         * Throws IncompleteBuilderException when checkIntentCompleteness returns false; otherwise
         * the builder's own Intent instance is returned.
         */
        fun build(): Intent {
            if (!checkIntentCompleteness()) {
                throw IncompleteBuilderException("Not all required intent values provided")
            }
            return this.intent
        }

        fun startActivityAndFinish() {
            // Starts the intent and finishes the caller only when the context is an Activity; any
            // other context does nothing. Neither start method runs the completeness check.
            if (context is Activity) {
                (context as Activity).startActivity(this.intent)
                (context as Activity).finish()
            }
        }

        fun startActivity() {
            if (context is Activity) {
                (context as Activity).startActivity(this.intent)
            }
        }

        /**
         * Called exactly once, from the intent property's initializer, to build the Intent this
         * builder fills.
         */
        protected abstract fun createIntent(context: Context): Intent

        /**
         * Defaults to true, so build never throws unless a subclass overrides this check.
         */
        protected open fun checkIntentCompleteness(): Boolean {
            return true
        }
    }
}
