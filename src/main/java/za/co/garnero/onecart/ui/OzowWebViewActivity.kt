/*
 * Hosts a payment page in a WebView and turns that page's redirects into one success or failure
 * outcome. The Builder packs the URL, order id, cart total and payment method into the launching
 * Intent, and its companion getters read them back in onCreate and when the result is handled.
 * MyBrowser checks every page start through handleRedirect, which moves the shared status field to
 * SUCCESS or FAILURE and then to DONE. Because of this, analytics and the follow-up screen fire at
 * most once. Success opens order confirmation, while failure closes this screen and shows a toast.
 */
package za.co.garnero.onecart.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import com.google.firebase.analytics.FirebaseAnalytics
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils

class OzowWebViewActivity : BaseActivity() {
    private var mFireBaseAnalytics: FirebaseAnalytics? = null

    /**
     * Holds one of the companion constants and starts at NOTHING; only onCreate and handleRedirect
     * assign it.
     */
    private var status: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ozow)

        status = NOTHING

        mFireBaseAnalytics = FirebaseAnalytics.getInstance(this)

        findViewById<ImageButton>(R.id.navigate_back_ozow).setOnClickListener { onBackPressed() }

        val url = Builder.getURL(intent)
        // The page loads only when connected; otherwise the screen stays blank with a toast, and
        // the back button is the way out.
        if (Functions.isConnected(this)) {
            val myWebView = findViewById<WebView>(R.id.OzowWebView)
            myWebView.webViewClient = MyBrowser()
            myWebView.settings.javaScriptEnabled = true
            myWebView.loadUrl(url)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(false)
            }
        } else {
            Functions.showToast(this, getString(R.string.internet_connection), MDToast.TYPE_INFO)
        }
    }

    /**
     * Back always finishes the screen and never steps back through the WebView's own history.
     */
    override fun onBackPressed() {
        finish()
    }

    private inner class MyBrowser : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            Log.e("[OZOW_START_LOADING]", url.toString())
            // onPageStarted runs for every navigation, including redirects, so the result is read
            // as soon as the URL changes rather than when the page finishes.
            handleRedirect(url!!)
        }

        // Detects the payment result from the redirect URL and acts on it once
        fun handleRedirect(url: String) {
            // Only the first matching URL decides the result. For example, "/thanks" sets SUCCESS,
            // the block below sets DONE, and a later "/errorpage" then matches neither branch.
            if (status == NOTHING) {
                // Matching looks for the text anywhere in the URL, so ".../thanks?ref=1" also
                // counts as success.
                if (url.contains("/thanks")) {
                    status = SUCCESS
                } else if (url.contains("/errorpage") || url.contains("/cancelpage") || url.contains("/notifypage") || url.contains("/notify")) {
                    Log.e("[OZOW_URL_LOADING]", "FAILURE")
                    status = FAILURE
                }
            }

            if (status == SUCCESS) {
                // DONE is set before logging and launching so any later page start skips both
                // branches.
                status = DONE

                val bundle = Bundle()
                val customer_data = PrefUtils.getCustomerData(this@OzowWebViewActivity)
                bundle.putString("email", customer_data?.email)
                bundle.putString("order_id", Builder.getOrderId(intent).toString())
                // The cart total extra must be a decimal string such as "149.99". A missing extra
                // reads back as the text "null", and parseDouble throws on it.
                bundle.putDouble("value", java.lang.Double.parseDouble(Builder.getCartTotal(intent)))
                bundle.putString("currency", "ZAR")

                //Firebase purchase data
                mFireBaseAnalytics?.logEvent("ecommerce_purchase", bundle)
                mFireBaseAnalytics?.logEvent("complete_purchase_ozow", bundle)
                mFireBaseAnalytics?.logEvent("complete_purchase_android", bundle)

                // The order id, total and payment method are passed on exactly as they were read
                // from this screen's Intent.
                OrderConfirmationActivity.launchActivity(this@OzowWebViewActivity, Builder.getOrderId(intent), Builder.getCartTotal(intent), Builder.getPaymentMethod(intent))
            } else if (status == FAILURE) {
                status = DONE

                val bundle = Bundle()
                bundle.putString("payment_message", "failed")
                val customer_data = PrefUtils.getCustomerData(this@OzowWebViewActivity)
                bundle.putString("userEmail", customer_data?.email)
                mFireBaseAnalytics?.logEvent("unsuccess_payment_ozow_android", bundle)

                onBackPressed()
                Functions.showToast(this@OzowWebViewActivity, getString(R.string.payment_incomplete), MDToast.TYPE_INFO)
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            Log.e("[OZOW_END_LOADING]", url.toString())
        }

        /**
         * Returning false lets the WebView load every link itself, so each navigation goes through
         * onPageStarted.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return false
        }
    }

    /**
     * Each setter writes one extra into the Intent from BaseActivity.Builder and returns this
     * builder, so calls can be chained.
     */
    class Builder(context: Context) : BaseActivity.Builder<Builder>(context) {

        override fun createIntent(context: Context): Intent {
            return Intent(context, OzowWebViewActivity::class.java)
        }

        fun setURL(jsonString: String): Builder {
            this.intent.putExtra(URL, jsonString)

            return this
        }

        fun setOrderId(l: Long): Builder {
            this.intent.putExtra(ORDER_ID, l)

            return this
        }

        fun setCartTotal(total: String): Builder {
            this.intent.putExtra(CART_TOTAL, total)

            return this
        }

        fun setPaymentMethod(method: String): Builder {
            this.intent.putExtra(PAYMENT, method)

            return this
        }

        companion object {
            /**
             * These keys pair each setter with its getter below, and both sides must use the same
             * constant.
             */
            const val ORDER_ID = "theShippingDetails:)"
            const val CART_TOTAL = "total:)"
            const val PAYMENT = "payment:)"
            const val URL = "theUrlHere:)"

            fun getOrderId(intent: Intent): Long {
                // Returns 0 when no order id was set.
                return intent.getLongExtra(ORDER_ID, 0)
            }

            fun getURL(intent: Intent): String {
                // Calling toString on a missing extra gives the text "null", so these getters
                // never return null.
                return intent.getStringExtra(URL).toString()
            }

            fun getCartTotal(intent: Intent): String {
                return intent.getStringExtra(CART_TOTAL).toString()
            }

            fun getPaymentMethod(intent: Intent): String {
                return intent.getStringExtra(PAYMENT).toString()
            }

            fun create(context: Context): Builder {
                return Builder(context)
            }
        }
    }

    companion object {
        /**
         * status only moves forward: NOTHING, then SUCCESS or FAILURE, then DONE.
         */
        private const val NOTHING = 0
        private const val SUCCESS = 1
        private const val FAILURE = 2
        private const val DONE = 3
    }
}
