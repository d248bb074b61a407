/*
 * Shows the signed-in user's loyalty cards in a list and fetches them from the server each time
 * the screen resumes, replacing the list's adapter with the new data. The fetch result depends on
 * the HTTP status: 200 fills the list, 201 clears the stored session, cart and address and sends
 * the user to sign-in, and any other status shows a toast. Scan results come back through
 * onActivityResult, which matches the request code against card IDs and writes the scanned number
 * into the matching card. Back navigation always relaunches the dashboard after the default back
 * handling.
 */
package za.co.garnero.onecart.ui.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gun0912.tedpermission.PermissionListener
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.MyLoyaltyCardAdapter
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.helper.Functions.fireIntent
import za.co.garnero.onecart.helper.Functions.isConnected
import za.co.garnero.onecart.helper.Functions.setPermission
import za.co.garnero.onecart.helper.Functions.showToast
import za.co.garnero.onecart.helper.PrefUtils.getSESSION
import za.co.garnero.onecart.helper.PrefUtils.setADDRESS
import za.co.garnero.onecart.helper.PrefUtils.setSessionValid
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.LoyaltyCard
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.DashboardActivity
import za.co.garnero.onecart.ui.SignInActivity

class MyLoyaltyCardActivity : BaseActivity() {

    /**
     * Set by the camera permission callbacks in initPermission, and true only after a grant.
     */
    private var isPermissionAllow: Boolean = false
    /**
     * Stays null until the first 200 response creates it, so the refresh in onActivityResult does
     * nothing before that.
     */
    var myLoyaltyCardAdapter: MyLoyaltyCardAdapter? = null
    /**
     * Each 200 response replaces the whole list, and onActivityResult searches it by card ID.
     */
    private var cardList: MutableList<LoyaltyCard> = java.util.ArrayList()
    /**
     * Holds the last scanned value between the card update and the adapter refresh in
     * onActivityResult, and is reset to empty after each refresh.
     */
    private var scannedLoyaltyCardNum: String? = ""

