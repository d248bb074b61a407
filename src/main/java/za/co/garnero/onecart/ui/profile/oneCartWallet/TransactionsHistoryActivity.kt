/*
 * Shows the signed-in customer's wallet transactions in a list, with an empty-state panel when
 * there are none. onCreate sets the layout, prepares the adapter and layout manager, wires the
 * back button and then starts the fetch. The fetch sends the stored session to
 * getCustomerTransactions over Retrofit, and the callback branches on the response body and its
 * status string. A "200" status fills the list, a "201" status clears the local session and opens
 * sign-in, and any other status shows the server's message. Back navigation runs the default
 * handling and then Functions.fireIntent.
 */
package za.co.garnero.onecart.ui.profile.oneCartWallet

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.kotlinbasews.custom.TfButton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.refundToBank.TransactionsAdapter
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.responseModels.refundToBank.Transaction
import za.co.garnero.onecart.model.responseModels.refundToBank.TransactionsResponse
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.SignInActivity

class TransactionsHistoryActivity : BaseActivity() {

    /**
     * Replaced as a whole by each "200" response; this same list is handed to the adapter.
     */
    private var transactionsList: MutableList<Transaction> = mutableListOf()
    private var transactionsAdapter: TransactionsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transactions_history)
        initViews()
        initActionListeners()
        getUserTransactions()
    }

    private fun initViews() {
        findViewById<TfTextView>(R.id.txtToolbar).text = getString(R.string.transactions)
        // The adapter is created here but only set on the RecyclerView once a non-empty list
        // arrives.
        transactionsAdapter = TransactionsAdapter(this)
        findViewById<RecyclerView>(R.id.rvTransactions).layoutManager = LinearLayoutManager(this)
    }

    private fun initActionListeners() {
        findViewById<AppCompatImageView>(R.id.imgBack).setOnClickListener {
            onBackPressed()
        }
    }

    private fun getUserTransactions() {
        // When offline, no request is made and no progress is shown. Neither the list nor the
        // empty view is toggled, so the screen stays as the layout defines it.
        if (!Functions.isConnected(this)) {
            Functions.showToast(this, getString(R.string.internet_connection), MDToast.TYPE_INFO)
            return
        }

        if (!isFinishing) showProgress()

        // The session token from PrefUtils is the only request argument.
        RetroFitService.service.getCustomerTransactions(
            PrefUtils.getSESSION(this)
        ).enqueue(object : Callback<TransactionsResponse> {
            override fun onResponse(call: Call<TransactionsResponse>, response: Response<TransactionsResponse>) {
                closeProgress()
                // Three cases are handled: a null body gives a generic error toast, a body with a
                // null status opens an alert dialog, and otherwise the status string picks the
                // branch.
                if (response.body() != null) {
                    if (response.body()?.status != null) {
                        if (response.body()?.status == "200") {
                            // The `!!` rests on the null check of the body above; the transactions
                            // are copied into a new mutable list.
                            transactionsList = response.body()!!.transactions.toMutableList()
                            if (transactionsList.size > 0) {
                                toggleEmptyView(false)
                                transactionsAdapter?.setTransactionsList(transactionsList)
                                findViewById<RecyclerView>(R.id.rvTransactions).adapter = transactionsAdapter
                            } else {
                                toggleEmptyView(true)
                            }
                        } else if (response.body()?.status == "201") {
                            Functions.showToast(
                                this@TransactionsHistoryActivity,
                                getString(R.string.session_time_out),
                                MDToast.TYPE_ERROR
                            )
                            PrefUtils.setSessionValid(this@TransactionsHistoryActivity, false)
                            SharedPrefManager.setCartData(this@TransactionsHistoryActivity, null)
                            PrefUtils.setADDRESS(this@TransactionsHistoryActivity, "")
                            SignInActivity.launchActivity(this@TransactionsHistoryActivity, "", false)
                            finish()
                        } else {
                            // Any other status, such as "400", shows the message text returned by
                            // the server.
                            Functions.showToast(
                                this@TransactionsHistoryActivity,
                                response.body()!!.message,
                                MDToast.TYPE_ERROR
                            )
                        }
                    } else {
                        if (!isFinishing) Functions.openAlertDialog(this@TransactionsHistoryActivity)
                    }
                } else {
                    Functions.showToast(
                        this@TransactionsHistoryActivity,
                        getString(R.string.something_went_wrong),
                        MDToast.TYPE_ERROR
                    )
                }
            }

            // On a network failure, the progress indicator is closed and the error is logged, with
            // no message shown to the user.
            override fun onFailure(call: Call<TransactionsResponse>, t: Throwable) {
                closeProgress()
                Log.e("getBanksAPI", "${t.printStackTrace()}")
            }
        })
        closeProgress()
    }

    /**
     * True shows the shared empty-state panel: it hides the list, hides the panel's image and
     * button, and sets the empty-transactions text. False shows the list and hides the panel.
     */
    private fun toggleEmptyView(isVisible: Boolean) {
        if (isVisible) {
            findViewById<RecyclerView>(R.id.rvTransactions).visibility = View.GONE

            findViewById<View>(R.id.transactionsEmptyView).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.imgNoResults).visibility = View.GONE
            findViewById<TfButton>(R.id.btnEmptyview_empty).visibility = View.GONE
            findViewById<TfTextView>(R.id.txtNoResults).text = getString(R.string.empty_transactions)
        } else {
            findViewById<RecyclerView>(R.id.rvTransactions).visibility = View.VISIBLE
            findViewById<View>(R.id.transactionsEmptyView).visibility = View.GONE
        }
    }

    companion object {
        /**
         * Does nothing when the activity is null.
         */
        fun launchActivity(activity: BaseActivity?) {
            if (activity != null) Functions.fireIntent(activity, TransactionsHistoryActivity::class.java, true, false)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        Functions.fireIntent(this, false)
    }
}
