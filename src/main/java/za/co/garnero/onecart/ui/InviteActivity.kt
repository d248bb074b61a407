/*
 * Shows the invite-a-friend screen and shares the user's referral link through Facebook, WhatsApp,
 * Twitter or email. On creation it fetches the account to show the user's own referral code and
 * store the referral link. When that succeeds it loads the invite text and stores the social share
 * message. Each share tap requests a fresh referral deep link and passes the returned URL to a
 * channel-specific lambda, which reads the stored social message from PrefUtils. A 201 status from
 * either account or deep-link call, or a 401 from the invite call, clears the session, cart and
 * address, opens sign-in and finishes.
 */
package za.co.garnero.onecart.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import com.facebook.share.widget.ShareButton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.AppApi
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.MyAccountApiReq
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.GetMyAccount_APIResponse
import za.co.garnero.onecart.model.responseModels.GetRefDeepLInkResponse
import za.co.garnero.onecart.model.responseModels.InviteFriendResponse
import za.co.garnero.onecart.model.serviceController.CustomerService

/*
*
* This class is used for sharing app's url on social application
*/
class InviteActivity : BaseActivity() , View.OnClickListener{
    /**
     * Lazily views this activity as a Context, so helpers and PrefUtils calls can share one
     * receiver that also works inside anonymous callbacks.
     */
    private val ROOT_ACT by lazy { this as Context }

