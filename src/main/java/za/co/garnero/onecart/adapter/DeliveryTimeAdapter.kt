/*
 * Shows each delivery time slot as a from–to pair in a tappable row and keeps one row highlighted.
 * A tap anywhere on the row stores its position in row_index, reports it through OnTimeClick and
 * redraws all rows. Before any tap, the first slot appears selected. Both times and the dash
 * always get the same colour, so the row changes style as one unit.
 */
package za.co.garnero.onecart.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.delivery_time.view.*
import za.co.garnero.onecart.R
import za.co.garnero.onecart.model.responseModels.TimeSlotResponse
import za.co.garnero.onecart.ui.BaseActivity

class DeliveryTimeAdapter(
    val context: BaseActivity,
    val timeSlotList: MutableList<TimeSlotResponse>,
    val onTimeClick: OnTimeClick
) :RecyclerView.Adapter<DeliveryTimeAdapter.TimeVH>(){
    /**
     * Holds -1 until the user taps; while it is -1, position 0 takes the selected style.
     */
    var row_index = -1
    class TimeVH(view: View): RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeVH {
        val view = LayoutInflater.from(context).inflate(R.layout.delivery_time,parent,false)
        return  TimeVH(view)
    }

    override fun getItemCount(): Int {
        return timeSlotList.size
    }

    override fun onBindViewHolder(holder: TimeVH, position: Int) {
        holder.itemView.txtTimeFrom.text = timeSlotList[position].delivery_from
        holder.itemView.txtTimeTo.text = timeSlotList[position].delivery_to

        // The whole itemView is the click target here, whereas the date list listens only on its
        // text view.
        holder.itemView.setOnClickListener {
            row_index = position
            onTimeClick.onTimeClick(position)
            notifyDataSetChanged()
        }

        // Each branch sets the background and all three text colours, because recycled views would
        // otherwise keep the styling from an earlier binding. Example: with four slots, after slot
        // 1 is tapped row_index is 1, and rows 0, 2 and 3 fall to the green-on-transparent branch.
        if (row_index==-1 && position == 0){
            holder.itemView.llDeliveryTime.setBackgroundResource(R.drawable.btn_todayspecial_rectangle)
            holder.itemView.txtTimeFrom.setTextColor(ContextCompat.getColor(context, R.color.white))
            holder.itemView.txtTimeTo.setTextColor(ContextCompat.getColor(context, R.color.white))
            holder.itemView.txtdash.setTextColor(ContextCompat.getColor(context, R.color.white))

        }else if (row_index==position){
            holder.itemView.llDeliveryTime.setBackgroundResource(R.drawable.btn_todayspecial_rectangle)
            holder.itemView.txtTimeFrom.setTextColor(ContextCompat.getColor(context, R.color.white))
            holder.itemView.txtTimeTo.setTextColor(ContextCompat.getColor(context, R.color.white))
            holder.itemView.txtdash.setTextColor(ContextCompat.getColor(context, R.color.white))
        } else{
            holder.itemView.llDeliveryTime.setBackgroundResource(R.drawable.transparent_rectangle)
            holder.itemView.txtTimeFrom.setTextColor(ContextCompat.getColor(context, R.color.green))
            holder.itemView.txtTimeTo.setTextColor(ContextCompat.getColor(context, R.color.green))
            holder.itemView.txtdash.setTextColor(ContextCompat.getColor(context, R.color.green))
        }


    }

    /**
     * Host callback that receives the tapped index into timeSlotList.
     */
    interface OnTimeClick {
        fun onTimeClick(position: Int)
    }
}