    companion object {
        /**
         * A null activity launches nothing.
         */
        fun launchActivity(activity: BaseActivity?) {
            activity?.let {
                fireIntent(it,
                    MyLoyaltyCardActivity::class.java, true, false)
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_loyalty_card)
        initViews()
        actionListener()
        setShowBackMessage(showBackMessage = false)

        findViewById<TfTextView>(R.id.txtToolbar).text = getString(R.string.my_loyalty_cards)
        findViewById<AppCompatImageView>(R.id.arrowDown)?.visibility = View.GONE
    }

    /**
     * The fetch runs here rather than in onCreate, so the list reloads every time the screen comes
     * back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        if (isConnected(this))
            getLoyaltyCards()
        else
            showToast(this, getString(R.string.internet_connection), MDToast.TYPE_INFO)
    }
    private fun actionListener() {
        findViewById<AppCompatImageView>(R.id.imgBack).setOnClickListener {
            onBackPressed()
        }
    }

    private fun initViews() {
        findViewById<RecyclerView>(R.id.rvMyLoyaltyCard).layoutManager = LinearLayoutManager(this)
        // This first adapter gets no list; getLoyaltyCards swaps in a new adapter on success and
        // keeps it in the field.
        findViewById<RecyclerView>(R.id.rvMyLoyaltyCard).adapter = MyLoyaltyCardAdapter(this)
    }

    private fun initPermission() {
        val writeExternalStorage = getString(R.string.scanner_permission_msg)

        val permissionlistener: PermissionListener = object : PermissionListener {
            override fun onPermissionGranted() {
                isPermissionAllow = true
            }

            override fun onPermissionDenied(deniedPermissions: MutableList<String>) {
                isPermissionAllow = false
                showToast(this@MyLoyaltyCardActivity, "To make use of scanner functionality, you must allow camera permission for OneCart from App setting", MDToast.TYPE_INFO)
            }
        }
        setPermission(this, writeExternalStorage, arrayOf(Manifest.permission.CAMERA), permissionlistener)
    }

    private fun getLoyaltyCards() {
        // Every callback path closes this progress indicator: a non-null body, a null body and a
        // network failure.
        showProgress()
        val retroFitService = RetroFitService.serverlessService
        retroFitService.getLoyaltyCards(getSESSION(this))
            .enqueue(object : Callback<BaseResponse<List<LoyaltyCard>>> {
                override fun onResponse(
                    call: Call<BaseResponse<List<LoyaltyCard>>>,
                    response: Response<BaseResponse<List<LoyaltyCard>>>
                ) {
                    // Retrofit leaves the body null for unsuccessful responses, so those skip the
                    // status checks and go straight to the toast.
                    if (null != response.body()) {
                        closeProgress()
                        when {
                            // The status is compared as text, so a code of 200 gives "200" and
                            // takes this branch, while 201 takes the session-expired branch.
                            response.code().toString().equals("200") -> {
                                cardList = response.body()!!.details as MutableList<LoyaltyCard>
                                // A new adapter is built for each successful response instead of
                                // the existing one being refilled.
                                myLoyaltyCardAdapter = MyLoyaltyCardAdapter(this@MyLoyaltyCardActivity)
                                findViewById<RecyclerView>(R.id.rvMyLoyaltyCard).adapter = myLoyaltyCardAdapter
                                myLoyaltyCardAdapter?.setLoyaltyCardList(cardList)
                                myLoyaltyCardAdapter?.notifyDataSetChanged()
                            }
                            response.code().toString().equals("201") -> {
                                showToast(
                                    this@MyLoyaltyCardActivity,
                                    getString(R.string.session_time_out), MDToast.TYPE_ERROR
                                )
                                // Marks the session invalid and clears the cart and address before
                                // sign-in opens, and finish then takes this screen off the back
                                // stack.
                                setSessionValid(
                                    this@MyLoyaltyCardActivity,
                                    false
                                )
                                SharedPrefManager.setCartData(this@MyLoyaltyCardActivity, null)
                                setADDRESS(this@MyLoyaltyCardActivity, "")
                                SignInActivity.launchActivity(
                                    this@MyLoyaltyCardActivity,
                                    "HomePage"
                                )
                                finish()
                            }
                            else -> {
                                // message() is the HTTP reason phrase, and the generic string is
                                // used only when it is null.
                                showToast(
                                    this@MyLoyaltyCardActivity,
                                    response.message() ?: getString(R.string.something_went_wrong), MDToast.TYPE_ERROR
                                )
                            }
                        }
                    } else {
                        closeProgress()
                        showToast(
                            this@MyLoyaltyCardActivity,
                            response.message() ?: getString(R.string.something_went_wrong), MDToast.TYPE_ERROR
                        )
                    }
                }

                override fun onFailure(call: Call<BaseResponse<List<LoyaltyCard>>>, t: Throwable) {
                    closeProgress()
                    // A network failure is only logged, and the user sees no toast.
                    Log.e("GET_LOYALTY_CARDS", t.message.toString())
                }
            })
    }

    override fun onBackPressed() {
        // The default handling finishes this activity first, and then the dashboard opens with the
        // "LoyaltyCards" tag.
        super.onBackPressed()
        DashboardActivity.launchActivity(this, "LoyaltyCards")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The scanner is started with the card ID as request code
        for (element in cardList) {
            // If the scanner was started with request code 42, only the card whose ID is 42 is
            // updated.
            if (element.ID != requestCode)
                continue
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // A missing "scannerValue" extra gives null, and the card's number then
                    // becomes an empty string.
                    scannedLoyaltyCardNum = data.getStringExtra("scannerValue")
                    element.cardNumber = scannedLoyaltyCardNum ?: ""
                }
            }
        }

        // A null scan result also passes this check, because null is not equal to "", so the
        // adapter still gets the list and the field is reset to empty.
        if (scannedLoyaltyCardNum != "") {
            myLoyaltyCardAdapter?.setLoyaltyCardList(cardList)
            scannedLoyaltyCardNum = ""
        }

    }
}
