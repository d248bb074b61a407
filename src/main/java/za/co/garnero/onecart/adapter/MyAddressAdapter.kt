/*
 * Lists customer addresses in a mode chosen by flag. With 0, rows offer editing and a row tap
 * opens a removal dialog; otherwise a row tap selects it through row_index, a delete icon opens
 * the dialog, and a confirmed removal also saves the list through SharedPrefManager. Each change
 * ends in notifyDataSetChanged, so every row rebinds and the positions captured by click listeners
 * follow the list.
 */
package za.co.garnero.onecart.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.RemoveCustomerAddressDialog
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.responseModels.CustomerAddresses
import za.co.garnero.onecart.ui.BaseActivity

/**
 * Removals edit addressesList in place, so the list object passed in shrinks as well.
 */
class MyAddressAdapter
    (
    val context: BaseActivity,
    val addressesList: MutableList<CustomerAddresses>,
    private val flag: Int,
    val onItemClick: OnItemClick
) :
    RecyclerView.Adapter<MyAddressAdapter.AddressVH>() {


    // Selected row in the non-zero flag mode; -1 means none.
    var row_index = -1
    // Holds the value marking the default address; once a selected row is drawn it becomes "2",
    // so no later row matches as default.
    var default = "1"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyAddressAdapter.AddressVH {
        val layoutInflater =
            LayoutInflater.from(context).inflate(R.layout.item_my_address, parent, false)
        return AddressVH(layoutInflater)
    }

    override fun onBindViewHolder(holder: AddressVH, position: Int) {
        holder.txtAddressType_MyAddress.text = addressesList[position].addressType
        holder.txtMyAddress.text = addressesList[position].address1

        if (flag == 0) {
            holder.txtEditMyAddress.visibility = View.VISIBLE
            holder.txtEditMyAddress.setOnClickListener {
                onItemClick.onItemClickEdit(addressesList[position], position)
            }

            holder.itemView.setOnClickListener {
                RemoveCustomerAddressDialog(
                    context, position, addressesList[position].addressID,
                    object :
                        RemoveCustomerAddressDialog.OnItemClickYes {
                        override fun onItemClickYes(pos: Int) {

                            // pos is the position given to the dialog at bind time; the redraw
                            // that follows rebinds each listener with current positions.
                            addressesList.remove(addressesList[pos])
                            notifyDataSetChanged()
                            onItemClick.onItemRemove()
                        }
                    })
            }

        } else {
            holder.imgDelete.visibility = View.VISIBLE
            holder.txtEditMyAddress.visibility = View.GONE

            holder.imgDelete.setOnClickListener {
                RemoveCustomerAddressDialog(
                    context, position, addressesList[position].addressID,
                    object :
                        RemoveCustomerAddressDialog.OnItemClickYes {
                        override fun onItemClickYes(pos: Int) {

                            addressesList.remove(addressesList[pos])
                            // Keeps the selection on the same address: with row_index 3, removing
                            // position 1 moves it to 2.
                            if (pos < row_index) row_index--
                            SharedPrefManager.setCustomerAddresses(context, addressesList)
                            notifyDataSetChanged()
                            onItemClick.onItemRemove()
                        }
                    })

            }

            holder.itemView.setOnClickListener {
                // The redraw below repaints both the previously selected row and this one.
                row_index = position
                onItemClick.onItemSelect(position)
                notifyDataSetChanged()

            }

        }

        // Writes "0" back onto the model itself, so later comparisons always see a string.
        if (addressesList[position].isDefault == null || addressesList[position].isDefault == "") {

            addressesList[position].isDefault = "0"
        }

        // Runs after the mode block, so it has the final say on the delete icon in both modes,
        // showing it on non-default rows even when flag is 0.
        if (row_index != position) {
            if (addressesList[position].isDefault != default) {
                holder.itemView.findViewById<AppCompatImageView>(R.id.imgDelete).visibility =
                    View.VISIBLE
                holder.rlMyAddress.setBackgroundResource(R.drawable.product_page_card_transparent_rectangle)


            } else {
                holder.itemView.findViewById<AppCompatImageView>(R.id.imgDelete).visibility =
                    View.INVISIBLE
                holder.rlMyAddress.setBackgroundResource(R.drawable.btn_personalize_transparent_rectangle)

            }

        } else {
            default = "2"
            holder.itemView.findViewById<AppCompatImageView>(R.id.imgDelete).visibility =
                View.INVISIBLE
            holder.rlMyAddress.setBackgroundResource(R.drawable.btn_personalize_transparent_rectangle)
        }


        // Reset on every bind because a holder that was last may be reused mid-list; only the last
        // row drops its bottom margin.
        if (position == itemCount - 1) {
            val p = holder.llMyAddresses.layoutParams as LinearLayout.LayoutParams
            p.bottomMargin = 0
        } else {
            val p = holder.llMyAddresses.layoutParams as LinearLayout.LayoutParams
            p.bottomMargin = context.resources.getDimensionPixelSize(R.dimen.padding_5)
        }

    }

    override fun getItemCount(): Int {
        return addressesList.size
    }

    class AddressVH(view: View) : RecyclerView.ViewHolder(view) {
        val txtAddressType_MyAddress: TfTextView =
            view.findViewById(R.id.txtAddressType_MyAddress)
        val txtMyAddress: TfTextView = view.findViewById(R.id.txtMyAddress)
        val txtEditMyAddress: TfTextView = view.findViewById(R.id.txtEditMyAddress)
        val imgDelete: AppCompatImageView = view.findViewById(R.id.imgDelete)
        val rlMyAddress: RelativeLayout = view.findViewById(R.id.rlMyAddress)
        val llMyAddresses: LinearLayout = view.findViewById(R.id.llMyAddresses)
    }

    // Edit passes the address and its position, remove fires after a confirmed deletion, select
    // passes the tapped position.
    interface OnItemClick {
        fun onItemClickEdit(customerAddresses: CustomerAddresses, pos: Int)
        fun onItemRemove()
        fun onItemSelect(pos: Int)
    }

}
