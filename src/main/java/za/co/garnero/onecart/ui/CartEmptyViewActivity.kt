/*
 * Shows the empty-cart screen, whose button and back key both lead to the dashboard.
 */
package za.co.garnero.onecart.ui

import android.os.Bundle
import com.app.kotlinbasews.custom.TfButton
import za.co.garnero.onecart.R
import za.co.garnero.onecart.helper.Functions

class CartEmptyViewActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_cart_empty_view)
        setShowBackMessage(false)
        initViews()
    }

    private fun initViews() {
        findViewById<TfButton>(R.id.btnEmptyCart).setOnClickListener {
            DashboardActivity.launchActivity(this, "dashboard")
        }
    }

    /**
     * The default back handling runs first, and the dashboard is launched after it.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        DashboardActivity.launchActivity(this, "dashboard");
    }

    companion object {
        fun launchActivity(activity: BaseActivity) {
            Functions.fireIntent(activity, CartEmptyViewActivity::class.java, true, false);
        }
    }
}
