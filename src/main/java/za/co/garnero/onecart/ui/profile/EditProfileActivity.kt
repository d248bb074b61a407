/*
 * Lets a signed-in customer view and edit their first name, last name, phone number and profile
 * picture. On creation it fetches the profile, fills the form from the customer data stored
 * through PrefUtils, and wires the picture picker, back, change-password and save controls. A
 * picked gallery or camera image is cropped to a circle for display and kept as Base64 JPEG text
 * in path, which is later sent as the request's imageURL. The get and update callbacks share the
 * same 401 handling: they invalidate the session, clear the cart and address, and reopen sign-in.
 * Back navigation compares the form with the stored data and asks for confirmation when anything
 * differs.
 */
package za.co.garnero.onecart.ui.profile

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.facebook.drawee.view.SimpleDraweeView

import java.io.ByteArrayOutputStream
import java.io.IOException

import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.MyEditTextWithCloseBtn
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.reqPojo.UpdateProfileRequest
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.UserEditResponse
import za.co.garnero.onecart.model.responseModels.UserResponse
import za.co.garnero.onecart.model.serviceController.CustomerService
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.ChangePasswordActivity
import za.co.garnero.onecart.ui.SignInActivity

class EditProfileActivity : BaseActivity() {

    /**
     * Becomes true once a gallery or camera image has been shown, so onBackPressed always opens
     * the confirm dialog after a new photo, even if the text fields are unchanged.
     */
    var flag: Boolean = false
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    var PERMISSION_CODE: Int = 1001;
    /**
     * Request codes that tell onActivityResult whether a result came from the gallery picker or
     * the camera.
     */
    private val GALLERY = 1
    private val CAMERA = 2
    /**
     * Set to "Y" when a gallery or camera result arrives with data, and to "N" for any other
     * request code.
     */
    var customer_image_status:String = ""
    /**
     * Holds Base64 JPEG text rather than a file path; it stays empty until a photo is picked, so
     * an update without a new photo sends an empty imageURL.
     */
    var path = ""
    var customerData : UserResponse = UserResponse()

