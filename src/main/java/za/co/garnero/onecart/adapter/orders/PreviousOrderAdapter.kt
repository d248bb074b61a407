/*
 * Turns a list of orders into rows for past orders that count as completed, each showing a
 * completion date, an order number and a rating icon. setCompletedOrdersList filters each order by
 * its suborders into CompletedOrder entries in completedOrderList, which getItemCount and
 * onBindViewHolder read. Taps on a row's details link or rating icon open those screens directly.
 * The reorder tap goes to the OnClickReorder listener, which must be given through
 * setClickListener first or the tap does nothing.
 */
package za.co.garnero.onecart.adapter.orders

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.model.responseModels.orders.Order
import za.co.garnero.onecart.model.responseModels.orders.SubOrderInfo
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.CompletedOrderDetailsActivity
import za.co.garnero.onecart.ui.ReviewRatingActivity

/**
 * context is used both to inflate rows and as the starting point for the screens launched from a
 * row.
 */
class PreviousOrderAdapter(val context: BaseActivity) :
    RecyclerView.Adapter<PreviousOrderAdapter.PreviousOrderVH>() {

    /**
     * Holds only the rows built by setCompletedOrdersList; it is cleared and refilled on every
     * call, never appended to.
     */
    private val completedOrderList: MutableList<CompletedOrder> = mutableListOf()

    private var onClickReorder: OnClickReorder? = null

    companion object {
        /**
         * Parses the stored date strings, while OUTPUT_FORMAT drops the seconds for display; both
         * live in the companion, so every adapter instance shares them.
         */
        private val INPUT_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        private val OUTPUT_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm")
    }

    fun setClickListener(onClickReorder: OnClickReorder?) {
        this.onClickReorder = onClickReorder
    }

    /**
     * sets completed Order data
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setCompletedOrdersList(orders: List<Order>) {
        completedOrderList.clear()

        // An order with an empty suborders list is skipped outright and never becomes a row.
        for (order: Order in orders) {
            if (order.suborders.isNotEmpty()) {

                var fullyDelivered = order.suborders.isNotEmpty()
                var date: String? = null
                // Becomes 1 if any checked suborder has seenOrderReview equal to 1, and otherwise
                // stays 0.
                var seenReview = 0

                for (subOrder: SubOrderInfo in order.suborders) {

                    // Only statuses 9 and 11 let an order count. The first suborder with any other
                    // status drops the whole order and ends the scan.
                    if (subOrder.orderStatusID.toInt() == 9 || subOrder.orderStatusID.toInt() == 11) {
                        if (subOrder.seenOrderReview.toInt() == 1) {
                            seenReview = 1
                        }

                        // Takes the delivery completion time, or the shopping completion time when
                        // the delivery value is null.
                        val subDate =
                            subOrder.delivery?.deliveryCompleted ?: subOrder.shopping?.shoppingCompleted

                        // Keeps the greatest date by plain string comparison, which follows time
                        // order for strings in the INPUT_FORMAT pattern. A null subDate never
                        // replaces a date that is already set.
                        if (date == null || (subDate != null && subDate > date)) {
                            date = subDate
                        }

                    } else {
                        fullyDelivered = false
                        break
                    }
                }

                // The row's date is the latest suborder date, then the order's creation date, then
                // a fixed string that still parses with INPUT_FORMAT.
                if (fullyDelivered == true) {
                    completedOrderList.add(
                        CompletedOrder(
                            order.orderID.toString(),
                            date ?: (order.order?.dateCreated ?: "1970-01-01 00:00:00"),
                            seenReview.toShort()
                        )
                    )
                }
            }
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: PreviousOrderVH, position: Int) {

        // A seenReview of 0 shows the rating icon at full opacity and tappable; any other value
        // dims it to 0.4 alpha and disables it.
        if (completedOrderList[position].seenReview.toInt() == 0) {
            holder.itemView.findViewById<AppCompatImageView>(R.id.imgRating).visibility = View.VISIBLE
            holder.itemView.findViewById<AppCompatImageView>(R.id.imgRating).alpha = 1.0F
            holder.itemView.findViewById<AppCompatImageView>(R.id.imgRating).isClickable = true
            holder.itemView.findViewById<AppCompatImageView>(R.id.imgRating).isEnabled = true
        } else {
            holder.itemView.findViewById<AppCompatImageView>(R.id.imgRating).alpha = 0.4F
            holder.itemView.findViewById<AppCompatImageView>(R.id.imgRating).isClickable = false
            holder.itemView.findViewById<AppCompatImageView>(R.id.imgRating).isEnabled = false
        }

        holder.itemView.findViewById<TfTextView>(R.id.txtDelivered_Order).text = "Completed"
        //setting date
        try {
            // If parsing fails, the stack trace is printed and the date text is not updated.
            val date = INPUT_FORMAT.parse(completedOrderList[position].date)
            holder.itemView.findViewById<TfTextView>(R.id.txtDeliveredDate_Order).text =
                OUTPUT_FORMAT.format(date)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        holder.itemView.findViewById<TfTextView>(R.id.txtDeliveredOrderId_Order).text =
            "Order #" + completedOrderList[position].orderID

        //View details open new activity
        holder.itemView.findViewById<TfTextView>(R.id.txtViewOrder).setOnClickListener {
            // This listener and the two below read completedOrderList when clicked, at the
            // position captured during this bind.
            CompletedOrderDetailsActivity.launchActivity(
                context,
                completedOrderList[position].orderID
            )
        }

        //ReOrder
        holder.btnReOrder.setOnClickListener {
            // orderID is the string form of order.orderID, so it is turned back into a Long for
            // the listener; with no listener set, the tap does nothing.
            onClickReorder?.onClickReOrder(completedOrderList[position].orderID.toLong())
        }

        holder.itemView.findViewById<AppCompatImageView>(R.id.imgRating)
            .setOnClickListener {
            ReviewRatingActivity.launchActivity(
                context,
                completedOrderList[position].orderID, "order"
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PreviousOrderVH {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.tabitem_previous_order_fragment, parent, false)
        return PreviousOrderVH(view)
    }

    override fun getItemCount(): Int {
        return completedOrderList.size
    }

    class PreviousOrderVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Only the reorder button is cached in the holder; the other views are looked up with
         * findViewById on every bind.
         */
        var btnReOrder: TfTextView = itemView.findViewById(R.id.btnReorder_Order)
    }

    interface OnClickReorder {
        fun onClickReOrder(orderId: Long)
    }

    /**
     * One row holds the order id as text, the chosen date string in INPUT_FORMAT form, and 1 or 0
     * for whether a review has been seen.
     */
    class CompletedOrder(
        val orderID: String,
        val date: String,
        val seenReview: Short
    )

}
