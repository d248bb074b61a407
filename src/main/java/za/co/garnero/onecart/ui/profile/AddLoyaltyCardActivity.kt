/*
 * Lets the user enter or scan a loyalty card number for a card type chosen on another screen, then
 * sends the card to the server. launchActivity packs the card name, number, type ID and caller tag
 * into extras. onCreate rebuilds a LoyaltyCard from those extras, initViews shows it, and the save
 * click writes the typed number into it before saveLoyaltyCard posts it. The barcode button asks
 * for camera permission first; once permission is granted it opens the scanner, whose result comes
 * back into the number field through onActivityResult. Where back navigation goes depends on the
 * caller tag.
 */
package za.co.garnero.onecart.ui.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.gun0912.tedpermission.PermissionListener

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
import za.co.garnero.onecart.model.responseModels.LoyaltyCard
import za.co.garnero.onecart.ui.BarcodeScanningActivity
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.SignInActivity

class AddLoyaltyCardActivity : BaseActivity() {

    /**
     * Caller tag from the IS_FROM extra; "CheckOut" sends back navigation to checkout, and any
     * other value returns to the card list.
     */
    private var isFrom: String = ""
    /**
     * Built in onCreate and sent by saveLoyaltyCard; the later !! uses rely on onCreate having set
     * it before any click can happen.
     */
    private var cardDetails: LoyaltyCard? = null
    /**
     * Set only by the permission callbacks; while it is false, the barcode button requests
     * permission instead of opening the scanner.
     */
    private var isPermissionAllow = false
    /**
     * Matched in onActivityResult so that only the scanner's result is read.
     */
    private val SCAN_REQUEST = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_loyalty_card)
        // Missing extras become empty strings, so a card opened without a number shows the "ADD"
        // label.
        isFrom = intent.getStringExtra("IS_FROM") ?: ""
        cardDetails = LoyaltyCard().apply {
            name = intent.getStringExtra("CARD_NAME") ?: ""
            cardNumber = intent.getStringExtra("CARD_NUMBER") ?: ""
            loyaltyCardTypeID = intent.getStringExtra("LOYALTY_CARD_TYPE_ID") ?: ""
        }
        // The card must exist before the views are filled, and the layout must be set before
        // listeners are attached.
        initViews()
        initListeners()
    }

    override fun onBackPressed() {
        // The close icon and a successful save also call this method, so both follow the same
        // routing.
        if (isFrom != "CheckOut")
            MyLoyaltyCardActivity.launchActivity(this)
        else Functions.fireIntent(this, false)
    }

    private fun initViews() {
        // Each lookup is null-checked, so a layout without that view is skipped instead of
        // crashing.
        if (findViewById<TextView>(R.id.txtSelectedLoyaltyCardName) != null)
            findViewById<TextView>(R.id.txtSelectedLoyaltyCardName).text = cardDetails?.name
        if (findViewById<EditText>(R.id.edtLoyaltyCardNumber) != null)
            findViewById<EditText>(R.id.edtLoyaltyCardNumber).setText(cardDetails?.cardNumber)
        // A non-blank incoming number means an existing card is being edited, so the button reads
        // "SAVE"; an empty or blank number gives "ADD".
        if (cardDetails!!.cardNumber != null && cardDetails!!.cardNumber!!.isNotBlank())
            findViewById<TextView>(R.id.txtSaveLoyalty)?.text = "SAVE"
        else findViewById<TextView>(R.id.txtSaveLoyalty)?.text = "ADD"
    }

    private fun initListeners() {
        findViewById<ImageView>(R.id.imgExitAddLoyaltyCard)?.setOnClickListener { onBackPressed() }

        findViewById<AppCompatImageView>(R.id.imgBarCode)?.setOnClickListener {
            // Focus moves to the number field, which is where a scanned value will be written.
            findViewById<EditText>(R.id.edtLoyaltyCardNumber).requestFocus()
            cardDetails?.let {
                // Until permission is granted, this click only asks for it; the scanner opens on a
                // later click once the flag is set.
                if (!isPermissionAllow) initPermission(it.ID)
                else Functions.fireIntentForResult(this, BarcodeScanningActivity::class.java, SCAN_REQUEST, true)
            }
        }

        findViewById<TextView>(R.id.txtSaveLoyalty).setOnClickListener {
            Functions.hideKeyPad(this, it)
            // Non-blank input is stored trimmed, so "  1234 " becomes "1234"; blank input is
            // stored as a single space.
            cardDetails!!.cardNumber = if (findViewById<EditText>(R.id.edtLoyaltyCardNumber)?.text.toString().isNotBlank())
                findViewById<EditText>(R.id.edtLoyaltyCardNumber)?.text.toString().trim() else " "
            saveLoyaltyCard()
        }
    }

    /**
     * API call for update loyalty card data
     */
    private fun saveLoyaltyCard() {
        showProgress()
        // Sends the session token from preferences along with the whole card; the progress
        // indicator shown above is closed on every callback path.
        RetroFitService.serverlessService.updateLoyaltyCard(PrefUtils.getSESSION(this), cardDetails!!)
                .enqueue(object : Callback<BaseResponse<List<LoyaltyCard>>> {
                    override fun onResponse(call: Call<BaseResponse<List<LoyaltyCard>>>, response: Response<BaseResponse<List<LoyaltyCard>>>) {
                        // The status branches run only when a body was parsed; a null body shows
                        // the HTTP message or a generic error.
                        response.body()?.let {

                            closeProgress()

                            // Codes are compared as strings: 200 confirms the save and leaves
                            // through onBackPressed, and 201 is handled as an expired session.
                            if (response.code().toString() == "200") {
                                MDToast.makeText(this@AddLoyaltyCardActivity, response.message(), MDToast.TYPE_SUCCESS).show()
                                onBackPressed()
                            } else if (response.code().toString() == "201") {
                                Functions.showToast(this@AddLoyaltyCardActivity, getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                                // The session flag, cart and stored address are cleared before
                                // sign-in opens, and finish then removes this screen from the back
                                // stack.
                                PrefUtils.setSessionValid(this@AddLoyaltyCardActivity, false)
                                SharedPrefManager.setCartData(this@AddLoyaltyCardActivity, null)
                                PrefUtils.setADDRESS(this@AddLoyaltyCardActivity, "")
                                SignInActivity.launchActivity(this@AddLoyaltyCardActivity, "HomePage")
                                finish()
                            } else Functions.showToast(this@AddLoyaltyCardActivity, response.message()
                                    ?: getString(R.string.something_went_wrong), MDToast.TYPE_ERROR)
                        } ?: run {
                            closeProgress()
                            Functions.showToast(this@AddLoyaltyCardActivity, response.message()
                                    ?: getString(R.string.something_went_wrong), MDToast.TYPE_ERROR)
                        }
                    }

                    override fun onFailure(call: Call<BaseResponse<List<LoyaltyCard>>>, t: Throwable) {
                        closeProgress()
                        // Network or conversion failures are only logged, so the user sees no
                        // message.
                        Log.e("UPDATE_LOYALTY_CARD", t.message.toString())
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results from the scanner's launch are read.
        if (SCAN_REQUEST == requestCode)
            if (Activity.RESULT_OK == resultCode)
                // The scanned value fills the card number field, which saving reads.
                data?.let { findViewById<EditText>(R.id.edtLoyaltyCardNumber).setText(it.getStringExtra("scannerValue") ?: "") }
    }

    private fun initPermission(cardId: Int) {
        // The listener sets isPermissionAllow, which the barcode click reads on its next tap.
        Functions.setPermission(this, resources.getString(R.string.scanner_permission_msg), arrayOf(Manifest.permission.CAMERA), object : PermissionListener {
            override fun onPermissionDenied(deniedPermissions: MutableList<String>?) {
                isPermissionAllow = false
                Functions.showToast(this@AddLoyaltyCardActivity, "To make use of scanner functionality, you must allow camera permission for ShopMate from App setting", MDToast.TYPE_INFO)
            }

            override fun onPermissionGranted() {
                isPermissionAllow = true
            }
        })
    }

    companion object {

        /**
         * @param loyaltyCardTypeID - LoyaltyCardTypeID
         * @param isFrom - calling screen; "CheckOut" returns to checkout on back
         */
        fun launchActivity(activity: BaseActivity?, cardName: String, cardNumber: String?, loyaltyCardTypeID: String, isFrom:String) {
            // Nothing happens when activity is null; the extras use the same keys onCreate reads,
            // and a null cardNumber arrives there as an empty string.
            activity?.let {
                val intent = Intent(activity, AddLoyaltyCardActivity::class.java)
                intent.putExtra("CARD_NAME", cardName)
                intent.putExtra("CARD_NUMBER", cardNumber)
                intent.putExtra("LOYALTY_CARD_TYPE_ID", loyaltyCardTypeID)
                intent.putExtra("IS_FROM", isFrom)
                Functions.fireIntent(activity,intent,true)
            }
        }
    }
}