    companion object {
        fun launchActivity(activity: BaseActivity?) {
            // A null activity is silently ignored and nothing is launched.
            if (activity != null) Functions.fireIntent(
                activity,
                EditProfileActivity::class.java,
                true,
                false
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initViews and actionListner, because both look up views by
        // id.
        setContentView(R.layout.activity_edit_profile)
        initViews()
        actionListner()

        setShowBackMessage(false)
        findViewById<TfTextView>(R.id.txtToolbar).text = getString(R.string.edit_profile)
    }

    private fun initViews() {
        // When offline, this returns before the picker listener is attached, so the image picker
        // has no click handler for the life of the screen.
        if (!Functions.isConnected(this)) {
            Functions.showToast(this, getString(R.string.internet_connection), MDToast.TYPE_INFO)
            return
        }
        getProfileData()

        findViewById<RelativeLayout>(R.id.rlImagePicker).setOnClickListener {
            // Below API 23 permissions are granted at install time, so the dialog opens directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //permission not granted
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_DENIED
                ) {
                    //request permissions
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ), PERMISSION_CODE
                    )
                } else {
                    //permission available
                    showPictureDialog()
                }
            } else
                showPictureDialog()

        }

    }


    private fun showPictureDialog() {
        val pictureDialog = android.app.AlertDialog.Builder(this)
        pictureDialog.setTitle("Select Action")
        val pictureDialogItems = arrayOf("Select photo from gallery", "Capture photo from camera")
        // The index of the tapped item picks the action: 0 is the gallery and 1 is the camera,
        // matching the order of the array above.
        pictureDialog.setItems(pictureDialogItems) { _, which ->
            when (which) {
                0 -> choosePhotoFromGallary()
                1 -> takePhotoFromCamera()
            }
        }
        pictureDialog.show()
    }

    private fun takePhotoFromCamera() {
        // No output URI is supplied, so the camera app returns only a thumbnail through the result
        // intent.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(intent, CAMERA)
    }

    private fun choosePhotoFromGallary() {
        val galleryIntent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        startActivityForResult(galleryIntent, GALLERY)
    }

    private fun getProfileData() {
        if (!isFinishing)
            showProgress()
        // The form is filled from the customer data stored via PrefUtils, not from the response
        // body; the response is read only for its message when the call fails.
        CustomerService.getProfile(this,  PrefUtils.getSESSION(this),  object : CustomerService.OnGetProfile {
            override fun onSuccess(response: BaseResponseServerless<UserResponse>, status: Int) {
                closeProgress()

                if (status in 200 until 300) {

                    findViewById<SimpleDraweeView>(R.id.imgIcon).setImageURI(PrefUtils.getCustomerData(this@EditProfileActivity)?.imageURL)
                    findViewById<MyEditTextWithCloseBtn>(R.id.edtProfileFirstName).setText(PrefUtils.getCustomerData(this@EditProfileActivity)?.fname ?: "")
                    findViewById<MyEditTextWithCloseBtn>(R.id.edtProfileLastName).setText(PrefUtils.getCustomerData(this@EditProfileActivity)?.sname ?: "")
                    findViewById<TfTextView>(R.id.txtProfileEmail).setText(PrefUtils.getCustomerData(this@EditProfileActivity)?.email ?: "")
                    findViewById<MyEditTextWithCloseBtn>(R.id.edtMobileNumber).setText(PrefUtils.getCustomerData(this@EditProfileActivity)?.phone ?: "")
                } else if (status == 401) {
                    // A 401 means the session is no longer valid. The session flag, cart and saved
                    // address are cleared before sign-in opens with the "edit_profile" source, and
                    // this screen then finishes.
                    PrefUtils.setSessionValid(this@EditProfileActivity, false)
                    SharedPrefManager.setCartData(this@EditProfileActivity, null)
                    PrefUtils.setADDRESS(this@EditProfileActivity, "")
                    SignInActivity.launchActivity(this@EditProfileActivity, "edit_profile", false)
                    finish()
                    Functions.showToast(this@EditProfileActivity, response.message ?: getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                } else if (!this@EditProfileActivity.isFinishing) {
                    Functions.showToast(this@EditProfileActivity, response.message ?: "Something went wrong, couldn't update account information", MDToast.TYPE_ERROR)
                }

            }

            override fun onError(t: Throwable) {
                // The progress indicator is closed only while the activity is alive; the error is
                // logged and not shown to the user.
                if (!this@EditProfileActivity.isFinishing)
                    closeProgress()
                Log.e("[EDIT_PROF_GET_PROF]", t.message ?: "")
                t.printStackTrace()
            }
        })

    }

    private fun compressImage(path: String) {
    }

    private fun actionListner() {
        findViewById<AppCompatImageView>(R.id.imgBack).setOnClickListener {
            onBackPressed()
        }

        findViewById<TfTextView>(R.id.txtChangePassword).setOnClickListener {
            ChangePasswordActivity.launchActivity(this)
        }

        // The keypad is hidden before validation, so that any validation toast is not covered by
        // it.
        findViewById<LinearLayout>(R.id.llSavechanges).setOnClickListener {
            Functions.hideKeyPad(this, it)
            updateProfileApi()
        }
    }

    private fun updateProfileApi() {
        if (!Functions.isConnected(this)) {
            Functions.showToast(this, getString(R.string.internet_connection), MDToast.TYPE_INFO)
            return
        } else if (findViewById<MyEditTextWithCloseBtn>(R.id.edtProfileFirstName).text.toString().trim().isEmpty()) {
            Functions.showToast(this, getString(R.string.please_enter_FirstName), MDToast.TYPE_INFO)
            return
        } else if (findViewById<MyEditTextWithCloseBtn>(R.id.edtProfileLastName).text.toString().trim().isEmpty()) {
            Functions.showToast(this, getString(R.string.please_enter_LastName), MDToast.TYPE_INFO)
            return
        } else if (!findViewById<MyEditTextWithCloseBtn>(R.id.edtMobileNumber).text.toString().trim().matches("(0|\\+([1-9]{1,3}))[0-9]{7,}".toRegex())) {
            Functions.showToast(this, getString(R.string.please_enter_phone_number), MDToast.TYPE_INFO)
            return
        } else {
            if (!isFinishing) showProgress()

            var requestModelUpdateProfile = UpdateProfileRequest()
            requestModelUpdateProfile.fname = findViewById<MyEditTextWithCloseBtn>(R.id.edtProfileFirstName).text.toString().trim()
            requestModelUpdateProfile.sname = findViewById<MyEditTextWithCloseBtn>(R.id.edtProfileLastName).text.toString().trim()
            requestModelUpdateProfile.phone = findViewById<MyEditTextWithCloseBtn>(R.id.edtMobileNumber).text.toString().trim()
            // Sends the Base64 text from saveImage, or an empty string if no photo was picked in
            // this session.
            requestModelUpdateProfile.imageURL = path

            CustomerService.updateProfile(
                this,
                PrefUtils.getSESSION(this),
                requestModelUpdateProfile,
                responseCallbackEditProfile
            )
        }
    }

    /**
     * Built when the activity is constructed and shared by every updateProfileApi call. On success
     * it shows a toast and calls Functions.fireIntent; a 401 is handled the same way as in
     * getProfileData.
     */
    val responseCallbackEditProfile = object : CustomerService.OnUpdateProfile {
        override fun onSuccess(response: BaseResponseServerless<UserEditResponse>, status: Int) {
            closeProgress()

            if (status in 200 until 300) {
                Functions.showToast(
                    this@EditProfileActivity,
                    response.message ?: "Successfully updated account info",
                    MDToast.TYPE_SUCCESS
                )
                Functions.fireIntent(this@EditProfileActivity, false)
            } else if (status == 401) {
                PrefUtils.setSessionValid(this@EditProfileActivity, false)
                SharedPrefManager.setCartData(this@EditProfileActivity, null)
                PrefUtils.setADDRESS(this@EditProfileActivity, "")
                SignInActivity.launchActivity(this@EditProfileActivity, "edit_profile", false)
                finish()
                Functions.showToast(this@EditProfileActivity, response.message ?: getString(R.string.session_time_out), MDToast.TYPE_ERROR)
            } else if (!this@EditProfileActivity.isFinishing) {
                Functions.showToast(this@EditProfileActivity, response.message ?: "Something went wrong, couldn't update account information", MDToast.TYPE_ERROR)
            }
        }

        override fun onError(t: Throwable) {
            if (!this@EditProfileActivity.isFinishing) closeProgress()
            Log.e("[EDIT_PROF_UPDATE_PROF]", t.message ?: "")
            t.printStackTrace()
        }
    }


    override fun onBackPressed() {
        // Elvis binds tighter than ==, so each stored value falls back to "" before it is
        // compared. The screen closes directly only when no new photo was picked and the first
        // name, last name and phone all equal their stored values; any difference opens the
        // confirm dialog.
        if ((flag.not() && PrefUtils.getCustomerData(this)?.fname ?: "" == findViewById<MyEditTextWithCloseBtn>(R.id.edtProfileFirstName).text.toString().trim() && PrefUtils.getCustomerData(this)?.sname ?: "" == findViewById<MyEditTextWithCloseBtn>(R.id.edtProfileLastName).text.toString().trim())
            && PrefUtils.getCustomerData(this)?.phone ?: "" == findViewById<MyEditTextWithCloseBtn>(R.id.edtMobileNumber).text.toString().trim()
        ) {
            super.onBackPressed()
            Functions.fireIntent(this, false)
        } else {
            editDialog()
        }
    }

    private fun editDialog() {
        val editProfiledialogBuilder = LayoutInflater.from(this).inflate(R.layout.dialog_edit_profile, null)
        val Abuilder = AlertDialog.Builder(this).setView(editProfiledialogBuilder).show()
        editProfiledialogBuilder.findViewById<TfTextView>(R.id.btnYesEditProfile).setOnClickListener {
            // "Yes" runs the same validation as the save button, so invalid input shows a toast
            // and the screen stays open while the dialog is dismissed.
            updateProfileApi()
            Abuilder.dismiss()
        }
        editProfiledialogBuilder.findViewById<TfTextView>(R.id.btnNoEditProfile).setOnClickListener {
            // "No" discards the edits and leaves without sending anything.
            Abuilder.dismiss()
            Functions.fireIntent(this, false)
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSION_CODE) {
            // Only the first result is checked, which corresponds to the CAMERA permission in the
            // request array.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("Meassage", "Message")
                showPictureDialog()
            } else {
                Log.e("Meassage", "Message")
                Functions.showToast(
                    this,
                    "Permission Denied...",
                    MDToast.TYPE_INFO
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not checked; only a non-null data intent decides whether an image is
        // processed.
        if (requestCode == GALLERY) {
            if (data != null) {
                val contentURI = data!!.getData()
                try {
                    customer_image_status = "Y"
                    val bitmap =
                        MediaStore.Images.Media.getBitmap(this.getContentResolver(), contentURI)
                    // encode before the circular copy recycles the source bitmap
                    path = saveImage(bitmap)
                    Log.e("Path", "Path" + path)
                    // getCircularBitmap recycles bitmap, so bitmap must not be used after this
                    // call.
                    var circularBitmap = getCircularBitmap(bitmap)

                    flag = true
                    findViewById<SimpleDraweeView>(R.id.imgIcon).setImageBitmap(circularBitmap)
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }

        } else if (requestCode == CAMERA) {
            if (data != null) {
                try {
                    customer_image_status = "Y"
                    // Without an output URI, the camera app returns only a small thumbnail in the
                    // "data" extra. If no thumbnail comes back, the result is ignored.
                    val thumbnail = data.extras?.get("data") as? Bitmap ?: return
                    // Here the circular copy is encoded, because the thumbnail itself has been
                    // recycled by this point.
                    var circularBitmap1 = getCircularBitmap(thumbnail) as Bitmap
                    flag = true
                    findViewById<SimpleDraweeView>(R.id.imgIcon).setImageBitmap(circularBitmap1)
                    path = saveImage(circularBitmap1)
                    Log.e("Path", "Path" + path)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        } else {
            customer_image_status = "N"
        }
    }

    private fun getCircularBitmap(bitmap: Bitmap): Bitmap? {
        // The output is a square with the shorter edge of the source. For example, a 400x300
        // source gives a 300x300 output.
        val minEdge = Math.min(bitmap.getWidth(), bitmap.getHeight())

        val output = Bitmap.createBitmap(minEdge, minEdge, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        val paint = Paint()
        paint.isAntiAlias = true

        val rect = Rect(0, 0, minEdge, minEdge)
        // The opaque oval becomes a mask. SRC_IN then keeps the source pixels only where the oval
        // was drawn, and leaves the corners transparent.
        canvas.drawOval(RectF(rect), paint)

        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // The same rect is used as the source region, so the top-left square of the source is used
        // rather than its centre. A 400x300 source keeps columns 0 to 299.
        canvas.drawBitmap(bitmap, rect, rect, paint)

        // The caller's bitmap is recycled here, so the caller must finish any other use of it
        // before calling.
        bitmap.recycle()

        return output
    }

    fun saveImage(myBitmap: Bitmap): String {
        var bytes = ByteArrayOutputStream()
        // JPEG quality 30 keeps the Base64 payload small at the cost of image detail.
        myBitmap.compress(Bitmap.CompressFormat.JPEG, 30, bytes)

        // Base64.DEFAULT wraps the output with line breaks, and that text is what ends up in path.
        return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)
    }
}
