/*
 * Shows the signed-in user's wallet balance and saved bank account, lets them add or edit bank
 * details, and requests a payout of the wallet to that account. Startup runs initViews, which
 * enqueues the balance call and the bank-account call; their Retrofit callbacks write into the
 * views and into the shared fields walletBalance and userBankDetails. userBankDetails is built up
 * in pieces: the bank dialog's onClick supplies bank, branch and ID, validation copies in the
 * typed name and number, and saveBankDetails sends the result. Each callback branches on a string
 * status, where "200" is success and "201" clears the stored session, cart and address and sends
 * the user to sign-in.
 */
package za.co.garnero.onecart.ui.profile.oneCartWallet

import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import kotlinx.android.synthetic.main.activity_my_one_cart_wallet.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.refundToBank.SelectBankDialog
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SegmentAnalytics
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.refundToBank.GetBankAccountReq
import za.co.garnero.onecart.model.reqPojo.refundToBank.PayOutCustomerRequest
import za.co.garnero.onecart.model.reqPojo.refundToBank.SaveBankDetailsReq
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.GetWalletBalanceResponse
import za.co.garnero.onecart.model.responseModels.refundToBank.Bank
import za.co.garnero.onecart.model.responseModels.refundToBank.BankAccountResponse
import za.co.garnero.onecart.model.responseModels.refundToBank.PayOutCustomerResponse
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.SignInActivity

class MyOneCartWalletActivity : BaseActivity(), SelectBankDialog.SelectedBankListener {

