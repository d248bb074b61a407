package za.co.garnero.onecart.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.jvm.internal.Ref
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.DeliveryDateAdapter
import za.co.garnero.onecart.model.responseModels.AvailableDateSlotResponse

/** Click listener for delivery date selection. */
class `CheckOutActivity$availableDateSlots$1$onSuccess$1` internal constructor(
    private val activity: CheckOutActivity,
    private val sdfDay: SimpleDateFormat,
    private val deliveryDate: Ref.ObjectRef<Date>
) : DeliveryDateAdapter.OnDateClick {
   /**
    * The chosen date is stored before the time list is loaded, so getTimeSlot asks for slots on
    * that date.
    */
   override fun onDateClick(position: Int) {
      activity.bookSlotDate = (activity.availableDates.get(position) as AvailableDateSlotResponse).date
      // The label shows the date held in deliveryDate, not the date at the clicked position.
      activity.findViewById<TextView?>(R.id.txtDeliveryDateTimeDescription)!!
              .setText(sdfDay.format(deliveryDate.element) + "")

      // Hides the date list and shows the time list, so the user goes straight on to pick a time.
      activity.findViewById<RecyclerView?>(R.id.rvDeliveryDateCheckOut)!!.setVisibility(
              View.GONE)
      activity.findViewById<RecyclerView?>(R.id.rvDeliveryTimeCheckOut)!!.setVisibility(
              View.VISIBLE)
      activity.loadDeliveryButton(2)
      activity.getTimeSlot(activity.bookSlotDate)
   }
}
