/*
 * Shows one Stream Chat channel and lets the user send text or a single photo into it.
 * launchActivity packs the channel cid, id, name and a history flag into the intent; onCreate
 * reads them back, and initChatMessages then builds the ChatDomain, adapter, channel client,
 * member lookup and LiveData observers inside the block given to connectChatUser().then. Text goes
 * from sendMessage straight to chatDomain. Images come from the gallery or camera through
 * onActivityResult and are previewed in ImagePreviewFragment. They are then uploaded as base64
 * JPEG through RetroFitService, and the returned file URL is sent as an image attachment. The
 * state shared across these steps is channelClient, chatAdapter, user, chatDomain, imageBitmap and
 * imageCaption.
 */
package za.co.garnero.onecart.ui.chat

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.getstream.chat.android.client.api.models.QuerySort
import io.getstream.chat.android.client.channel.ChannelClient
import io.getstream.chat.android.client.events.UserStartWatchingEvent
import io.getstream.chat.android.client.events.UserStopWatchingEvent
import io.getstream.chat.android.client.models.Attachment
import io.getstream.chat.android.client.models.Filters
import io.getstream.chat.android.client.models.Member
import io.getstream.chat.android.client.models.Message
import io.getstream.chat.android.client.models.User
import io.getstream.chat.android.client.models.name
import io.getstream.chat.android.livedata.ChatDomain

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Date
import java.util.UUID

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.chat.ChatAdapter
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.fragments.ImagePreviewFragment
import za.co.garnero.onecart.helper.ChatHandler
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.UploadFileReq
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.SignInActivity
import za.co.alletro.dash.model.responseModels.chat.ImageResponse

class ChatActivity : BaseActivity() {

    /**
     * cid is the full channel id given to client.channel and watchChannel, while channelId is only
     * sent as the upload request's channel ID; both fall back to an empty string when the extra is
     * missing.
     */
    private var cid: String = ""
    private var channelId: String = ""
    private var channelName: String = ""
    /**
     * History mode disables the text input, send and attach buttons in initViews, is passed to the
     * adapter, and makes listenToChannelEvents always show the offline indicator.
     */
    private var isViewChatHistory: Boolean = false
    /**
     * Set by the preview fragment's onSend just before uploadImageToGetStream reads it as the
     * message text; otherwise it keeps its last value, starting as empty.
     */
    private var imageCaption: String = ""

    companion object {
        fun launchActivity(
            context: BaseActivity?,
            cid: String,
            id: String,
            channelName: String,
            isViewChatHistory: Boolean,
        ) {
            // Nothing is launched for a null context, and the extra keys written here must match
            // the ones onCreate reads.
            if (context != null) {
                Intent(context, ChatActivity::class.java).apply {
                    putExtra("CID", cid)
                    putExtra("ID", id)
                    putExtra("CHANNEL_NAME", channelName)
                    putExtra("VIEW_CHAT_HISTORY", isViewChatHistory)
                }.also {
                    Functions.fireIntent(context, it, true)
                }
            }
        }
    }

    /**
     * Stays null until the connectChatUser block creates it, and later callbacks dereference it
     * with !!, so they rely on that block having run first.
     */
    var chatAdapter: ChatAdapter? = null
    /**
     * Assigned only inside the initChatMessages block, which is why sendMessage checks
     * isInitialized before using it.
     */
    private lateinit var chatDomain: ChatDomain
    var channelClient: ChannelClient? = null
    private lateinit var user: User
    /**
     * Request code for the camera permission request, matched again in onRequestPermissionsResult.
     */
    var PERMISSION_CODE = 1001
    /**
     * Holds the last picked or captured image; sendMessage uploads it when the text box is blank,
     * and it is cleared only after the attachment message is sent successfully.
     */
    var imageBitmap: Bitmap? = null
    /**
     * GALLERY and CAMERA are startActivityForResult request codes that route results in
     * onActivityResult.
     */
    private val GALLERY = 1
    private val CAMERA = 2
    var customer_image_status: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        cid = intent.getStringExtra("CID") ?: ""
        channelId = intent.getStringExtra("ID") ?: ""
        channelName = intent.getStringExtra("CHANNEL_NAME") ?: ""
        isViewChatHistory = intent.getBooleanExtra("VIEW_CHAT_HISTORY", false)

