/*
 * Turns a list of parent orders into one row for each active suborder and shows the rows in a
 * RecyclerView. setCurrentOrdersList flattens and filters the input into CurrentOrder values in
 * currentOrdersList, and getItemCount, getItemViewType and onBindViewHolder all read that list by
 * position. getItemViewType picks the green or the plain layout from the status id. The view
 * holder fills in the texts, shows or hides the cancel, links and track controls, and passes taps
 * to the ClickListener registered with setClickListener. Delivery dates are parsed from one fixed
 * text pattern and shown as a date and a time range.
 */
package za.co.garnero.onecart.adapter.orders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Locale
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.model.responseModels.orders.Order
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.trackOrder.TrackOrderActivity

class CurrentOrderAdapter(val context: BaseActivity) : RecyclerView.Adapter<CurrentOrderAdapter.CurrentOrderAdapterVH>() {

    /**
     * Optional. While it is null, cancel and view taps do nothing, and so do track taps that don't
     * open the map.
     */
    private var clickListener: ClickListener? = null
    /**
     * Rows in display order. Each call to setCurrentOrdersList rebuilds this list in full; no code
     * edits single items.
     */
    private val currentOrdersList = mutableListOf<CurrentOrder>()

    fun setClickListener(clickListener: ClickListener?) {
        this.clickListener = clickListener
    }

    /**
     * Replaces all rows. A parent whose order is null is skipped, and suborders with status 9 or
     * 11 are left out. For example, two paid parents with three suborders each, one of them at
     * status 9, give five rows. Missing nested strings become empty text, while the task id stays
     * nullable.
     */
    fun setCurrentOrdersList(orders: List<Order>) {
        currentOrdersList.clear()
        orders.forEach { parentOrder ->
            val order = parentOrder.order
            order?.let {
                // Only orders whose isPaid is exactly 1 are shown, and only through their
                // suborders. The parent order never gets a row of its own.
                if (it.isPaid.toInt() == 1 && parentOrder.suborders.isNotEmpty()) {
                    parentOrder.suborders.forEach { subOrder ->
                        if (subOrder.orderStatusID.toInt() != 9 && subOrder.orderStatusID.toInt() != 11) {
                            currentOrdersList.add(
                                CurrentOrder(
                                    subOrder.orderID, subOrder.deliveryFrom,
                                    subOrder.deliveryTo, subOrder.orderStatusID,
                                    subOrder.orderStatus, subOrder.shopping?.shopperName ?: "",
                                    subOrder.shopping?.shoppingStarted ?: "",
                                    subOrder.shopping?.shoppingCompleted ?: "",
                                    subOrder.delivery?.deliveryStarted ?: "",
                                    subOrder.delivery?.deliveryCompleted ?: "",
                                    subOrder.delivery?.deliveryTaskID,
                                    subOrder.delivery?.deliveryTrackingURL ?: "",
                                    subOrder.mallName ?: ""
                                )
                            )
                        }
                    }
                }
            }
        }
        // The whole list changed, so every row is redrawn instead of reporting single positions.
        notifyDataSetChanged()
    }