    /**
     * Last balance received from the server, 0.0 until the balance response arrives;
     * refundCustomer reports this value to analytics before initViews refetches it.
     */
    private var walletBalance = 0.0
    /**
     * Starts as an empty Bank so the form and dialog have something to write into before any
     * account is loaded; a "200" bank-account response replaces the whole object.
     */
    private var userBankDetails: Bank? = Bank()
    /**
     * Callback for the balance request enqueued in initViews; it never calls closeProgress, so
     * dismissing the indicator is left to the bank-account callback.
     */
    val responseCallback: Callback<BaseResponse<GetWalletBalanceResponse>> = object : Callback<BaseResponse<GetWalletBalanceResponse>> {
        override fun onFailure(call: Call<BaseResponse<GetWalletBalanceResponse>>, t: Throwable) {
            t.printStackTrace()
            Log.e("getWalletBalance",
                    "${Unit}"
            )
        }

        override fun onResponse(call: Call<BaseResponse<GetWalletBalanceResponse>>, response: Response<BaseResponse<GetWalletBalanceResponse>>) {

            if (response.body() != null) {
                if (response.body()?.status != null) {
                    when (response.body()?.status) {
                        "200" -> {
                            // The balance is shown as "R" followed by Functions.formatNumber, then
                            // kept in walletBalance for the payout analytics event.
                            val walletBalanceResponse = response.body()!!.details

                            txtBalance.setText(
                                    "R" + Functions.formatNumber(walletBalanceResponse?.balance!!))
                            walletBalance = walletBalanceResponse.balance
                        }
                        "201" -> {
                            // Session expiry: the session flag, cart and address are cleared
                            // before sign-in opens with "wallet" as its source, then this screen
                            // finishes; the toast is still shown with this activity as its
                            // context.
                            PrefUtils.setSessionValid(this@MyOneCartWalletActivity, false)
                            SharedPrefManager.setCartData(this@MyOneCartWalletActivity, null)
                            PrefUtils.setADDRESS(this@MyOneCartWalletActivity, "")
                            SignInActivity.launchActivity(this@MyOneCartWalletActivity, "wallet", false)
                            finish()
                            Functions.showToast(this@MyOneCartWalletActivity, this@MyOneCartWalletActivity.getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                        }
                        else -> {
                            // Any other status falls back to the R_00 string rather than leaving a
                            // previous balance on screen.
                            txtBalance.setText(getString(R.string.R_00))
                        }
                    }
                } else {

                    // A body with no status gets the generic alert, but only while the activity is
                    // still running, so no dialog is attached to a window that is being torn down.
                    if (!this@MyOneCartWalletActivity.isFinishing) {
                        Functions.openAlertDialog(this@MyOneCartWalletActivity)
                    }
                }
            } else {
                txtBalance.setText(getString(R.string.R_00))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_one_cart_wallet)
        // initViews runs before the click listeners are attached, so both network calls are
        // already in flight when the screen becomes interactive.
        initViews()
        actionListner()
        setShowBackMessage(false)
        txtToolbar.text = getString(R.string.my_one_cart_wallet)
        // getCustomerBankAccount closes the indicator right after enqueueing, so this second
        // showProgress keeps it visible until the bank-account callback calls closeProgress.
        if (Functions.isConnected(this)) {
            showProgress()
        }

    }

    private fun actionListner() {
        imgBack?.setOnClickListener {
            onBackPressed()
        }

        // Switches straight to the entry form, hiding both the saved card and the add-details
        // prompt.
        addBankingDetailsBtn.setOnClickListener {
            toggleCardDetailsUI(isEditCard = true)
        }

        txtSelectBank?.setOnClickListener {
            // The dialog is given this activity as its SelectedBankListener, so the chosen bank
            // comes back through onClick.
            SelectBankDialog(this, this)
        }

        saveBankingDetailsLayout?.setOnClickListener {
            validateBankDetailsFields()
        }

        txtEditCardDetails?.setOnClickListener {
            // Prefills the form from the loaded account; nothing happens if userBankDetails is
            // null.
            userBankDetails?.let { it1 -> editBankDetails(it1) }
        }

        txtViewTransactions?.setOnClickListener {
            TransactionsHistoryActivity.launchActivity(this)
        }

        // The progress indicator is shown before the connectivity check in refundCustomer. When
        // offline, no progress is shown and that path only shows a toast.
        llRefundToBank.setOnClickListener {
            if (Functions.isConnected(this)) {
                showProgress()
            }
            refundCustomer()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        Functions.fireIntent(this, false)
    }

    /**
     * Used both at startup and after a successful payout, so calling it again refreshes both the
     * balance and the saved account. Offline, it makes no request and only shows a toast.
     */
    private fun initViews() {
        if (Functions.isConnected(this)) {
            if (!isFinishing) {
                showProgress()
            }
            RetroFitService.service.getWalletBalance(PrefUtils.getSESSION(this)).enqueue(responseCallback)
            getCustomerBankAccount()
        } else {
            Functions.showToast(this, getString(R.string.internet_connection), MDToast.TYPE_INFO);
        }
    }

    /**
     * The typed name and number are copied into userBankDetails before checking, while the bank
     * name only gets there through setBankData. All three blank gives "Insert all fields";
     * otherwise the first blank field in the order holder name, bank, account number decides the
     * message. Example: name "A", no bank, no number gives "Please select a bank". Branch code and
     * bankID are not checked here.
     */
    private fun validateBankDetailsFields() {
        userBankDetails?.accHolderName = edtAccountHolderName.text.toString()
        userBankDetails?.accNumber = edtAccountNumber.text.toString()


        if (userBankDetails?.accHolderName?.isBlank()!! && userBankDetails?.accNumber?.isBlank()!! && userBankDetails?.bankName?.isBlank()!!) {
            toggleSaveButton(false)
            Functions.showToast(this, "Insert all fields", MDToast.TYPE_ERROR);
        } else if (userBankDetails?.accHolderName?.isBlank()!!) {
            toggleSaveButton(false)
            Functions.showToast(this, "Enter account holder name", MDToast.TYPE_WARNING);
        } else if (userBankDetails?.bankName?.isBlank()!!) {
            toggleSaveButton(false)
            Functions.showToast(this, "Please select a bank", MDToast.TYPE_WARNING);
        } else if (userBankDetails?.accNumber?.isBlank()!!) {
            toggleSaveButton(false)
            Functions.showToast(this, "Enter account number", MDToast.TYPE_WARNING);
        } else {
            toggleSaveButton(true)
            saveBankDetails()
        }

    }

    /**
     * Active shows the filled button drawable with white text; inactive shows a white background,
     * a transparent-rectangle drawable behind the text and green text.
     */
    private fun toggleSaveButton(isActive: Boolean) {
        if (isActive) {
            saveBankingDetailsLayout.setBackgroundResource(R.drawable.btn_sign_in_rectangle)
            txtSaveBankDetails.setTextColor(ContextCompat.getColor(this, R.color.white))
        } else {
            saveBankingDetailsLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
            txtSaveBankDetails.setBackgroundResource(R.drawable.product_page_transparent_rectangle)
            txtSaveBankDetails.setTextColor(ContextCompat.getColor(this, R.color.green))
        }
    }

    /**
     * Called when a bank is picked in SelectBankDialog.
     */
    override fun onClick(bank: Bank) {
        setBankData(bank)
    }

    /**
     * true shows only the entry form and false shows only the saved-account card. The add-details
     * prompt is hidden in both cases; only a "404" bank-account response makes it visible.
     */
    private fun toggleCardDetailsUI(isEditCard: Boolean) {
        if (isEditCard) {
            savedCardLayout.visibility = LinearLayout.GONE
            AddBankingDetailsLayout.visibility = LinearLayout.GONE
            addBankDetailsFormLayout.visibility = LinearLayout.VISIBLE
        } else {
            savedCardLayout.visibility = LinearLayout.VISIBLE
            addBankDetailsFormLayout.visibility = LinearLayout.GONE
            AddBankingDetailsLayout.visibility = LinearLayout.GONE
        }
    }

    /**
     * On "200" the returned account replaces userBankDetails, its number is masked into the card
     * and the card is shown. "404" is treated as having no account on file and reveals the
     * add-details prompt. Any other status is shown as a toast whose text is the status string
     * itself.
     */
    private fun getCustomerBankAccount() {
        if (Functions.isConnected(this)) {
            if (!isFinishing) {
                showProgress()
            }
            val getBankAccountReq = GetBankAccountReq()
            getBankAccountReq.session = PrefUtils.getSESSION(this)

            RetroFitService.service.getCustomerBankAccount(getBankAccountReq).enqueue(object : Callback<BankAccountResponse?> {
                override fun onFailure(call: Call<BankAccountResponse?>, t: Throwable) {
                    closeProgress()
                    t.printStackTrace()
                    Log.e("getBanksAPI",
                            "${Unit}"
                    )
                }

                override fun onResponse(call: Call<BankAccountResponse?>, response: Response<BankAccountResponse?>) {
                    closeProgress()
                    if (response.body() != null) {
                        if (response.body()?.status != null) {
                            when (response.body()?.status) {
                                "200" -> {

                                    userBankDetails = response.body()!!.results
                                    maskAccountNumber(userBankDetails!!.accNumber)

                                    toggleCardDetailsUI(false)
                                }
                                "201" -> {
                                    Functions.showToast(this@MyOneCartWalletActivity, resources.getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                                    PrefUtils.setSessionValid(this@MyOneCartWalletActivity, false)
                                    SharedPrefManager.setCartData(this@MyOneCartWalletActivity, null)
                                    PrefUtils.setADDRESS(this@MyOneCartWalletActivity, "")
                                    SignInActivity.launchActivity(this@MyOneCartWalletActivity, "", false)
                                    finish()
                                }
                                "404" -> AddBankingDetailsLayout.visibility = LinearLayout.VISIBLE
                                else -> {
                                    Functions.showToast(this@MyOneCartWalletActivity, response.body()?.status!!, MDToast.TYPE_ERROR)
                                }
                            }
                        } else {

                            if (!this@MyOneCartWalletActivity.isFinishing) {
                                Functions.openAlertDialog(this@MyOneCartWalletActivity)
                            }
                        }
                    } else {
                        Functions.showToast(this@MyOneCartWalletActivity, getString(R.string.something_went_wrong), MDToast.TYPE_ERROR)
                    }
                }
            })
            // This runs synchronously right after enqueue, before any response, so it dismisses
            // the indicator shown at the start of this method.
            closeProgress()
        } else {
            Functions.showToast(this, getString(R.string.internet_connection), MDToast.TYPE_INFO)
        }
    }

    /**
     * Reached only after validateBankDetailsFields passes; every field is read from
     * userBankDetails with !!, so branch code and bankID must already have been set through
     * setBankData.
     */
    private fun saveBankDetails() {

        if (Functions.isConnected(this)) {
            showProgress()
            val saveBankDetailsReq = SaveBankDetailsReq()
            saveBankDetailsReq.session = PrefUtils.getSESSION(this)
            saveBankDetailsReq.accHolderName = userBankDetails?.accHolderName!!
            saveBankDetailsReq.bankName = userBankDetails?.bankName!!
            saveBankDetailsReq.branchCode = userBankDetails?.branchCode!!
            saveBankDetailsReq.accNumber = userBankDetails?.accNumber!!
            saveBankDetailsReq.bankID = userBankDetails?.bankID!!

            RetroFitService.service.saveBankDetails(saveBankDetailsReq).enqueue(object : Callback<BaseResponse<Any>> {
                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    closeProgress()
                    t.printStackTrace()
                    Log.e("getBanksAPI",
                            "${Unit}"
                    )
                }

                override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                    closeProgress()
                    if (response.body() != null) {
                        if (response.body()?.status != null) {
                            when (response.body()?.status) {
                                "200" -> {
                                    // Masks the locally held number that was just sent, not a
                                    // value returned by the server, then swaps the form for the
                                    // saved card.
                                    maskAccountNumber(userBankDetails?.accNumber!!)
                                    toggleCardDetailsUI(false)
                                    Functions.showToast(this@MyOneCartWalletActivity, response.body()!!.message, MDToast.TYPE_SUCCESS);
                                }
                                "201" -> {

                                    Functions.showToast(this@MyOneCartWalletActivity, resources.getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                                    PrefUtils.setSessionValid(this@MyOneCartWalletActivity, false)
                                    SharedPrefManager.setCartData(this@MyOneCartWalletActivity, null)
                                    PrefUtils.setADDRESS(this@MyOneCartWalletActivity, "")
                                    SignInActivity.launchActivity(this@MyOneCartWalletActivity, "", false)
                                    finish()
                                }
                                else -> {
                                    Functions.showToast(this@MyOneCartWalletActivity, response.body()!!.message, MDToast.TYPE_ERROR)
                                }
                            }
                        } else {

                            if (!this@MyOneCartWalletActivity.isFinishing) {
                                Functions.openAlertDialog(this@MyOneCartWalletActivity)
                            }
                        }
                    } else {
                        Functions.showToast(this@MyOneCartWalletActivity, getString(R.string.something_went_wrong), MDToast.TYPE_ERROR);
                    }
                }
            })
        } else {
            Functions.showToast(this, getString(R.string.internet_connection), MDToast.TYPE_INFO)
        }
    }

    /**
     * The payout request carries only the session token; it is sent without regard to
     * walletBalance or whether an account is on file. The progress indicator is shown by the click
     * listener, not here.
     */
    private fun refundCustomer() {

        if (Functions.isConnected(this)) {
            val request = PayOutCustomerRequest()
            request.session = PrefUtils.getSESSION(this)!!

            RetroFitService.service.payOutCustomer(request).enqueue(object : Callback<PayOutCustomerResponse> {
                override fun onFailure(call: Call<PayOutCustomerResponse>, t: Throwable) {
                    closeProgress()
                    t.printStackTrace()
                    Log.e("RefundAPI",
                            "${Unit}"
                    )
                }

                override fun onResponse(call: Call<PayOutCustomerResponse>, response: Response<PayOutCustomerResponse>) {
                    closeProgress()
                    if (response.body() != null) {
                        if (response.body()?.status != null) {
                            when (response.body()?.status) {
                                "200" -> {
                                    // Analytics receives the balance fetched earlier, and only
                                    // afterwards does initViews request a fresh balance and
                                    // account.
                                    SegmentAnalytics.trackWalletRefund(
                                            this@MyOneCartWalletActivity, walletBalance)
                                    initViews()
                                    Functions.showToast(this@MyOneCartWalletActivity, response.body()!!.message, MDToast.TYPE_SUCCESS);
                                }
                                "201" -> {
                                    Functions.showToast(this@MyOneCartWalletActivity, resources.getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                                    PrefUtils.setSessionValid(this@MyOneCartWalletActivity, false)
                                    SharedPrefManager.setCartData(this@MyOneCartWalletActivity, null)
                                    PrefUtils.setADDRESS(this@MyOneCartWalletActivity, "")
                                    SignInActivity.launchActivity(this@MyOneCartWalletActivity, "", false)
                                    finish()
                                }
                                "400" -> {
                                    Functions.showToast(this@MyOneCartWalletActivity, response.body()!!.message, MDToast.TYPE_ERROR);
                                }
                                "404" -> {
                                    Functions.showToast(this@MyOneCartWalletActivity, response.body()!!.message, MDToast.TYPE_ERROR);
                                }
                                else -> {
                                    Functions.showToast(this@MyOneCartWalletActivity, response.body()!!.message, MDToast.TYPE_ERROR);
                                }
                            }
                        } else {
                            if (!this@MyOneCartWalletActivity.isFinishing) {
                                Functions.openAlertDialog(this@MyOneCartWalletActivity)
                            }
                        }
                    } else {
                        Functions.showToast(this@MyOneCartWalletActivity, getString(R.string.something_went_wrong), MDToast.TYPE_ERROR);
                    }
                }
            })
        } else {
            Functions.showToast(this, getString(R.string.internet_connection), MDToast.TYPE_INFO)
        }
    }


    /**
     * The lookahead needs four word characters directly after a character, so a separator breaks
     * the run. For example "123456789" becomes "*****6789", but "1234-5678" is left unchanged. A
     * blank number leaves whatever the card already shows.
     */
    private fun maskAccountNumber(accNumber: String) {

        if (accNumber.isNotBlank()) {
            // Every character except the last four is replaced with "*".
            val regex = Regex("\\w(?=\\w{4})")

            val maskedString = regex.replace(accNumber, "*")
            txtMaskedCardNumber?.text = maskedString
        }
    }

    /**
     * Only fills the form and switches to it; userBankDetails is not touched here, since the
     * edited name and number are copied back during validation.
     */
    private fun editBankDetails(bank: Bank) {
        edtAccountHolderName.setText(bank.accHolderName)
        edtAccountNumber.setText(bank.accNumber)
        txtSelectBank.setText(bank.bankName)
        txtBranchCode.setText(bank.branchCode)
        toggleCardDetailsUI(true)
    }

    /**
     * Updates the labels and the bank name, branch code and bankID in userBankDetails; holder name
     * and account number are left for validation to copy. If userBankDetails is null, only the
     * labels change.
     */
    private fun setBankData(bank: Bank) {
        txtSelectBank.text = bank.bankName
        txtBranchCode.text = bank.branchCode
        userBankDetails?.bankName = bank.bankName
        userBankDetails?.branchCode = bank.branchCode
        userBankDetails?.bankID = bank.bankID
    }

    companion object {
        /**
         * A null activity makes this a no-op.
         */
        fun launchActivity(activity: BaseActivity?) {
            if (activity != null) {
                Functions.fireIntent(activity, MyOneCartWalletActivity::class.java, true, false)
            }
        }
    }
}
