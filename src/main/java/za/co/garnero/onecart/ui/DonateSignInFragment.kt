package za.co.garnero.onecart.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import za.co.garnero.onecart.R

/**
 * Bottom sheet that introduces donating with an order at checkout. Continue closes the sheet and
 * then tells the listener, which opens the donation section.
 */
class DonateSignInFragment : BottomSheetDialogFragment() {

    private var onContinue: OnContinue? = null

    /**
     * Sets the listener told when the user continues. It is not kept in the arguments, so a sheet
     * recreated by the system continues without telling anyone.
     */
    fun getListener(onContinue: OnContinue) {
        this.onContinue = onContinue
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Same layout as BottomAlertFragment: a title, a description and one button.
        return inflater.inflate(R.layout.fragment_bottom_alert, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.txtAlertMessage)?.text = "Donate with your order"
        requireView().findViewById<TextView>(R.id.txtAlertDescription)?.text =
            "Choose an amount to donate to the charity shown at checkout. It is added to your order total and paid with your order."
        requireView().findViewById<TextView>(R.id.txtGotIt)?.apply {
            text = "Continue"
            setOnClickListener {
                dismiss()
                onContinue?.onContinue()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }

    interface OnContinue {
        fun onContinue()
    }
}
