/*
 * Shows the address types as selectable labels and preselects the one whose ID equals
 * addressTypeID. At construction, init reports that preselected type to the listener, so the host
 * learns the current choice before any tap. Later taps record the position in row_index, redraw
 * all rows and report the tapped type's ID and name.
 */
package za.co.garnero.onecart.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.model.responseModels.GetAddressesTypeResponse
import za.co.garnero.onecart.ui.BaseActivity

class GetAddressesTypeEditAdapter(
    val context: BaseActivity,
    private val getAddressesTypeList: List<GetAddressesTypeResponse>,
    private val addressTypeID: Int,
    private val onItemClick: OnItemClick
) :RecyclerView.Adapter<GetAddressesTypeEditAdapter.EditDetailsVH>(){

    /**
     * Holds -1 until the first tap; in that state, highlighting follows the matching ID instead of
     * a position.
     */
    var row_index = -1

    class EditDetailsVH(view: View):RecyclerView.ViewHolder(view){
        var txtAddressType : TfTextView = view.findViewById(R.id.txtAddressType)
    }

    /**
     * Runs inside the constructor, so the listener must be able to handle a call before the
     * adapter is attached. An ID of zero or less, or one not present in the list, reports nothing.
     */
    init {
        if (addressTypeID>0) {
            val type = getAddressesTypeList.firstOrNull { it.ID == addressTypeID }
            if (type!=null){
                onItemClick.onItemClick(type.ID,type.name)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EditDetailsVH {
        val view = LayoutInflater.from(context).inflate(R.layout.item_edit_addresses_type,parent,false)
        return  EditDetailsVH(view)
    }

    override fun getItemCount(): Int {
        return getAddressesTypeList.size
    }

    override fun onBindViewHolder(holder: EditDetailsVH, position: Int) {
        holder.txtAddressType.text = getAddressesTypeList[position].name
        holder.txtAddressType.setOnClickListener {
                row_index = position
                notifyDataSetChanged()
                onItemClick.onItemClick(getAddressesTypeList[position].ID,getAddressesTypeList[position].name)
        }

        // Example: with addressTypeID 3 and no tap, the row whose ID is 3 is highlighted wherever
        // it sits. After any tap, row_index is no longer -1, so only the tapped position is
        // highlighted.
        if (row_index==-1 && getAddressesTypeList[position].ID == addressTypeID){
            holder.txtAddressType.setBackgroundResource(R.drawable.btn_todayspecial_rectangle)
            holder.txtAddressType.setTextColor(ContextCompat.getColor(context, R.color.white))

        }else if (row_index==position){
            holder.txtAddressType.setBackgroundResource(R.drawable.btn_todayspecial_rectangle)
            holder.txtAddressType.setTextColor(ContextCompat.getColor(context, R.color.white))
        } else{
            holder.txtAddressType.setBackgroundResource(R.drawable.transparent_rectangle)
            holder.txtAddressType.setTextColor(ContextCompat.getColor(context, R.color.green))
        }



    }

    /**
     * Receives the chosen type's ID and name, both from init and from taps.
     */
    interface OnItemClick {
        fun onItemClick(addressTypeID : Int,name:String?)
    }


}
