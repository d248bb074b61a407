/*
 * Runs a swipeable onboarding slideshow of five raw resources with a row of indicator dots, and
 * uses it as a place to ask for location permission before handing off to the address or dashboard
 * screen. onCreate builds the pager and one dot per page, and onPageSelected then keeps the dots
 * and the Next/Finish label in step with the current page. The Next, Skip and back paths each
 * record that onboarding was shown, then route to the address screen when no address is saved and
 * to the dashboard otherwise. Every permission request goes through requestOnlyLocationPermission,
 * and its result returns in onRequestPermissionsResult, which continues through moveToNextScreen.
 */
package za.co.garnero.onecart.ui.onboarding

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.rallevan.permission.PermissionControl

import kotlinx.android.synthetic.main.activity_on_boarding.*

import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.onboarding.OnBoardingPagerAdapter
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.ui.AddressActivity
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.DashboardActivity

class OnBoardingActivity : BaseActivity(), ViewPager.OnPageChangeListener,
        OnBoardingPagerAdapter.ClickListener {

    private var viewPager: ViewPager? = null

    /**
     * Set by the first back press so that, once the permission result arrives, moveToNextScreen
     * repeats the back navigation and that second pass skips the request.
     */
    private var isBackPressed = false

    private var sliderDots: LinearLayout? = null

    /**
     * Holds one ImageView per page, in page order, so a page index from onPageSelected indexes
     * this list directly.
     */
    private var dots: MutableList<ImageView>? = null

    private val DOT_ACTIVE = R.drawable.circle_green

    private val DOT_INACTIVE = R.drawable.circle_border

    /**
     * Page count read from the adapter in onCreate; it sets how many dots are built.
     */
    private var dotCount = 0

    /**
     * Lets the first Skip press only ask for permission, so only a later Skip leaves the
     * onboarding.
     */
    private var didRequestLocationPermission = false

    private val onBoardingList = listOf(
        R.raw.favstores,
        R.raw.bestdeals,
        R.raw.payment,
        R.raw.communication,
        R.raw.ontheway
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_on_boarding)

        viewPager = findViewById(R.id.viewPager)
        sliderDots = findViewById(R.id.sliderDots)

        val onBoardingAdapter = OnBoardingPagerAdapter(this@OnBoardingActivity)
        onBoardingAdapter.setClickListener(this@OnBoardingActivity)
        viewPager?.adapter = onBoardingAdapter
        // The resource list must be set before the adapter's count is read below, or the dot count
        // would not match the pages.
        onBoardingAdapter.setImageResourceIDs(onBoardingList)

        dotCount = onBoardingAdapter.count
        dots = ArrayList()

        // LayoutParams takes raw pixels, so each dot is 30 by 30 pixels with an 8 pixel gap to its
        // right on every screen density.
        val sliderParam = LinearLayout.LayoutParams(30, 30)
        sliderParam.setMargins(0, 0, 8, 0)

        for (i in 0 until dotCount) {
            val imageView = ImageView(this)
            imageView.setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    DOT_INACTIVE
                )
            )
            dots?.add(imageView)
            sliderDots?.addView(imageView, sliderParam)
        }
        // Marks page 0 as current, because ViewPager does not call onPageSelected for the page
        // shown at start.
        dots?.get(0)?.setImageDrawable(ContextCompat.getDrawable(applicationContext, DOT_ACTIVE))

        viewPager?.addOnPageChangeListener(this@OnBoardingActivity)

        btnNext.setOnClickListener {
            // Compares against the literal label set in onPageSelected, so changing either string
            // alone stops this branch from matching.
            if (btnNext.text == "Finish") {
                PrefUtils.setShownDealsOnBoarding(this@OnBoardingActivity)
                // An empty saved address sends the user to enter one; finishing and returning
                // keeps the rest of the handler from running.
                if (PrefUtils.getADDRESS(this@OnBoardingActivity) == "") {
                    AddressActivity.launchActivity(this@OnBoardingActivity)
                    finish()
                    return@setOnClickListener
                } else {
                    DashboardActivity.launchActivity(this@OnBoardingActivity, "dashboard")
                }

            }


            // On the first page, a missing fine location grant turns Next into a permission
            // request, and the page then advances from onRequestPermissionsResult instead.
            if (viewPager?.currentItem == 0 && ContextCompat.checkSelfPermission(
                    this@OnBoardingActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestOnlyLocationPermission(this@OnBoardingActivity)
            } else {
                // Advances one page; ViewPager clamps an index past the end, so on the last page
                // (index 4 of 5) the call leaves the page unchanged.
                if (viewPager != null && viewPager?.currentItem!! < onBoardingList.size) {

                    viewPager?.setCurrentItem(viewPager?.currentItem!! + 1)
                }

            }
        }

        btnSkip.setOnClickListener {

            // The first skip only asks for the location permission
            if (!didRequestLocationPermission) {
                requestOnlyLocationPermission(this@OnBoardingActivity)
                didRequestLocationPermission = true
            } else {
                PrefUtils.setShownDealsOnBoarding(this@OnBoardingActivity)
                if (PrefUtils.getADDRESS(this@OnBoardingActivity) == "") {
                    AddressActivity.launchActivity(this@OnBoardingActivity)
                    finish()
                } else {
                    DashboardActivity.launchActivity(this@OnBoardingActivity, "dashboard")
                }
            }

        }
    }

    /**
     * Marks onboarding shown, then on the first press without fine location asks for it instead of
     * leaving; the flag makes any later call, direct or through moveToNextScreen, navigate away.
     */
    override fun onBackPressed() {
        PrefUtils.setShownDealsOnBoarding(this@OnBoardingActivity)
        val askedOnBack = isBackPressed
        isBackPressed = true
        if (!askedOnBack && ContextCompat.checkSelfPermission(
                this@OnBoardingActivity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestOnlyLocationPermission(this@OnBoardingActivity)
        } else {
            if (PrefUtils.getADDRESS(this@OnBoardingActivity) == "") {
                AddressActivity.launchActivity(this@OnBoardingActivity)
                finish()
            } else {
                DashboardActivity.launchActivity(this@OnBoardingActivity, "dashboard")
                // The dashboard is started before the default back handling runs.
                super.onBackPressed()
                finish()
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * Resets every dot, then highlights the one at position; with five pages, index 4 shows Finish
     * and every other page shows Next.
     */
    override fun onPageSelected(position: Int) {
        dots?.forEach {
            it.setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    DOT_INACTIVE
                )
            )
        }
        dots?.get(position)?.setImageDrawable(
            ContextCompat.getDrawable(
                applicationContext,
                DOT_ACTIVE
            )
        )

        if (viewPager?.currentItem == onBoardingList.size - 1) {
            btnNext.text = "Finish"
        } else {
            btnNext.text = "Next"
        }

        // Reaching the second page also asks for fine location when it is not granted, so swiping
        // past page 0 still triggers the request.
        if (viewPager?.currentItem == 1) {

            if (ContextCompat.checkSelfPermission(
                    this@OnBoardingActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestOnlyLocationPermission(this@OnBoardingActivity)
            }
        }
    }

    companion object {
        /**
         * Opens onboarding with an empty isFrom extra.
         */
        fun launchActivity(activity: BaseActivity) {
            val intent = Intent(activity, OnBoardingActivity::class.java)
            intent.putExtra("isFrom", "")
            Functions.fireIntent(activity, intent, true)
        }
    }

    /**
     * The context is cast to Activity, so callers must pass an activity. Both branches use the
     * same request code; when a rationale should be shown, the request leaves out
     * SYSTEM_ALERT_WINDOW.
     */
    private fun requestOnlyLocationPermission(context: Context) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                context as Activity, android.Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {


            ActivityCompat.requestPermissions(
                context, arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ), PermissionControl.REQUEST_ONLY_LOCATION
            )


        } else {
            ActivityCompat.requestPermissions(
                context,
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.SYSTEM_ALERT_WINDOW
                ),
                PermissionControl.REQUEST_ONLY_LOCATION
            )


        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>, grantResults: IntArray
    ) {
        // Only the first result is checked, which is fine location since both request arrays list
        // it first; a grant and a denial both continue with moveToNextScreen, a denial adding an
        // error toast.
        if (requestCode == PermissionControl.REQUEST_ONLY_LOCATION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                moveToNextScreen()
            } else {
                Functions.showToast(
                    this@OnBoardingActivity,
                    "Location permission is required",
                    MDToast.TYPE_ERROR
                )

                moveToNextScreen()

            }
        }
    }

    /**
     * Replays a pending back press, whose second pass navigates away, and moves a pager still on
     * page 0 to page 1, so a Next press resumes after the request.
     */
    private fun moveToNextScreen() {

        if (isBackPressed) {
            onBackPressed()
        }

        if (viewPager?.currentItem == 0) {
            viewPager?.setCurrentItem(viewPager?.currentItem!! + 1)
        }
    }

    /**
     * Adapter callback that goes straight to the dashboard whatever address is saved.
     */
    override fun onClickCheckItOut() {
        DashboardActivity.launchActivity(this@OnBoardingActivity, "dashboard")
        PrefUtils.setShownDealsOnBoarding(this@OnBoardingActivity)
        finish()
    }
}
