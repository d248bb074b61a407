package za.co.garnero.onecart.helper

import android.app.Activity
import android.app.DatePickerDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareButton
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.normal.TedPermission
import java.net.URI
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import za.co.alletro.dash.model.responseModels.sanity.SliderDataResponse
import za.co.garnero.onecart.BuildConfig
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.model.responseModels.SliderResponse

/**
 * The app's shared helpers: toasts, connectivity, screen changes with their animations, number
 * and date formatting, validation, fonts, device details and a few dialogs.
 */
object Functions {

    /** Font files under assets/, applied by TfTextView, TfEditText and TfButton. */
    private const val REGULAR_FONT = "fonts/app_regular.ttf"
    private const val BOLD_FONT = "fonts/app_bold.ttf"

    private var regularFont: Typeface? = null
    private var boldFont: Typeface? = null

    /**
     * Answers of the two-option dialog. A listener either takes the answer as one flag in onSelect
     * or overrides the two button callbacks, which onSelect calls by default.
     */
    interface DialogOptionsSelectedListener {
        fun onSelect(isYes: Boolean) {
            if (isYes) onPositiveButtonClick() else onNegativeButtonClick()
        }

        fun onPositiveButtonClick() {}

        fun onNegativeButtonClick() {}
    }

    /**
     * The date picker's answer; the month is zero-based as DatePicker gives it.
     */
    interface DateListener {
        fun onDateSet(year: Int, month: Int, dayOfMonth: Int)

        fun onDateCancel(action: String?)
    }

    /**
     * Shows an MDToast; type and duration default to an info toast shown briefly.
     */
    fun showToast(context: Context, message: String?, type: Int = MDToast.TYPE_INFO, duration: Int = MDToast.LENGTH_SHORT) {
        MDToast.makeText(context, message, type, duration).show()
    }

    /**
     * Two decimals without grouping, in the device's locale, so "12.50" (or "12,50" where the
     * comma is the decimal separator).
     */
    fun formatNumber(number: Number?): String {
        return DecimalFormat("0.00").format(number?.toDouble() ?: 0.0)
    }

