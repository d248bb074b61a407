package za.co.garnero.onecart.ui

import android.widget.TextView
import androidx.core.widget.NestedScrollView
import java.text.SimpleDateFormat
import java.util.Date
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.DeliveryTimeAdapter
import za.co.garnero.onecart.model.responseModels.TimeSlotResponse

/** Click listener for delivery time slot selection. */
class `CheckOutActivity$getTimeSlot$1$onSuccess$1` internal constructor(
    private val activity: CheckOutActivity,
    private val sdfDay: SimpleDateFormat,
    private val deliveryDate: Date
) : DeliveryTimeAdapter.OnTimeClick {
   /**
    * The slot timestamp is stored twice, once as a string for booking and once as the raw value.
    */
   override fun onTimeClick(position: Int) {
      activity.bookSlotTime = "" + (activity.timeSlotResponseList.get(position) as TimeSlotResponse).timestamp
      activity.timeSlot = (activity.timeSlotResponseList.get(position) as TimeSlotResponse).timestamp
      // The label joins the formatted day and the slot range, as "day, from - to".
      activity.findViewById<TextView?>(R.id.txtDeliveryDateTimeDescription)!!.setText(
              (sdfDay.format(deliveryDate) + ", " + (activity.timeSlotResponseList.get(
                      position) as TimeSlotResponse).delivery_from) +
              " - " + (activity.timeSlotResponseList.get(position) as TimeSlotResponse).delivery_to)
      activity.toggleDeliveryDateTimeView()
      val v: NestedScrollView = activity.findViewById<NestedScrollView>(R.id.scrollv)
      // Posted so the scroll runs after the layout change from the toggle; 130 is View.FOCUS_DOWN,
      // which scrolls to the bottom.
      v.post({ activity.findViewById<NestedScrollView?>(R.id.scrollv)!!.fullScroll(130) })
   }
}
