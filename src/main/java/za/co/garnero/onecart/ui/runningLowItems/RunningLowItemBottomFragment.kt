/*
 * Bottom sheet for a running-low product. It reads store and product IDs, name, image URL,
 * quantity and price from its arguments and shows the product image. The approve button passes
 * those same values to RunningLowItemsActivity and closes the sheet, while the other button only
 * closes it.
 */
package za.co.garnero.onecart.ui.runningLowItems

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.ui.BaseActivity

class RunningLowItemBottomFragment : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_running_low_item_bottom, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // getInt yields 0 for an absent key, and the elvis covers a missing arguments bundle, so
        // IDs and quantity default to 0 either way.
        val storeId = arguments?.getInt("STORE_ID") ?: 0
        val productId = arguments?.getInt("PRODUCT_ID") ?: 0
        // Kotlin's toString on a null value gives the text "null", so a missing name or URL
        // becomes that string rather than null.
        val productName = arguments?.get("PRODUCT_NAME").toString()
        val productImgUrl = arguments?.get("IMAGE_URL").toString()
        val quantity = arguments?.getInt("QUANTITY") ?: 0
        val price = arguments?.getDouble("PRICE") ?: 0.0

        if (productImgUrl.isNotEmpty()) requireView().findViewById<SimpleDraweeView>(R.id.runningLowProductImg)
            .setImageURI(productImgUrl)

        requireView().findViewById<TfTextView>(R.id.approveReplacementBtn).setOnClickListener {
            // The cast throws if the host activity is not a BaseActivity or the fragment is
            // detached.
            RunningLowItemsActivity.launchActivity(
                activity as BaseActivity,
                storeId,
                productId,
                productName,
                productImgUrl,
                quantity,
                price
            )
            dismiss()
        }

        requireView().findViewById<TfTextView>(R.id.noSubstitutionsBtn).setOnClickListener {
            // stay on page
            dismiss()
        }
    }
}
