package za.co.garnero.onecart.adapter

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView

import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.AddInstructionsDialog
import za.co.garnero.onecart.custom.AddSubstituteFromCartDialog
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.model.responseModels.ProductCartServerless
import za.co.garnero.onecart.ui.BaseActivity

/**
 * Shows the cart lines of one store inside a CartAdapter row. Plus and minus report the new
 * quantity through onAddToCart, and minus on the last item reports onRemoveCart instead; a saved
 * note is reported through onAddToCart with the line's quantity unchanged.
 */
class SubCartAdapter(
    val context: BaseActivity,
    var productList: List<ProductCartServerless>,
    val onAddToCart: SubCartAdapter.OnAddToCart,
    val storeName: String
) :
    RecyclerView.Adapter<SubCartAdapter.ProductVH>() {

    interface OnAddToCart {
        /**
         * qty is the quantity the line should have, not an increment; text is the line's note.
         */
        fun onAddToCart(
            productID: Int,
            qty: Int,
            storeID: Int,
            position: Int,
            text: String,
            productName: String
        )

        fun onRemoveCart(productID: Int, qty: Int, storeID: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductVH {
        val view = LayoutInflater.from(context).inflate(R.layout.item_sub_cart, parent, false)
        return ProductVH(view)
    }

    override fun getItemCount(): Int {
        return productList.size
    }

    override fun onBindViewHolder(holder: ProductVH, position: Int) {
        val product = productList[position]
        val note = product.productNote ?: ""

        holder.imgProduct.setImageURI(product.imageURL)
        holder.txtProductName.text = product.name
        holder.txtPrice.text = "R" + Functions.formatNumber(product.price)
        holder.txtTotal.text = "R" + Functions.formatNumber(product.totalPrice)
        holder.txtQty.text = product.quantity.toString()

        // The regular price is struck through only when the line is cheaper than usual.
        if (product.regularPrice > product.price) {
            holder.txtOldPrice.visibility = View.VISIBLE
            holder.txtOldPrice.paintFlags = holder.txtOldPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            holder.txtOldPrice.text = "R" + Functions.formatNumber(product.regularPrice)
        } else {
            holder.txtOldPrice.visibility = View.GONE
        }

        if (note.isNotBlank()) {
            holder.txtNote.visibility = View.VISIBLE
            holder.txtNote.text = note
            holder.txtAddNote.text = "Edit note"
        } else {
            holder.txtNote.visibility = View.GONE
            holder.txtAddNote.text = "Add note"
        }

        holder.txtSubstitute.text = if (product.substitutionOption.isNullOrBlank()) {
            "Substitute"
        } else {
            product.substitutionOption
        }

        // At one item the minus shows the dustbin, since it then removes the line.
        if (product.quantity <= 1) {
            holder.txtDecrement.background = ContextCompat.getDrawable(context, R.drawable.ic_dustbin)
        } else {
            holder.txtDecrement.background = ContextCompat.getDrawable(context, R.drawable.ic_remove)
        }

        holder.txtIncrement.setOnClickListener {
            onAddToCart.onAddToCart(product.productID, product.quantity + 1, product.storeID, position, note, product.name)
        }

        holder.txtDecrement.setOnClickListener {
            if (product.quantity > 1) {
                onAddToCart.onAddToCart(product.productID, product.quantity - 1, product.storeID, position, note, product.name)
            } else {
                onAddToCart.onRemoveCart(product.productID, product.quantity, product.storeID)
            }
        }

        holder.txtAddNote.setOnClickListener {
            AddInstructionsDialog(context, note, object : AddInstructionsDialog.OnSaveClick {
                override fun onSaveClick(text: String) {
                    onAddToCart.onAddToCart(product.productID, product.quantity, product.storeID, position, text, product.name)
                }
            })
        }

        holder.txtSubstitute.setOnClickListener {
            AddSubstituteFromCartDialog(context, product, storeName, note)
        }
    }

    inner class ProductVH(view: View) : RecyclerView.ViewHolder(view) {
        val imgProduct: SimpleDraweeView = view.findViewById(R.id.imgProduct_SubCart)
        val txtProductName: TfTextView = view.findViewById(R.id.txtProductName_SubCart)
        val txtPrice: TfTextView = view.findViewById(R.id.txtPrice_SubCart)
        val txtOldPrice: TfTextView = view.findViewById(R.id.txtOldPrice_SubCart)
        val txtTotal: TfTextView = view.findViewById(R.id.txtTotal_SubCart)
        val txtDecrement: TfTextView = view.findViewById(R.id.txtDecrement_SubCart)
        val txtQty: TfTextView = view.findViewById(R.id.txtQty_SubCart)
        val txtIncrement: TfTextView = view.findViewById(R.id.txtIncrement_SubCart)
        val txtNote: TfTextView = view.findViewById(R.id.txtNote_SubCart)
        val txtAddNote: TfTextView = view.findViewById(R.id.txtAddNote_SubCart)
        val txtSubstitute: TfTextView = view.findViewById(R.id.txtSubstitute_SubCart)
    }
}