    /**
     * Returns the adapter's own list, not a copy, so it shows the rows from later calls to
     * setCurrentOrdersList.
     */
    fun getFilteredOrderList(): List<CurrentOrder> {
        return currentOrdersList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CurrentOrderAdapter.CurrentOrderAdapterVH {
        var lytRes = R.layout.item_current_order_green
        return when (viewType) {
            // -2 marks orders that use the green layout
            -2 -> {
                CurrentOrderAdapterVH(
                    LayoutInflater.from(context)
                        .inflate(lytRes, parent, false)
                )
            }
            else -> {
                // Every other type, including the positions that getItemViewType returns, gets the
                // plain layout.
                lytRes = R.layout.item_current_order
                CurrentOrderAdapterVH(
                    LayoutInflater.from(context)
                        .inflate(lytRes, parent, false)
                )
            }
        }
    }

    override fun getItemCount(): Int {
        return currentOrdersList.size
    }

    override fun onBindViewHolder(holder: CurrentOrderAdapter.CurrentOrderAdapterVH, position: Int) {
        holder.bindView(currentOrdersList[position])
    }

    /**
     * Statuses 4 to 7 map to -2 and the green layout. Other statuses return their own position,
     * which is never negative. For example, status 5 gives -2, while status 8 at position 3 gives
     * 3 and the plain layout.
     */
    override fun getItemViewType(position: Int): Int {
        val order = currentOrdersList[position]
        return when (order.order_status_id.toInt()) {
            in 4..5 -> {
                -2
            }
            in 6..7 -> {
                -2
            }
            else -> {
                position
            }
        }
    }

    /**
     * Holds the views of one row. It is inner so that its click handlers can reach the adapter's
     * clickListener and context.
     */
    inner class CurrentOrderAdapterVH(view: View) : RecyclerView.ViewHolder(view) {
        private val txtOrderStatus = view.findViewById<TfTextView>(R.id.txtOrderStatus)
        private val txtDeliveryDate = view.findViewById<TextView>(R.id.txtDeliveryDate)
        private val txtDeliveryTime = view.findViewById<TextView>(R.id.txtDeliveryTime)
        private val txtOrderNumber = view.findViewById<TextView>(R.id.txtOrderNumber)
        private val cancelOrderTxt = view.findViewById<TfTextView>(R.id.txtCancelOrder)
        private val viewOrderTxt = view.findViewById<TfTextView>(R.id.txtViewOrder)
        private val txtTrackOrder = view.findViewById<TfTextView>(R.id.txtTrackOrder)
        private val linksLayout = view.findViewById<LinearLayout>(R.id.linksLayout)
        /**
         * The order bound here last. Handlers read it at tap time, so a recycled holder acts on
         * its current row. It is null until bindView runs.
         */
        private var order: CurrentOrder? = null

        init {
            // Taps on an order with an empty id are ignored. The view-order handler below uses the
            // same check.
            cancelOrderTxt?.setOnClickListener {
                order?.let { ord ->
                    if (ord.order_id.isNotEmpty()) {
                        clickListener?.onCancelOrder(ord)
                    }
                }
            }

            viewOrderTxt.setOnClickListener {
                order?.let { ord ->
                    if (ord.order_id.isNotEmpty()) {
                        clickListener?.onViewOrder(ord.order_id)
                    }
                }
            }

            // An order with a delivery task is tracked on the map; otherwise the tracking URL is
            // passed on, even when empty, because missing URLs were turned into empty strings.
            txtTrackOrder?.setOnClickListener {
                order?.let { ord ->
                    val fleetLinkUrl = ord.order_tracking_url
                    if (!ord.order_task_id.isNullOrBlank()) TrackOrderActivity.startActivity(context, "order", ord.order_task_id!!)
                    else clickListener?.onFleetLinkClicked(fleetLinkUrl)
                }
            }
        }

        fun bindView(order: CurrentOrder) {
            this.order = order
            txtOrderStatus.text = order.order_status
            // Builds text such as "Order# <id> - <mall name>". An order with no mall name ends in
            // "- ".
            val strBuilder = StringBuilder()
            strBuilder.append("Order# ")
            strBuilder.append(order.order_id)
            strBuilder.append(" - ")
            strBuilder.append(order.vendor_name)
            txtOrderNumber.text = strBuilder.toString()

            // Status 8 shows cancel and status 4 shows the links row. These two checks only make
            // views visible. The status 6 check below then hides cancel and shows tracking, and
            // every other status hides tracking.
            if (order.order_status_id == 8.toShort()) {
                cancelOrderTxt.visibility = View.VISIBLE
            }
            if(order.order_status_id == 4.toShort()){
                linksLayout.visibility = View.VISIBLE
            }

            if (order.order_status_id == 6.toShort()) {
                cancelOrderTxt?.visibility = View.GONE
                txtTrackOrder?.visibility = View.VISIBLE
            } else {
                txtTrackOrder?.visibility = View.GONE
            }

            // A blank date shows nothing. Otherwise the text must match yyyy-MM-dd HH:mm:ss, or
            // parse throws a ParseException.
            txtDeliveryDate.text = if (order.deliverydate.isNotBlank()) {
                OUTPUT_DATE_FORMAT.format(INPUT_DATE_FORMAT.parse(order.deliverydate)!!)
            } else {
                ""
            }

            // Needs both ends. A start ending in 09:00:00 and an end ending in 11:30:00 give
            // "09:00 - 11:30". If either is blank, the time is empty.
            txtDeliveryTime.text = if (order.deliverydate.isNotBlank() && order.deliverydate_to.isNotBlank()) {
                val fromDate = INPUT_DATE_FORMAT.parse(order.deliverydate)!!
                val toDate = INPUT_DATE_FORMAT.parse(order.deliverydate_to)!!
                OUTPUT_TIME_FORMAT.format(fromDate) + " - " + OUTPUT_TIME_FORMAT.format(toDate)
            } else {
                ""
            }
        }
    }

    /**
     * Shared by every adapter instance. The fixed English locale keeps parsing and digits the same
     * whatever the device language.
     */
    companion object {
        private val INPUT_DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        private val OUTPUT_DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        private val OUTPUT_TIME_FORMAT = SimpleDateFormat("HH:mm", Locale.ENGLISH)
    }

    /**
     * One display row built from a suborder. The string fields hold empty text instead of null,
     * except order_task_id.
     */
    class CurrentOrder(
        var order_id: String,
        var deliverydate: String,
        var deliverydate_to: String,
        var order_status_id: Short,
        var order_status: String,
        var shopper_name: String,
        var shopping_started_date: String,
        var shopping_completed_date: String,
        var order_delivery_startdate: String,
        var order_delivery_completedate: String,
        var order_task_id: String?,
        var order_tracking_url: String,
        var vendor_name: String
    )

    /**
     * onFleetLinkClicked may receive an empty string when the suborder had no tracking URL.
     */
    interface ClickListener {
        fun onCancelOrder(order: CurrentOrder)
        fun onViewOrder(orderId: String)
        fun onFleetLinkClicked(fleetLink:String)
    }

}
