/*
 * Shows a push notification's title and body, read from intent extras, in a popup screen. OK
 * closes it; for an "orderStatus" type, compared without case, it first sets the orders refresh
 * flag and opens the dashboard on the orders view.
 */
package za.co.garnero.onecart.ui

import android.os.Bundle
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.dialgue_push_popup.*
import za.co.garnero.onecart.R
import za.co.garnero.onecart.helper.PrefUtils

class NotificationPopupActivity : BaseActivity() {

    var data: Map<String, String>? = null
    var title: String = ""
    var body: String = ""
    var type: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialgue_push_popup)
        initViews()
    }

    private fun initViews() {
        if (intent != null) {
            // Interpolation turns a missing title or body extra into the text "null", while type
            // falls back to an empty string.
            title = "${intent.getStringExtra("title")}"
            body = "${intent.getStringExtra("body")}"
            type = intent.getStringExtra("type") ?: ""

            val dataString = intent.getStringExtra("data")
            // data stays null unless the extra holds non-blank JSON, which is parsed into a
            // string-to-string map.
            if (!dataString.isNullOrBlank()) {
                val gson = Gson()
                data = gson.fromJson(
                    dataString,
                    object : TypeToken<Map<String, String>>() {}.type
                )
            }
        }

        txtPushTitle.text = title
        txtPushBody.text = body

        // When tapped, open the orders view for order status pushes, then close
        txtBtnOk.setOnClickListener {
            if (type.isNotBlank()
                && type.equals("orderStatus", true)
            ) {
                // Set a flag to refresh OrdersView when it’s created / resumed
                PrefUtils.setRefreshOrdersView(this, true)
                DashboardActivity.launchActivity(this, "order1")
            }
            // Goes through the overridden onBackPressed, which only finishes this activity.
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        // Close this activity only
        finish()
    }
}
