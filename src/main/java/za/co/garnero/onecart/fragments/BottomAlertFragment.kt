/*
 * Bottom-sheet dialog that shows a title and a description; its button dismisses the sheet and
 * then notifies a DismissListener. onCreateView inflates the layout, onViewCreated fills it in,
 * and the dialog is built with the theme that getTheme returns.
 */
package za.co.garnero.onecart.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import za.co.garnero.onecart.R

class BottomAlertFragment(
    private val alertTitle: String,
    private val alertDescription: String,
    private val dismissListener: DismissListener,
    private val buttonText: String = ""
) : BottomSheetDialogFragment() {

    /**
     * No-argument constructor with empty texts and a listener that does nothing, as the framework
     * needs when it recreates the fragment.
     */
    constructor() : this("", "", object : DismissListener {
        override fun onDismiss() {}
    })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bottom_alert, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.txtAlertMessage)?.text = alertTitle
        requireView().findViewById<TextView>(R.id.txtAlertDescription)?.text = alertDescription

        requireView().findViewById<TextView>(R.id.txtGotIt)?.setOnClickListener {
            dismiss()
            // The listener runs after dismiss, once for each tap.
            dismissListener.onDismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Passing theme applies BottomSheetDialogTheme from getTheme.
        val dialog = BottomSheetDialog(requireContext(), theme)
        return dialog
    }

    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }

    interface DismissListener {
        fun onDismiss()
    }
}
