/*
 * Shows a bitmap in a bottom-sheet dialog with a caption field and reports the outcome through a
 * DismissListener. The send button passes the caption text to onSend and then closes the sheet.
 * The cancel button closes the sheet and then calls onDismiss. The dialog is built with the style
 * that getTheme returns.
 */
package za.co.garnero.onecart.fragments

import android.app.Dialog
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import za.co.garnero.onecart.R

class ImagePreviewFragment(private val imageBitmap: Bitmap, private val dismissListener: DismissListener): BottomSheetDialogFragment() {

    /**
     * No-argument form, which the framework needs to recreate the fragment; it shows a 1x1
     * ARGB_8888 bitmap, and its listener callbacks do nothing.
     */
    constructor() : this(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), object : DismissListener {
        override fun onSend(caption: String) {}
        override fun onDismiss() {}
    })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_image_preview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.imgPreview)?.setImageBitmap(imageBitmap)
        // The caption is read when the button is tapped, so onSend receives whatever messageInput
        // holds at that moment.
        requireView().findViewById<AppCompatImageView>(R.id.sendButton)?.setOnClickListener {
            val text = requireView().findViewById<EditText>(R.id.messageInput)
            dismissListener.onSend(text?.text.toString())
            dismiss()
        }
        requireView().findViewById<AppCompatImageView>(R.id.imgCancelPreview)?.setOnClickListener {
            dismiss()
            dismissListener.onDismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun getTheme() = R.style.BottomSheetDialogTheme

    interface DismissListener {
        fun onSend(caption: String)
        fun onDismiss()
    }
}