    fun isConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        @Suppress("DEPRECATION")
        return connectivityManager?.activeNetworkInfo?.isConnected == true
    }

    /**
     * Tells the user that the server could not be reached; the dialog only closes.
     */
    fun openAlertDialog(context: Context) {
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.app_name))
            .setMessage(context.getString(R.string.network_error))
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Leaves the activity: it finishes and slides out to the right, or down when isBottomSheet is
     * true (for screens that came up from the bottom).
     */
    fun fireIntent(activity: Activity, isBottomSheet: Boolean) {
        activity.finish()
        if (isBottomSheet) {
            activity.overridePendingTransition(R.anim.slide_bottom_up, R.anim.slide_bottom_down)
        } else {
            activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        }
    }

    /**
     * Starts the intent, sliding the new screen in when animate is true and the context is an
     * activity. A context that is no activity starts it in a new task.
     */
    fun fireIntent(context: Context, intent: Intent, animate: Boolean) {
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        if (animate && context is Activity) {
            context.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        }
    }

    /**
     * Starts the activity class; isNew starts it in a new task.
     */
    fun fireIntent(context: Context, cls: Class<*>, animate: Boolean, isNew: Boolean) {
        val intent = Intent(context, cls)
        if (isNew) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        fireIntent(context, intent, animate)
    }

    fun fireIntentForResult(activity: Activity, cls: Class<*>, requestCode: Int, animate: Boolean) {
        activity.startActivityForResult(Intent(activity, cls), requestCode)
        if (animate) {
            activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        }
    }

    fun hideKeyPad(context: Context, view: View) {
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun hideStatusBar(activity: Activity) {
        @Suppress("DEPRECATION")
        activity.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    fun getDeviceOS(): String = "Android " + Build.VERSION.RELEASE

    /**
     * The maker and model, e.g. "Samsung SM-G991B"; the maker is left out when the model already
     * starts with it.
     */
    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER ?: ""
        val model = Build.MODEL ?: ""
        val name = if (model.startsWith(manufacturer, ignoreCase = true)) model else "$manufacturer $model"
        return name.trim().replaceFirstChar { it.uppercase() }
    }

    fun getAppVersion(): String = BuildConfig.VERSION_NAME

    fun getDeviceId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    /**
     * Opens the app's store page in the store app, or in the browser when there is none.
     */
    fun redirectToPlayStore(context: Context) {
        val packageName = context.packageName
        for (page in listOf("market://details?id=$packageName", "https://play.google.com/store/apps/details?id=$packageName")) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(page))
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                context.startActivity(intent)
                return
            } catch (e: ActivityNotFoundException) {
                Log.e("[PLAY_STORE]", "No app can open $page", e)
            }
        }
    }

    /** 5 gives "05"; 12 stays "12". */
    fun addZeroToSingleDigit(number: Int): String = if (number in 0..9) "0$number" else number.toString()

    fun emailValidation(email: String): Boolean {
        return email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * A mobile number in local form (0 and nine digits, e.g. 0821234567) or international form
     * with the given prefix (e.g. +27821234567); spaces and dashes are ignored.
     */
    fun isValidMobile(number: String, prefix: String): Boolean {
        val digits = number.replace(" ", "").replace("-", "")
        return digits.matches(Regex("(0|${Regex.escape(prefix)})[1-9][0-9]{8}"))
    }

    fun getRegularFont(context: Context): Typeface? {
        if (regularFont == null) {
            regularFont = loadFont(context, REGULAR_FONT)
        }
        return regularFont
    }

    fun getBoldFont(context: Context): Typeface? {
        if (boldFont == null) {
            boldFont = loadFont(context, BOLD_FONT)
        }
        return boldFont
    }

    private fun loadFont(context: Context, path: String): Typeface? {
        return try {
            Typeface.createFromAsset(context.assets, path)
        } catch (e: Exception) {
            Log.e("[FONTS]", "Could not load $path", e)
            null
        }
    }

    /**
     * Asks a question with two answers; the answer goes to the listener, and a dismissal without
     * an answer goes nowhere.
     */
    fun showAlertDialogWithTwoOption(
        context: Context,
        positiveText: String,
        negativeText: String,
        message: String,
        listener: DialogOptionsSelectedListener
    ) {
        AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(positiveText) { dialog, _ ->
                dialog.dismiss()
                listener.onSelect(true)
            }
            .setNegativeButton(negativeText) { dialog, _ ->
                dialog.dismiss()
                listener.onSelect(false)
            }
            .show()
    }

    /**
     * The banners of the content store with each image reference turned into the image's URL on
     * the content server.
     */
    fun decodeSliderImages(sliderData: List<SliderDataResponse>?): ArrayList<SliderResponse> {
        val sliders = ArrayList<SliderResponse>()
        sliderData?.forEach { data ->
            val slider = SliderResponse()
            slider._id = data._id
            slider.OS = data.OS
            slider.name = data.name
            slider.link = data.link
            slider.startDate = data.startDate
            slider.endDate = data.endDate
            slider.bannerType = data.bannerType.codeName
            slider.mobileType = data.mobileType?.filterNotNull()
            slider.imageURL = sanityImageUrl(data.imageURL.asset._ref)
            sliders.add(slider)
        }
        return sliders
    }

    /**
     * An asset reference "image-<id>-<width>x<height>-<format>" becomes
     * "<scheme>://<host>/images/<id>-<width>x<height>.<format>" on the server of the content
     * queries; a reference of any other shape gives "".
     */
    private fun sanityImageUrl(ref: String): String {
        val match = Regex("^image-(.+)-(\\d+x\\d+)-(\\w+)$").find(ref) ?: return ""
        val (id, size, format) = match.destructured
        val contentUrl = URI(System.getProperty("onecart.sanityUrl", "http://localhost:8080/sanity/v1/data/query/"))
        val port = if (contentUrl.port != -1) ":${contentUrl.port}" else ""
        return "${contentUrl.scheme}://${contentUrl.host}$port/images/$id-$size.$format"
    }

    /**
     * Opens a date picker. Dates are "yyyy-MM-dd" texts, and an empty one is not set: the picker
     * starts on selectedDate (else minDate, else today); with isPastDisabled no day before minDate
     * (or today) can be picked, and without isFutureAllowed no day after today; maxDate caps it.
     */
    fun openDatePickerDialog(
        context: Context,
        listener: DateListener,
        isPastDisabled: Boolean,
        isFutureAllowed: Boolean,
        selectedDate: String,
        minDate: String,
        maxDate: String
    ) {
        val start = parseDate(selectedDate) ?: parseDate(minDate) ?: Calendar.getInstance()
        val dialog = DatePickerDialog(
            context,
            { _, year, month, dayOfMonth -> listener.onDateSet(year, month, dayOfMonth) },
            start.get(Calendar.YEAR),
            start.get(Calendar.MONTH),
            start.get(Calendar.DAY_OF_MONTH)
        )
        if (isPastDisabled) {
            dialog.datePicker.minDate = (parseDate(minDate) ?: Calendar.getInstance()).timeInMillis
        }
        val max = parseDate(maxDate) ?: if (isFutureAllowed) null else Calendar.getInstance()
        if (max != null) {
            dialog.datePicker.maxDate = max.timeInMillis
        }
        dialog.setOnCancelListener { listener.onDateCancel("cancel") }
        dialog.show()
    }

    private fun parseDate(date: String): Calendar? {
        if (date.isEmpty()) return null
        return try {
            val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(date) ?: return null
            Calendar.getInstance().apply { time = parsed }
        } catch (e: ParseException) {
            null
        }
    }

    fun getCurrentDate(pattern: String, calendar: Calendar): String {
        return SimpleDateFormat(pattern, Locale.getDefault()).format(calendar.time)
    }

    /** The card brands offered in the card checkout. */
    fun getPaymentBrands(): Set<String> = linkedSetOf("VISA", "MASTER")

    /**
     * Shares the link with the message as its quote through the Facebook share button.
     */
    fun shareFacebook(context: Context, message: String, url: String, shareButton: ShareButton) {
        val content = ShareLinkContent.Builder()
            .setContentUrl(Uri.parse(url))
            .setQuote(message)
            .build()
        shareButton.shareContent = content
        shareButton.performClick()
    }

    /**
     * Asks for the permissions through TedPermission; a denial shows the message and offers the
     * app's settings.
     */
    fun setPermission(context: Context, message: String, permissions: Array<String>, listener: PermissionListener) {
        TedPermission.create()
            .setPermissionListener(listener)
            .setDeniedMessage(message)
            .setPermissions(*permissions)
            .check()
    }
}
