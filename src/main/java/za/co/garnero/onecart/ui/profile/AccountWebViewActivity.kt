/*
 * Shows one of several account web pages in a WebView, picked by the integer LINK_IDENTIFIER extra
 * that launchActivity writes. onCreate first sets the toolbar title for that identifier, then
 * configures the WebView and its clients, and only then loads the matching address, so the
 * progress callbacks are in place before any load starts. The tracking case loads the URL passed
 * in ORDER_TRACKING_URL instead of a fixed address. A missing identifier reads as 0, which like
 * any unknown value sets no title and loads nothing.
 */
package za.co.garnero.onecart.ui.profile

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import kotlinx.android.synthetic.main.activity_privacy_policy.*

import za.co.garnero.onecart.R
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.ui.BaseActivity

class AccountWebViewActivity : BaseActivity() {

    /**
     * Read only for the tracking link; it stays null when the extra was not sent, which
     * launchActivity does for a blank URL.
     */
    private var orderTrackingUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        setShowBackMessage(false)
        val camparedValue = intent.getIntExtra(LINK_IDENTIFIER, 0)

        when (camparedValue) {
            LINK_PRIVACY_POLICY -> {
                txtToolbar.text = resources.getText(R.string.privacy_policy)
            }
            LINK_CONTACT_US -> {
                txtToolbar.text = getString(R.string.contact_us)
            }

            LINK_TERMS_OF_PURCHASE -> {
                txtToolbar.text = resources.getText(R.string.terms_of_purchase)
            }
            LINK_TERMS_CONDITIONS -> {
                txtToolbar.text = resources.getText(R.string.terms_and_conditions)

            }
            LINK_TRACK_ORDER -> {
                txtToolbar.text = getString(R.string.tracking_order)
                orderTrackingUrl = intent.getStringExtra(ORDER_TRACKING_URL)
            }
            else -> {
            }
        }

        imgBack.setOnClickListener { onBackPressed() }

        webview!!.settings.apply {
            // getDimension returns pixels, so the font size set here is the dimension's pixel
            // value truncated to an int.
            defaultFontSize = resources.getDimension(R.dimen.text_size_14).toInt()
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
        }
        webview.webChromeClient = WebChromeClient()
        webview.webViewClient = object : WebViewClient() {
            // Links with the app scheme are not loaded in the web view
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return url.contains("onecart://")
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Progress opens on each page start and is closed in onPageFinished.
                showProgress()
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                closeProgress()
            }
        }

        when (camparedValue) {
            LINK_PRIVACY_POLICY -> {
                webview!!.loadUrl("https://www.store.example/privacy-policy")
            }
            LINK_CONTACT_US -> {
                webview!!.loadUrl("https://www.store.example/contact-us")
            }
            LINK_TERMS_CONDITIONS -> {
                webview!!.loadUrl("https://www.store.example/terms-and-conditions")
            }
            LINK_TRACK_ORDER -> {

                // A null or blank tracking URL leaves the page empty, with only the title set.
                when (orderTrackingUrl == null || orderTrackingUrl!!.isBlank()) {
                    true -> {
                    }
                    false -> {
                        webview!!.loadUrl(orderTrackingUrl!!)
                    }
                }
            }

            LINK_TERMS_OF_PURCHASE -> {
                webview!!.loadUrl("https://www.store.example/terms-of-purchase")
            }

            else -> {
            }
        }
    }

    companion object {

        const val LINK_IDENTIFIER = "LINK_IDENTIFIER"

        const val ORDER_TRACKING_URL = "ORDER_TRACKING_URL"

        /**
         * Identifier values run from 1 to 5; the default 0 used when the extra is absent matches
         * none of them.
         */
        const val LINK_PRIVACY_POLICY = 1

        const val LINK_CONTACT_US = 4

        const val LINK_TERMS_CONDITIONS = 2

        const val LINK_TRACK_ORDER = 5

        const val LINK_TERMS_OF_PURCHASE = 3


        /**
         * A null activity makes this a no-op. The tracking URL is added only when it is not blank,
         * so the default empty string sends no extra and the screen then reads null.
         */
        fun launchActivity(
                activity: BaseActivity?,
                linkID: Int,
                trackingUrl: String = ""
        ) {
            if (activity != null) {
                val intent = Intent(activity, AccountWebViewActivity::class.java)
                intent.putExtra(LINK_IDENTIFIER, linkID)

                if (!trackingUrl.isBlank()) {
                    intent.putExtra(ORDER_TRACKING_URL, trackingUrl)
                }

                Functions.fireIntent(activity, intent, true)
            }
        }

    }

}