    companion object {
        /**
         * A null activity is ignored, so callers can pass a possibly absent host without a check.
         */
        fun launchActivity(activity: BaseActivity?) {
            if (activity != null) {
                Functions.fireIntent(activity, InviteActivity::class.java, true, false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite)
        // initViews starts the account request, and actionListner wires the click handlers; both
        // need the layout set just above.
        initViews()
        actionListner()
        showBackMessage = false
        findViewById<TfTextView>(R.id.txtToolbar).text = getString(R.string.invites_family_and_friends)
    }

    private fun initViews() {

        // Without a connection no request is made, and the code and invite message stay unloaded
        // until the screen is opened again.
        if (Functions.isConnected(ROOT_ACT)) {
            // The progress indicator is only shown while the activity is not finishing.
            if (!isFinishing) this.showProgress()
            val getMyAccountApiReq = MyAccountApiReq()
            getMyAccountApiReq.deviceName = Functions.getDeviceName()
            getMyAccountApiReq.deviceOS = Functions.getDeviceOS()
            getMyAccountApiReq.deviceToken = PrefUtils.getFCMToken(ROOT_ACT)
            getMyAccountApiReq.appVersion = Functions.getAppVersion()
            val apiInterface: AppApi = RetroFitService.service

            // The session token goes in with the device and app details, and the reply is handled
            // by responseCallback.
            val call: Call<BaseResponse<GetMyAccount_APIResponse>> = apiInterface.getMyAccountAPI(PrefUtils.getSESSION(ROOT_ACT), getMyAccountApiReq)
            call.enqueue(responseCallback)
        } else {
            Functions.showToast(this, getString(R.string.internet_connection), MDToast.TYPE_INFO)
        }
    }

    /**
     * Because this is a property, it is initialised when the activity is constructed, before
     * onCreate runs initViews, so it is ready when the call is enqueued.
     */
    val responseCallback: Callback<BaseResponse<GetMyAccount_APIResponse>> = object : Callback<BaseResponse<GetMyAccount_APIResponse>> {
        override fun onResponse(call: Call<BaseResponse<GetMyAccount_APIResponse>>, response: Response<BaseResponse<GetMyAccount_APIResponse>>) {
            closeProgress()
            // The outer else further down handles a null body, which Retrofit returns for non-2xx
            // HTTP replies. The inner else handles a body whose status is null.
            if (response.body() !==null)
            if (response?.body()?.status !=null) {
                when {
                    // Success needs both status "200" and non-null details. A "200" with null
                    // details matches no later branch and falls to the else toast showing the
                    // server message.
                    response.body()?.status.equals("200") && response.body()!!.details!=null -> {
                        //success
                        inviteFriend()
                        findViewById<TfTextView>(R.id.txtCode).text = response.body()!!.details!!.contact_detail.ownRefCode
                        // The account's referral link is saved to preferences. The share buttons
                        // still request their own link through getRefDeepLink.
                        PrefUtils.setReferFriendurl(this@InviteActivity, response.body()!!.details!!.contact_detail.ref_link)

                    }
                    // Status "201" means the session has expired: the session flag, cart and saved
                    // address are cleared before the user is sent to sign-in.
                    response?.body()?.status.equals("201") -> {
                        //Session Expire
                        Functions.showToast(
                            this@InviteActivity,
                            getString(R.string.session_time_out),
                            MDToast.TYPE_ERROR
                        )
                        PrefUtils.setSessionValid(this@InviteActivity, false)
                        SharedPrefManager.setCartData(this@InviteActivity, null)
                        PrefUtils.setADDRESS(ROOT_ACT, "")
                        SignInActivity.launchActivity(
                            this@InviteActivity,
                            "invite",
                            false
                        )
                        finish()
                    }
                    //New Version Availabe in PlayStore
                    response.body()?.status.equals("203") -> {
                        // Status "203" shows a dialog with only an UPDATE button, which opens the
                        // Play Store. Cancelling is disabled on both builder and dialog, so back
                        // presses and outside touches cannot dismiss it.
                        val builder = AlertDialog.Builder(this@InviteActivity)
                        builder.setMessage(response.body()!!.message)
                            .setCancelable(false)
                            .setPositiveButton("UPDATE") { dialog, _ ->
                                dialog.dismiss()
                                Functions.redirectToPlayStore(ROOT_ACT)
                            }
                        val alert11 = builder.create()
                        alert11.setCanceledOnTouchOutside(false)
                        alert11.setCancelable(false)
                        // Disable BACK button
                        alert11.show()
                        // Returns from onResponse as soon as the update dialog is shown.
                        return
                    }
                    else -> {
                        Functions.showToast(
                            this@InviteActivity,
                            response.body()!!.message,
                            MDToast.TYPE_ERROR
                        )
                    }
                }
            } else {
                // A body without a status opens the generic alert, and only while the activity is
                // still live.
                if (!isFinishing) Functions.openAlertDialog(ROOT_ACT)
            }
            else {
                Functions.showToast(
                    this@InviteActivity,
                    getString(R.string.something_went_wrong),
                    MDToast.TYPE_ERROR
                )
            }
        }

        // Network or conversion failures are only logged; the user sees no message beyond the
        // progress closing.
        override fun onFailure(call: Call<BaseResponse<GetMyAccount_APIResponse>>, t: Throwable) {
            closeProgress()
            t.printStackTrace()
            Log.e("getMyAccountAPI", "" + t.message)
        }
    }
    /**
     * Unlike the string statuses used by the account and deep-link calls, this call branches on a
     * numeric HTTP-style status code.
     */
    private fun inviteFriend(){
        CustomerService.inviteFriend(object : CustomerService.OnInviteFriend {
            override fun onSuccess(
                response: BaseResponseServerless<InviteFriendResponse>,
                statusCode: Int
            ) {
                closeProgress()
                when {
                    // Any code from 200 to 299 counts as success, so 204 takes this branch too. It
                    // shows the order-success text and stores the social message that every share
                    // lambda reads later.
                    statusCode in 200..299 -> {
                        findViewById<TfTextView>(R.id.txtMessage_Invite).text = response.details!!.orderSuccessMessage
                        PrefUtils.setReferShareFriendmsg(
                            this@InviteActivity,
                            response.details!!.socialMessage
                        )

                    }
                    // A 401 repeats the session clean-up used for status "201" above, but passes a
                    // different tag to sign-in. The toast falls back to the session time-out text
                    // when the server sends no message.
                    statusCode == 401 -> {
                        PrefUtils.setSessionValid(this@InviteActivity, false)
                        SharedPrefManager.setCartData(this@InviteActivity, null)
                        PrefUtils.setADDRESS(this@InviteActivity, "")
                        SignInActivity.launchActivity(
                            this@InviteActivity,
                            "invite_a_friend",
                            false
                        )
                        finish()
                        Functions.showToast(
                            this@InviteActivity,
                            response.message
                                ?: getString(R.string.session_time_out),
                            MDToast.TYPE_ERROR
                        )
                    }
                    else -> if (!isFinishing) {
                        Functions.showToast(
                            this@InviteActivity,
                            response.message
                                ?: "Something went wrong, couldn't load invite a friend message",
                            MDToast.TYPE_ERROR
                        )
                    }
                }
            }

            // Errors close the progress only when the activity is still live, then are logged
            // under the invite tag.
            override fun onError(t: Throwable) {
                if (!isFinishing) {
                    closeProgress()
                }
                Log.e("[INVITE_A_FRIEND]", t.message ?: "")
                t.printStackTrace()
            }
        })
    }

    private fun actionListner() {
        // The back image goes through onBackPressed, so it gets the same extra navigation step as
        // the system back button.
        findViewById<AppCompatImageView>(R.id.imgBack).setOnClickListener() {
            onBackPressed()
        }
        // The four share views use this activity as their listener, and onClick tells them apart
        // by view id.
        findViewById<LinearLayout>(R.id.llFacebookShare).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.imgTwiiter_Invite).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.imgEmail_Invite).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.imgWhatApp_Invite).setOnClickListener(this)

    }
    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after the default back handling, so this helper is called on every back press.
        Functions.fireIntent(this, false)
    }

    override fun onClick(v: View?) {
        // Every share target takes the same route: request the deep link first, then build the
        // share inside the matching lambda. A null view matches no branch and does nothing.
        when(v?.id){
            R.id.llFacebookShare->{
                getRefDeepLink(shareOnFaceBookCallBack)
            }
            R.id.imgTwiiter_Invite->{
                getRefDeepLink(shareOnTwitterCallBack)
            }
            R.id.imgEmail_Invite->{
                getRefDeepLink(shareOnEmailCallBack)
            }
            R.id.imgWhatApp_Invite->{
                getRefDeepLink(shareOnWhatsAppCallBack)
            }
        }

    }

    /**
     * The Facebook share uses the stored social message, the deep-link URL, and the shareFB
     * ShareButton from the layout.
     */
    private val shareOnFaceBookCallBack :(String)->Unit = {url->
        Functions.shareFacebook(ROOT_ACT, PrefUtils.getReferShareFriendmsg(this), url, findViewById<ShareButton>(R.id.shareFB))
    }
    /**
     * The text is a newline, the message, a blank line, then the URL. For message "Join" and URL
     * "u" it becomes "\nJoin\n\nu". setPackage limits the intent to WhatsApp.
     */
    private val shareOnWhatsAppCallBack :(String)->Unit = {url->
        val message = "\n${PrefUtils.getReferShareFriendmsg(this)}" + "\n\n" + "$url"
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.setPackage("com.whatsapp")
        sendIntent.putExtra(Intent.EXTRA_TEXT, message)
        try {
            startActivity(sendIntent)
        } catch (ex: ActivityNotFoundException) {
            // Without WhatsApp installed, the package-restricted intent finds no activity and this
            // warning toast is shown.
            Functions.showToast(this, "Whatsapp is not installed.", MDToast.TYPE_WARNING)
        }
    }
    /**
     * The tweet URI joins the twitter_share_url resource, the encoded message, "&url=" and the
     * encoded link. Uri.encode turns "Hi there" into "Hi%20there".
     */
    private val shareOnTwitterCallBack :(String)->Unit = {url->
        val text =  PrefUtils.getReferShareFriendmsg(this)
        val tweetUrl = Uri.parse(getString(R.string.twitter_share_url) + Uri.encode(text) + "&url=" + Uri.encode(url))
        startActivity(Intent(Intent.ACTION_VIEW, tweetUrl))

    }

    /**
     * The value named subject becomes the start of the body. The body is "Hi friend!", a blank
     * line, the message, a blank line, then "Link -> " and the URL. The actual subject line is
     * fixed.
     */
    private val shareOnEmailCallBack :(String)->Unit = {url->
        val subject = "Hi friend!\n\n"+PrefUtils.getReferShareFriendmsg(this) + "\n\n"
        val body = subject+"Link -> "+url
        val to = arrayOf("")
        val cc = arrayOf("")
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.data = Uri.parse("mailto:")
        emailIntent.type = "text/plain"
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to)
        emailIntent.putExtra(Intent.EXTRA_CC, cc)
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Invitation To Try OneCart")
        emailIntent.putExtra(Intent.EXTRA_TEXT, body)
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."))
            // After the chooser opens, this activity finishes, so returning from the mail app does
            // not land back on this screen.
            finish()
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(this, "There is no email client installed.", Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * A non-blank url in the body is shared straight away, whatever the status. The status checks
     * below only run when the url is null or blank.
     */
    private fun  getRefDeepLink(shareCallBack:(url:String)->Unit){
        if (!Functions.isConnected(ROOT_ACT)) {
            Functions.showToast(this, getString(R.string.internet_connection), MDToast.TYPE_INFO)
        }else{

            if (!isFinishing) this.showProgress()
            val apiInterface: AppApi = RetroFitService.service
            val call: Call<GetRefDeepLInkResponse> = apiInterface.getRefDeepLink(PrefUtils.getSESSION(ROOT_ACT))
            call.enqueue(object : Callback<GetRefDeepLInkResponse> {
                override fun onResponse(
                    call: Call<GetRefDeepLInkResponse>,
                    response: Response<GetRefDeepLInkResponse>
                ) {
                    closeProgress()
                    if (response.body() !==null)
                        if (response.body()?.url !==null && !response.body()?.url?.isBlank()!!){
                            shareCallBack(response.body()?.url!!)
                        }else{
                            if (response.body()?.status !=null) {
                                when {
                                    // Reaching this branch means the url check above already
                                    // failed, so a "200" here ends in the empty-link toast.
                                    response?.body()?.status.equals("200") -> {
                                        if (response.body()?.url !==null && !response.body()?.url?.isBlank()!!){
                                            shareCallBack(response.body()?.url!!)
                                        }else{
                                            Functions.showToast(
                                                this@InviteActivity,
                                                "Refer link is empty.",
                                                MDToast.TYPE_ERROR
                                            )
                                        }
                                    }
                                    // On session expiry the cleanup matches the account call,
                                    // except that sign-in gets an empty tag.
                                    response?.body()?.status.equals("201") -> {
                                        //Session Expire
                                        Functions.showToast(
                                            this@InviteActivity,
                                            resources.getString(R.string.session_time_out),
                                            MDToast.TYPE_ERROR
                                        )
                                        PrefUtils.setSessionValid(this@InviteActivity, false)
                                        SharedPrefManager.setCartData(this@InviteActivity, null)
                                        PrefUtils.setADDRESS(ROOT_ACT, "")
                                        SignInActivity.launchActivity(
                                            this@InviteActivity,
                                            "",
                                            false
                                        )
                                        finish()
                                    }
                                    // A "404" and any other status both show the server's message
                                    // as an error toast.
                                    response.body()?.status.equals("404") -> {
                                        Functions.showToast(
                                            this@InviteActivity,
                                            response.body()!!.message,
                                            MDToast.TYPE_ERROR
                                        )

                                    }
                                    else -> {
                                        Functions.showToast(
                                            this@InviteActivity,
                                            response.body()!!.message,
                                            MDToast.TYPE_ERROR
                                        )
                                    }
                                }
                            } else {
                                // A body with neither a usable url nor a status opens the generic
                                // alert while the activity is live.
                                if (!isFinishing) Functions.openAlertDialog(ROOT_ACT)
                            }
                        }

                    else {
                        // A null body, as Retrofit gives for non-2xx replies, gets the generic
                        // something-went-wrong toast.
                        Functions.showToast(
                            this@InviteActivity,
                            this@InviteActivity.getString(R.string.something_went_wrong),
                            MDToast.TYPE_ERROR
                        )
                    }
                }

                // A failed request closes the progress and logs the error; no share is attempted
                // and the user gets no toast.
                override fun onFailure(call: Call<GetRefDeepLInkResponse>, t: Throwable) {
                    closeProgress()
                    t.printStackTrace()
                    Log.e("getRefDeepLinkAPI", "" + t.message)
                }


            })

            closeProgress()

        }
    }
}