        // This only warns; setup continues with the blank ids.
        if (cid.isBlank() || channelId.isBlank()) {
            MDToast.makeText(this, "Something went wrong!", MDToast.TYPE_WARNING).show()
        }

        // The member query inside initChatMessages can later overwrite the title that initViews
        // sets, replacing it with the other member's name followed by channelName.
        initChatMessages()
        initViews()
        initListeners()
    }

    private fun initViews() {
        findViewById<TextView>(R.id.txtChatTitle)?.text = channelName

        // The "Chat History" label can still be replaced later by the member query result or the
        // typing observer, because both write the same TextView.
        if (isViewChatHistory) {
            findViewById<TextView>(R.id.txtOnlineIndicator)?.text = "Chat History"
            findViewById<EditText>(R.id.messageInput)?.isEnabled = false
            findViewById<AppCompatImageView>(R.id.sendButton)?.isEnabled = false
            findViewById<AppCompatImageView>(R.id.attachButton)?.isEnabled = false
        }
    }

    private fun initListeners() {
        findViewById<ImageView>(R.id.imgExitChat)?.setOnClickListener {
            onBackPressed()
        }

        findViewById<AppCompatImageView>(R.id.attachButton)?.setOnClickListener {
            // Runtime permissions exist only from API 23 (M); on older versions they are granted
            // at install, so the dialog opens directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only CAMERA is checked here, but the request also asks for
                // WRITE_EXTERNAL_STORAGE; once camera is granted, the dialog opens without asking
                // again.
                if (ContextCompat.checkSelfPermission(
                        this,
                        android.Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_DENIED
                ) {
                    requestPermissions(
                        arrayOf(
                            android.Manifest.permission.CAMERA,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ), PERMISSION_CODE
                    )
                } else {
                    showPictureDialog()
                }
            } else {
                showPictureDialog()
            }
        }

        findViewById<AppCompatImageView>(R.id.sendButton)?.setOnClickListener {
            sendMessage()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        Functions.fireIntent(this, false)
    }

    private fun initChatMessages() {
        // The whole chat setup runs in the block passed to then on connectChatUser's result, and
        // the block ends by returning its argument it.
        connectChatUser().then(false) {
            val client = ChatHandler.getInstance(applicationContext).chatClient
            val chatUser = PrefUtils.getChatUser()
            user = User(id = chatUser.userID)
            // The builder enables offline storage and user presence. The built object is not kept,
            // so build() must run before ChatDomain.instance() is read further down.
            val builder = ChatDomain.Builder(client, this).apply {
                offlineEnabled()
                userPresenceEnabled()
            }
            builder.build()
            // The adapter is given the current user id so it can tell the user's own messages
            // apart from others.
            chatAdapter = ChatAdapter(this)
            chatAdapter!!.setCurrentUserID(chatUser.userID)
            chatAdapter!!.setIsViewChatHistory(isViewChatHistory)
            findViewById<RecyclerView>(R.id.rv_chats)?.layoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.rv_chats)?.adapter = chatAdapter
            chatDomain = ChatDomain.instance()
            // channelClient must be set before listenToChannelEvents, which uses !!, and before
            // markAsRead, which silently does nothing while it is null.
            channelClient = client!!.channel(cid)
            listenToChannelEvents()
            markAsRead()
            // The filter excludes the current user, so with limit 3 the first returned member is
            // taken as the other party. For example, a channel of the user, A and B shows A or B,
            // depending on the default sort.
            val filter = Filters.and(Filters.nin("id", listOf(chatUser.userID)))
            val sort = QuerySort<Member>()
            channelClient?.queryMembers(
                offset = 0,
                limit = 3,
                filter = filter,
                sort = sort
            )?.enqueue { handler ->
                if (handler.isSuccess && handler.data().isNotEmpty()) {
                    // The title becomes "<member name>  <channelName>" with two spaces, and the
                    // indicator follows that member's online flag even in history mode.
                    findViewById<TextView>(R.id.txtChatTitle)?.text = "${handler.data().first().user.name}  $channelName"
                    if (handler.data().first().user.online) {
                        findViewById<ImageView>(R.id.imgOnlineIndicator)?.setImageResource(R.drawable.custom_toast_success_background)
                        findViewById<TextView>(R.id.txtOnlineIndicator)?.text = getString(R.string.active_now)
                    } else {
                        findViewById<ImageView>(R.id.imgOnlineIndicator)?.setImageResource(R.drawable.custom_toast_error_background)
                        findViewById<TextView>(R.id.txtOnlineIndicator)?.text = getString(R.string.offline_now)
                    }
                }
            }

            findViewById<EditText>(R.id.messageInput)?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    charSequence: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {
                }

                override fun onTextChanged(
                    charSequence: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                    // Every text change sends a keystroke, and afterTextChanged sends stopTyping
                    // right after it. Each edit, including the clear after sending, therefore
                    // enqueues both calls.
                    channelClient?.keystroke()?.enqueue()
                }

                override fun afterTextChanged(editable: Editable) {
                    channelClient?.stopTyping()?.enqueue()
                }
            })
            // The second argument is the message limit, so at most 150 messages are loaded for
            // cid. Observers are tied to this activity's lifecycle.
            chatDomain.watchChannel(cid, 150).enqueue { result ->
                if (result.isSuccess) {
                    val controller = result.data()
                    // Each non-empty message list marks the channel read, replaces the adapter's
                    // list and scrolls to lastIndex. An empty list leaves the adapter unchanged.
                    controller.messages.observe(this, {
                        if (it.isNotEmpty()) {
                            markAsRead()
                            chatAdapter!!.setMessages(it)
                            findViewById<RecyclerView>(R.id.rv_chats).scrollToPosition(it.lastIndex)
                        }
                    })

                    // Several typists are joined with ", ", as in "A is typing..., B is
                    // typing...". An empty list leaves the label as it was.
                    controller.typing.observe(this, {
                        if (it.users.isNotEmpty()) {
                            findViewById<TextView>(R.id.txtOnlineIndicator)?.text =
                                it.users.joinToString(transform = { user -> "${user.name} is typing..." })
                        }
                    })
                    // Read states of other users are passed to the adapter one at a time, and the
                    // current user's own read state is skipped.
                    controller.reads.observe(this, { listOfReads ->
                        if (listOfReads.isNotEmpty()) {
                            for (read in listOfReads) {
                                if (read.user.id != chatUser.userID) {
                                    chatAdapter!!.updateReadReceipts(read)
                                }
                            }
                        }
                    })
                }
            }
            it
        }
    }

    private fun listenToChannelEvents() {

        // Both start and stop watching events set the indicator from the event user's online flag,
        // and history mode always forces the offline look.
        channelClient!!.subscribe {
            when (it) {
                is UserStartWatchingEvent -> {
                    if (it.user.online && !isViewChatHistory) {
                        findViewById<ImageView>(R.id.imgOnlineIndicator)?.setImageResource(R.drawable.custom_toast_success_background)
                        findViewById<TextView>(R.id.txtOnlineIndicator)?.text = getString(R.string.active_now)
                    } else {
                        findViewById<ImageView>(R.id.imgOnlineIndicator)?.setImageResource(R.drawable.custom_toast_error_background)
                        findViewById<TextView>(R.id.txtOnlineIndicator)?.text = getString(R.string.offline_now)
                    }
                }
                is UserStopWatchingEvent -> {
                    if (it.user.online && !isViewChatHistory) {
                        findViewById<ImageView>(R.id.imgOnlineIndicator)?.setImageResource(R.drawable.custom_toast_success_background)
                        findViewById<TextView>(R.id.txtOnlineIndicator)?.text = getString(R.string.active_now)
                    } else {
                        findViewById<ImageView>(R.id.imgOnlineIndicator)?.setImageResource(R.drawable.custom_toast_error_background)
                        findViewById<TextView>(R.id.txtOnlineIndicator)?.text = getString(R.string.offline_now)
                    }
                }
            }
        }
    }

    /**
     * Called at setup and on every non-empty message update. A failed markRead is ignored, and a
     * successful one refreshes the whole adapter.
     */
    fun markAsRead() {
        channelClient?.markRead()?.enqueue { result ->
            if (result.isSuccess) {
                chatAdapter!!.notifyDataSetChanged()
            }
        }
    }

    private fun sendMessage() {
        // Returns silently until the connectChatUser block has assigned user and chatDomain.
        if (!::user.isInitialized || !::chatDomain.isInitialized) return
        val message = findViewById<EditText>(R.id.messageInput)?.text.toString()
        // Text takes priority over an image. If "hi" is typed while imageBitmap is set, only the
        // text is sent and the bitmap stays for a later send.
        if (message.isNotBlank()) {
            val response = Message(
                cid = cid,
                text = message,
                user = user,
                createdAt = Date(),
            )
            // The input is cleared before the send completes, and on failure only a toast appears;
            // the typed text is not restored.
            findViewById<EditText>(R.id.messageInput)?.text?.clear()
            val view: View = findViewById<EditText>(R.id.messageInput).rootView
            Functions.hideKeyPad(this, view)
            chatDomain.sendMessage(response).enqueue { result ->
                if (result.isSuccess) {
                    chatAdapter!!.setIsMessageSentUpdate(true)
                    chatAdapter!!.notifyDataSetChanged()
                } else {
                    MDToast.makeText(
                        this, "Couldn't send message please try again.",
                        MDToast.TYPE_WARNING
                    ).show()
                }
            }
        } else if (imageBitmap != null) {
            uploadImageToGetStream()
        } else {
            MDToast.makeText(
                this, "Please type something!",
                MDToast.TYPE_WARNING
            ).show()
        }
    }

    private fun uploadImageToGetStream() {
        // saveImage returns base64 JPEG data, not a path, and it is sent as the request content
        // under a random UUID name ending in ".jpeg".
        val image_path = saveImage(imageBitmap!!)
        val uploadFileReq = UploadFileReq()
        uploadFileReq.channelID = channelId
        uploadFileReq.filename = UUID.randomUUID().toString() + ".jpeg"
        uploadFileReq.contentType = "image/jpeg"
        uploadFileReq.content = image_path
        val call = RetroFitService.serverlessService
            .uploadChatFile(PrefUtils.getSESSION(this), uploadFileReq)
        call.enqueue(object : Callback<BaseResponse<ImageResponse>> {
            override fun onResponse(
                call: Call<BaseResponse<ImageResponse>>,
                response: Response<BaseResponse<ImageResponse>>,
            ) {
                // The progress indicator is closed on every response outcome and on failure.
                closeProgress()
                if (response.body() != null) {
                    // The status code is compared as text, and 200, 404 and 201 each get their own
                    // branch. On 200 the preview is hidden and details.file becomes the
                    // attachment's image URL.
                    if (response.code().toString() == "200") {
                        findViewById<ImageView>(R.id.imgAttachmentPreview)?.visibility = View.GONE
                        val attachments: MutableList<Attachment> = mutableListOf(
                            Attachment(
                                imageUrl = response.body()!!.details!!.file,
                                type = "image",
                            )
                        )

                        // The caption becomes the message text, so an empty caption sends only the
                        // image.
                        val retVal = Message(
                            cid = cid,
                            text = imageCaption,
                            user = user,
                            createdAt = Date(),
                            attachments = attachments,
                        )

                        chatDomain.sendMessage(retVal).enqueue { result ->
                            if (result.isSuccess) {
                                chatAdapter!!.notifyDataSetChanged()
                                // The bitmap is cleared only on success, so after a failed send,
                                // tapping send with blank text uploads the same image again.
                                imageBitmap = null
                            } else {
                                MDToast.makeText(
                                    this@ChatActivity,
                                    "Couldn't send message please try again.",
                                    MDToast.TYPE_WARNING
                                ).show()
                            }
                        }
                    } else if (response.code().toString() == "404") {
                        // A 404 with a body shows the server's message, or a generic one, and
                        // closes the chat.
                        val message: String =
                            response.message() ?: getString(R.string.something_went_wrong)
                        Functions.showToast(
                            this@ChatActivity,
                            message,
                            MDToast.TYPE_ERROR
                        )
                        finish()
                    } else if (response.code().toString() == "201") {
                        // A 201 with a body ends the session. It marks the session invalid, clears
                        // the cart and address, opens sign-in tagged "ChatActivity", and finishes.
                        PrefUtils.setSessionValid(this@ChatActivity, false)
                        SharedPrefManager.setCartData(this@ChatActivity, null)
                        PrefUtils.setADDRESS(this@ChatActivity, "")
                        SignInActivity.launchActivity(this@ChatActivity, "ChatActivity")
                        finish()
                    } else {
                        val message: String =
                            response.message() ?: getString(R.string.something_went_wrong)
                        Functions.showToast(
                            this@ChatActivity,
                            message,
                            MDToast.TYPE_ERROR
                        )
                    }
                } else {
                    // A null body only shows a toast: a long info toast for 404, otherwise the
                    // generic error.
                    if (response.code().toString() == "404") {
                        Functions.showToast(
                            this@ChatActivity, "There are no malls nearby",
                            MDToast.TYPE_INFO, MDToast.LENGTH_LONG
                        )
                    } else {
                        Functions.showToast(
                            this@ChatActivity, getString(
                                R.string.something_went_wrong
                            ), MDToast.TYPE_ERROR
                        )
                    }
                }
            }

            // A network failure is only logged, and imageBitmap keeps the image.
            override fun onFailure(call: Call<BaseResponse<ImageResponse>>, t: Throwable) {
                closeProgress()
                t.printStackTrace()
                Log.e("UPLOAD_STREAM_FILE", "" + Unit)
            }
        })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        // Only the first grant result, which is CAMERA in the requested order, decides whether the
        // picture dialog opens.
        if (requestCode == PERMISSION_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("Meassage", "Message")
                showPictureDialog()
            } else {
                Log.e("Meassage", "Message")
                Functions.showToast(this, "Permission Denied...", MDToast.TYPE_INFO)
            }
        }
    }

    private fun showPictureDialog() {
        val pictureDialog = AlertDialog.Builder(this)
        pictureDialog.setTitle("Select Action")
        val pictureDialogItems = arrayOf(
            "Select photo from gallery",
            "Capture photo from camera",
        )
        // The which index follows the array order: 0 opens the gallery and 1 opens the camera.
        pictureDialog.setItems(pictureDialogItems) { _, which ->
            when (which) {
                0 -> choosePhotoFromGallery()
                1 -> takePhotoFromCamera()
            }
        }
        pictureDialog.show()
    }

    private fun takePhotoFromCamera() {
        // Without an output URI, ACTION_IMAGE_CAPTURE returns only a small thumbnail bitmap under
        // the "data" extra, which is what onActivityResult reads.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(intent, CAMERA)
    }

    private fun choosePhotoFromGallery() {
        val galleryIntent =
            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(galleryIntent, GALLERY)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not checked; only non-null data is acted on for the two known request
        // codes.
        if (requestCode == GALLERY) {
            if (data != null) {
                val contentURI = data.data
                try {
                    // The full gallery image is decoded here, and the preview is shown before
                    // imageBitmap is assigned. The upload happens only later, when the user acts
                    // on the preview.
                    val bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, contentURI)
                    showImageReviewBottomSheet(bitmap!!)
                    imageBitmap = bitmap
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        } else if (requestCode == CAMERA) {
            if (data != null) {
                try {
                    val bitmap = data.extras!!["data"] as Bitmap
                    imageBitmap = bitmap
                    showImageReviewBottomSheet(bitmap)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        } else {
            // Any request code other than GALLERY or CAMERA sets customer_image_status to "N".
            customer_image_status = "N"
        }
    }

    private fun showImageReviewBottomSheet(bitmap: Bitmap) {
        // onSend stores the caption and uploads imageBitmap. onDismiss does nothing, so the bitmap
        // stays, and a later blank-text send uploads it with the previous caption.
        val fragment = ImagePreviewFragment(bitmap, object : ImagePreviewFragment.DismissListener {
            override fun onSend(caption: String) {
                imageCaption = caption
                uploadImageToGetStream()
            }

            override fun onDismiss() {}
        })
        fragment.show(supportFragmentManager, fragment.tag)
    }

    private fun saveImage(myBitmap: Bitmap): String {
        val bytes = ByteArrayOutputStream()
        // Quality 30 on the 0–100 JPEG scale shrinks the upload. Base64.DEFAULT wraps the output
        // with line breaks every 76 characters.
        myBitmap.compress(Bitmap.CompressFormat.JPEG, 30, bytes)
        return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)
    }
}
