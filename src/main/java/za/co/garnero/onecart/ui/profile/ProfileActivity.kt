/*
 * Shows the profile screen with the customer's name, picture, saved address and wallet balance,
 * and sends each row tap to another screen. onCreate fills the address label, then initViews picks
 * the visible rows from the session-valid and real-user flags, sets the Zendesk identity and
 * requests the wallet balance. responseCallback writes the balance into two text views, or treats
 * a "201" status as an expired session. Both logout and that "201" path clear the session-valid
 * flag, the cart data and the address before opening sign-in and finishing. onRestart reloads the
 * name and picture after clearing Fresco's caches, so an edited profile shows up.
 */
package za.co.garnero.onecart.ui.profile

import android.os.Bundle
import android.util.Log
import android.view.View

import com.facebook.drawee.backends.pipeline.Fresco

import kotlinx.android.synthetic.main.activity_profile.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.GetWalletBalanceResponse
import za.co.garnero.onecart.ui.AddLocationActivity
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.InviteActivity
import za.co.garnero.onecart.ui.ProfileShoppingListActivity
import za.co.garnero.onecart.ui.SignInActivity
import za.co.garnero.onecart.ui.profile.oneCartWallet.MyOneCartWalletActivity

import zendesk.core.AnonymousIdentity
import zendesk.core.Identity
import zendesk.core.Zendesk
import zendesk.support.Support
import zendesk.support.guide.HelpCenterActivity

class ProfileActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        // An empty stored address hides the label with INVISIBLE, not GONE, so the label still
        // keeps its space in the layout.
        if (PrefUtils.getADDRESS(this@ProfileActivity).equals("")) {
            txtAddressName_Profile.visibility = View.INVISIBLE
        } else {
            txtAddressName_Profile.visibility = View.VISIBLE
            txtAddressName_Profile.text = PrefUtils.getADDRESS(this@ProfileActivity)
        }
        // Both helpers use the synthetic view references, so they must run after setContentView.
        initViews()
        actionListner()
        setShowBackMessage(false)
    }

    private fun actionListner() {
        // This row and llMyCardWallet open the same wallet screen.
        llOneCartWallet.setOnClickListener { MyOneCartWalletActivity.launchActivity(this) }
        llCreateAShoppingList.setOnClickListener { ProfileShoppingListActivity.launchActivity(this) }
        llMyAddresses.setOnClickListener { AddLocationActivity.launchActivity(this, "home") }
        llMyLoyaltyCards.setOnClickListener { MyLoyaltyCardActivity.launchActivity(this) }
        llMyCardWallet.setOnClickListener { MyOneCartWalletActivity.launchActivity(this) }
        // The edit label also works as the sign-in entry: guests and invalid sessions are sent to
        // SignInActivity with "dashboard" instead of to the editor.
        txtEdit_PrdoctPage.setOnClickListener {
            if (PrefUtils.isSessionValid(this) && PrefUtils.isRealUser(this)) {
                EditProfileActivity.launchActivity(this)
            } else {
                SignInActivity.launchActivity(this, "dashboard")
            }
        }
        llInvitesFamilyNFriends.setOnClickListener {
            InviteActivity.launchActivity(this) }

        // The int picks the page to show: the privacy row passes 1 and the terms row passes 2.
        cvPrivacyPolicy.setOnClickListener { AccountWebViewActivity.launchActivity(this, 1) }
        cvTermsAndConditions.setOnClickListener { AccountWebViewActivity.launchActivity(this,2) }
        llHelp.setOnClickListener {
            HelpCenterActivity.builder().show(this)
        }
        // Only a "Yes" answer does anything. It clears the session flag, the session string, the
        // cart and the address, then finishes so Back cannot return to a signed-in profile.
        btnLogout.setOnClickListener {
            Functions.showAlertDialogWithTwoOption(
                this@ProfileActivity,
                "Yes",
                "No",
                "Are you sure want to logout this application?",
                object : Functions.DialogOptionsSelectedListener {
                    override fun onSelect(isYes: Boolean) {
                        if (isYes) {
                            PrefUtils.setSessionValid(this@ProfileActivity, false)
                            PrefUtils.setSESSION(this@ProfileActivity, "")
                            SharedPrefManager.setCartData(this@ProfileActivity, null)
                            PrefUtils.setADDRESS(this@ProfileActivity, "")
                            SignInActivity.launchActivity(this@ProfileActivity, "dashboard")
                            finish()
                        }
                    }
                })
        }
    }

    private fun initViews() {

        // Null customer data falls back to empty parts, so a signed-in user with no stored names
        // is shown as a single space.
        if (PrefUtils.isSessionValid(this) && PrefUtils.isRealUser(this)) {
            imgUserProfile.setImageURI(PrefUtils.getCustomerData(this)?.imageURL)
            txtUserName.text =
                StringBuilder().append(PrefUtils.getCustomerData(this)?.fname ?: "")
                    .append(" ").append(PrefUtils.getCustomerData(this)?.sname ?: "")
        }else{
            txtUserName.text="Guest"
        }

        //Zendesk instance
        initZendeskInstance()

        // btnLogout is only set VISIBLE in the signed-in branch and is not touched for guests, so
        // its guest state comes from the layout. llFAQ is hidden in both branches.
        if (PrefUtils.isSessionValid(this) && PrefUtils.isRealUser(this)) {
            txtEdit_PrdoctPage.text = "Edit"
            llProfileView.visibility = View.VISIBLE
            llMyAddresses.visibility = View.VISIBLE
            llMyLoyaltyCards.visibility = View.VISIBLE
            llMyCardWallet.visibility = View.VISIBLE
            llInvitesFamilyNFriends.visibility = View.VISIBLE
            llFAQ.visibility = View.GONE
            btnLogout.visibility = View.VISIBLE
        } else {
            txtEdit_PrdoctPage.text = "SIGN IN"
            llProfileView.visibility = View.GONE
            llMyAddresses.visibility = View.GONE
            llMyLoyaltyCards.visibility = View.GONE
            llMyCardWallet.visibility = View.GONE
            llFAQ.visibility = View.GONE
            llInvitesFamilyNFriends.visibility = View.GONE

        }

        // The balance request is sent with the stored session string even for guests.
        // responseCallback closes the progress dialog on both success and failure. Offline, no
        // request is made and only a toast appears.
        if (Functions.isConnected(this)) {
            if (!isFinishing) {
                showProgress()
            }
            RetroFitService.service
                .getWalletBalance(
                    PrefUtils.getSESSION(this)
                ).enqueue(responseCallback)
        } else {
            Functions.showToast(
                this,
                this.resources.getString(R.string.internet_connection),
                MDToast.TYPE_INFO
            )
        }
    }
    /**
     * Guests get "Guest" as both email and name identifier. A signed-in user with blank or missing
     * email gets no identity, and Support is not initialised here, before the help centre opens
     * from llHelp.
     */
    private fun initZendeskInstance() {
        if (PrefUtils.isSessionValid(this) && PrefUtils.isRealUser(this)) {
            if (PrefUtils.getCustomerData(this) != null && !PrefUtils.getCustomerData(this)?.email.isNullOrBlank()) {

                val identity: Identity = AnonymousIdentity.Builder()
                        .withEmailIdentifier(PrefUtils.getCustomerData(this)?.email)
                        .withNameIdentifier(
                                StringBuilder().append(PrefUtils.getCustomerData(this)?.fname)
                                        .append(" ")
                                        .append(PrefUtils.getCustomerData(this)?.sname)
                                        .toString()
                        )
                        .build()

                // Set the identity to Zendesk
                Zendesk.INSTANCE.setIdentity(identity)

                Support.INSTANCE.init(Zendesk.INSTANCE)
            }
        } else {
            val identity: Identity = AnonymousIdentity.Builder()
                    .withEmailIdentifier("Guest")
                    .withNameIdentifier("Guest")
                    .build()

            // Set the identity to Zendesk
            Zendesk.INSTANCE.setIdentity(identity)

            Support.INSTANCE.init(Zendesk.INSTANCE)
        }

    }


    /**
     * The default back handling runs first, then Functions.fireIntent is called with false.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        Functions.fireIntent(this@ProfileActivity,false)
    }

    /**
     * This is a property initialised at construction, so it already exists when initViews enqueues
     * the call.
     */
    val responseCallback: Callback<BaseResponse<GetWalletBalanceResponse>> = object : Callback<BaseResponse<GetWalletBalanceResponse>> {
        // A network failure only closes the progress dialog and logs; the user sees no message and
        // the balance views keep their layout text.
        override fun onFailure(call: Call<BaseResponse<GetWalletBalanceResponse>>, t: Throwable) {
            closeProgress()
            t.printStackTrace()
            Log.e("getWalletBalance", "" + Unit)

        }

        override fun onResponse(
            call: Call<BaseResponse<GetWalletBalanceResponse>>,
            response: Response<BaseResponse<GetWalletBalanceResponse>>
        ) {
            closeProgress()
            if (response.body() != null) {
                if (response.body()?.status != null) {
                    // The status is compared as a string. On "200" the same formatted balance goes
                    // into both views with an "R" prefix, so a balance shows as R followed by
                    // formatNumber's output.
                    if (response.body()?.status.equals("200")) {

                        txtMywalletBallance.text = "R" + Functions.formatNumber(response.body()!!.details!!.balance)
                        txtWalletBal.text = "R" + Functions.formatNumber(response.body()!!.details!!.balance)

                    } else if (response.body()?.status.equals("201")) {
                        PrefUtils.setSessionValid(this@ProfileActivity, false)
                        SharedPrefManager.setCartData(this@ProfileActivity, null)
                        PrefUtils.setADDRESS(this@ProfileActivity, "")
                        SignInActivity.launchActivity(this@ProfileActivity, "profile", false)
                        finish()
                        Functions.showToast(
                            this@ProfileActivity,
                            this@ProfileActivity.getString(R.string.session_time_out),
                            MDToast.TYPE_ERROR
                        )
                    }
                } else {
                    // A body with a null status opens the generic alert, but only while the
                    // activity is not finishing.
                    if (!isFinishing) {
                        Functions.openAlertDialog(this@ProfileActivity)
                    }
                }
            } else {
                // A null body, such as a non-2xx HTTP reply in Retrofit, shows the HTTP status
                // message as an error toast.
                Functions.showToast(
                    this@ProfileActivity,
                    response.message(), MDToast.TYPE_ERROR
                )
            }
        }
    }

    override fun onRestart() {
        super.onRestart()
        // This runs when the user comes back from a stopped state, for example after
        // EditProfileActivity. The wallet balance and the address label are not refreshed here.
        if (PrefUtils.isSessionValid(this) && PrefUtils.isRealUser(this)) {
            // clear Fresco's image caches before reloading the profile picture
            Fresco.getImagePipeline().clearCaches()
            imgUserProfile.setImageURI(PrefUtils.getCustomerData(this)?.imageURL)
            txtUserName.text =
                    StringBuilder().append(PrefUtils.getCustomerData(this)?.fname ?: "")
                            .append(" ").append(PrefUtils.getCustomerData(this)?.sname ?: "")
        }else{
            txtUserName.text="Guest"
        }
    }



    companion object {
        /**
         * A null activity is ignored. Otherwise Functions.fireIntent opens this screen with the
         * flags true and false.
         */
        fun launchActivity(activity: BaseActivity?) {
            if (activity != null) {
                Functions.fireIntent(activity, ProfileActivity::class.java,true,false)
            }
        }
    }
}
