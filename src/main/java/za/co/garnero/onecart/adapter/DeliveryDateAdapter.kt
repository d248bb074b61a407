/*
 * Shows each available delivery date as a tappable text label and keeps exactly one label
 * highlighted. A tap stores the tapped position in row_index, passes it to OnDateClick and then
 * redraws every row so the highlight moves. Before any tap, the first date is drawn as selected.
 */
package za.co.garnero.onecart.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.delivery_date.view.*
import za.co.garnero.onecart.R
import za.co.garnero.onecart.model.responseModels.AvailableDateSlotResponse
import za.co.garnero.onecart.ui.BaseActivity

class DeliveryDateAdapter(
    val context: BaseActivity,
    val availabeDates: List<AvailableDateSlotResponse>,
    val onDateClick: OnDateClick
) :RecyclerView.Adapter<DeliveryDateAdapter.DateVH>(){
    /**
     * Holds -1 until the first tap; while it is -1, position 0 is styled as the selected row.
     */
    var row_index = -1

    class DateVH(view: View): RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DateVH {
        val view = LayoutInflater.from(context).inflate(R.layout.delivery_date,parent,false)
        return  DateVH(view)
    }

    override fun getItemCount(): Int {
        return availabeDates.size
    }

    override fun onBindViewHolder(holder: DateVH, position: Int) {
        holder.itemView.txtDateCheckout.setBackgroundResource(R.drawable.btn_personalize_transparent_rectangle)

        holder.itemView.txtDateCheckout.text = availabeDates[position].displayDate

        // The listener keeps the position it was bound with, and notifyDataSetChanged rebinds
        // every row so the previously highlighted label goes back to the plain style.
        holder.itemView.txtDateCheckout.setOnClickListener {
            row_index = position
            onDateClick.onDateClick(position)
            notifyDataSetChanged()
        }

        // Example: with three dates and no tap, row 0 is white on the filled drawable and rows 1
        // and 2 are green on transparent; after row 2 is tapped, row_index is 2 and only row 2 is
        // filled.
        if (row_index==-1 && position == 0){
            holder.itemView.txtDateCheckout.setBackgroundResource(R.drawable.btn_todayspecial_rectangle)
            holder.itemView.txtDateCheckout.setTextColor(ContextCompat.getColor(context, R.color.white))

        }else if (row_index==position){
            holder.itemView.txtDateCheckout.setBackgroundResource(R.drawable.btn_todayspecial_rectangle)
            holder.itemView.txtDateCheckout.setTextColor(ContextCompat.getColor(context, R.color.white))

        } else{
            holder.itemView.txtDateCheckout.setBackgroundResource(R.drawable.transparent_rectangle)
            holder.itemView.txtDateCheckout.setTextColor(ContextCompat.getColor(context, R.color.green))
        }
    }

    /**
     * Implemented by the host to receive the tapped index into availabeDates.
     */
    interface OnDateClick {
        fun onDateClick(position: Int)
    }
}
