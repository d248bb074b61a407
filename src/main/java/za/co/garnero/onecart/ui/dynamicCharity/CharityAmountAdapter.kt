/*
 * Shows a list of donation amounts, each with a label, an "R"-prefixed amount and an image. All of
 * it is tinted from a hex theme colour, with grey as the fallback. The adapter keeps a single
 * selectedPosition. Each bind uses it to pick stroke and text colours, the image URL and the image
 * tint. Tapping a row records its position and passes the amount, as a Double, to the OnClick
 * callback.
 */
package za.co.garnero.onecart.ui.dynamicCharity

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import za.co.garnero.onecart.R
import za.co.garnero.onecart.model.responseModels.sanity.SanityAmountResponseModel
import za.co.garnero.onecart.ui.BaseActivity

class CharityAmountAdapter(
    private val context: BaseActivity,
    private val themeColorHex: String,
    private val charityAmountList: List<SanityAmountResponseModel>,
    var onClick: OnClick
) : RecyclerView.Adapter<CharityAmountAdapter.CharityViewHolder>() {

    /**
     * Starts as null, so no row counts as selected until one is tapped.
     */
    var selectedPosition: Int? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CharityViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_charity_amount, parent, false)
        return CharityViewHolder(view)
    }

    override fun getItemCount(): Int = charityAmountList.size

    override fun onBindViewHolder(holder: CharityViewHolder, position: Int) {
        val model = charityAmountList[position]
        holder.itemView.findViewById<TextView>(R.id.charityAmountDescriptionTextView).text = model.description
        holder.itemView.findViewById<TextView>(R.id.charityAmountTextView).text = "R" + model.amount

        (holder.itemView.findViewById<LinearLayout>(R.id.charityAmountLayout).background.mutate() as GradientDrawable)
            .setStroke(2, themeColor())
        // These theme colours are replaced by setSelected further down in the same bind, so only
        // selected rows keep them.
        holder.itemView.findViewById<TextView>(R.id.charityAmountTextView).setTextColor(themeColor())
        holder.itemView.findViewById<TextView>(R.id.charityAmountDescriptionTextView).setTextColor(themeColor())

        val color = themeColor()
        val url = model.imageURL.url
        val selectedImageURL = model.selectedImageURL
        // A selected row shows selectedImageURL when it is not blank; every other row falls back
        // to imageURL.url.
        holder.setImage(
            context, if (selectedPosition == position && !selectedImageURL.isNullOrBlank()) selectedImageURL else url,
            selectedPosition == position, color
        )
        // Unselected rows get the border-grey stroke and landing-page-grey text.
        setSelected(holder, selectedPosition == position)
        holder.itemView.setOnClickListener {
            // Only the stored position and the callback change here; the rows' colours follow
            // selectedPosition the next time they are bound.
            selectedPosition = position
            onClick.onClick(charityAmountList[position].amount.toDouble())
        }
    }

    private fun setSelected(holder: CharityViewHolder, selected: Boolean) {
        val strokeColor =
            if (selected) themeColor() else ContextCompat.getColor(
                context,
                R.color.border_gray_charity_btn
            )

        val textColor =
            if (selected) themeColor() else ContextCompat.getColor(
                context,
                R.color.landing_page_grey
            )

        (holder.itemView.findViewById<LinearLayout>(R.id.charityAmountLayout).background.mutate() as GradientDrawable)
            .setStroke(2, strokeColor)
        holder.itemView.findViewById<TextView>(R.id.charityAmountTextView).setTextColor(textColor)
        holder.itemView.findViewById<TextView>(R.id.charityAmountDescriptionTextView).setTextColor(textColor)
    }

    /**
     * A blank hex gives landing_page_grey. Otherwise "FF0000" becomes "#FF0000" before
     * Color.parseColor, which throws IllegalArgumentException on text it cannot parse.
     */
    private fun themeColor(): Int =
        if (themeColorHex.isBlank()) ContextCompat.getColor(context, R.color.landing_page_grey)
        else Color.parseColor(themeColorHex.toHexColorFormat())

    private fun String.toHexColorFormat(): String {
        return if (!startsWith("#", true)) {
            "#$this"
        } else this
    }

    interface OnClick {
        fun onClick(donationAmount: Double)
    }

    class CharityViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun setImage(context: Context, imageURL: String, selected: Boolean, color: Int) {
            // Unselected images are tinted border grey, and a selected image takes the theme
            // colour passed in.
            val colorFilter =
                if (!selected) ContextCompat.getColor(context, R.color.border_gray_charity_btn) else color
            itemView.findViewById<SimpleDraweeView>(R.id.charityAmountImageView)
                .setColorFilter(colorFilter)
            itemView.findViewById<SimpleDraweeView>(R.id.charityAmountImageView).hierarchy
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
            itemView.findViewById<SimpleDraweeView>(R.id.charityAmountImageView)
                .setImageURI(imageURL)
        }
    }
}
