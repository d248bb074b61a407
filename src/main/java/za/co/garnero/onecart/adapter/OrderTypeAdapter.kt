/*
 * Shows one card per store for a customer's order, in one of two modes. setCurrentOrderDetailsData
 * and setCompletedOrderDetailsData each store their list, set isCurrentOrder and refresh every
 * row. That flag then decides the row count, which layout onCreateViewHolder inflates and which
 * bind method onBindViewHolder calls. Current-order cards list every product through one nested
 * OldOrderTypeItemAdapter. Completed-order cards split products into found, substituted and
 * sold-out sections, each with its own nested OrderTypeItemAdapter. The two lists are kept apart,
 * and each setter leaves the other list in place.
 */
package za.co.garnero.onecart.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.orders.OldOrderTypeItemAdapter
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.model.responseModels.ResultsStore
import za.co.garnero.onecart.model.responseModels.orders.VendorDetails
import za.co.garnero.onecart.ui.BaseActivity

class OrderTypeAdapter(val context: BaseActivity) : RecyclerView.Adapter<OrderTypeAdapter.StoreVH>() {


    /**
     * Stores of a completed order, read only while isCurrentOrder is false.
     */
    private var ordersList: List<VendorDetails> = ArrayList<VendorDetails>()

    /**
     * Stores of an order still in progress, read only while isCurrentOrder is true.
     */
    private var customerOrdersList: List<ResultsStore> = ArrayList<ResultsStore>()
    /**
     * Mode flag. It starts false, so before any setter runs the adapter reads the empty ordersList
     * and shows no rows.
     */
    private var isCurrentOrder:Boolean =false

    /**
     * Switches to completed mode, and notifyDataSetChanged makes the list recount and rebind every
     * row from the new data.
     */
    fun setCompletedOrderDetailsData(ordersList: List<VendorDetails>) {
        this.ordersList = ordersList
        isCurrentOrder =false
        notifyDataSetChanged()
    }

    /**
     * Switches to current-order mode and rebinds every row, just as the completed-order setter
     * does.
     */
    fun setCurrentOrderDetailsData(customerOrdersList: List<ResultsStore>) {
        this.customerOrdersList = customerOrdersList
        isCurrentOrder = true
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreVH {
        val holder: StoreVH
        // The layout is chosen from the flag when the holder is created, not per position, since
        // every row in one mode uses the same layout.
        if (isCurrentOrder){
            val v = LayoutInflater.from(context).inflate(R.layout.item_order_type_old, parent, false)
            holder = StoreVH(v)

        } else{
            val v = LayoutInflater.from(context).inflate(R.layout.item_oder_type, parent, false)
            holder = StoreVH(v)

        }


        return holder
    }

    /**
     * The count comes from whichever list the current mode reads, so it always matches the list
     * that the bind methods index into.
     */
    override fun getItemCount(): Int {
        return if(isCurrentOrder) customerOrdersList.size else ordersList.size
    }


    /**
     * Holds views from both layouts. Every lookup is nullable because findViewById returns null
     * when the inflated layout has no view with that id. Each use below goes through ?., so an
     * absent view is skipped.
     */
    class StoreVH(view: View) : RecyclerView.ViewHolder(view) {
        val txtStoreName: TextView? = view.findViewById(R.id.txtStoreName)
        val txtStorePrice: TextView? = view.findViewById(R.id.txtStorePrice)
        val imgStore: SimpleDraweeView? = view.findViewById(R.id.imgStore)

        val llFoundItems: LinearLayout? = view.findViewById(R.id.llFoundItems)
        val rvFoundItems: RecyclerView? = view.findViewById(R.id.rvFoundItems)
        val txtFoundItemsCount: TextView? = view.findViewById(R.id.txtFoundItemsCount)
        val txtFoundItemsTotal: TextView? = view.findViewById(R.id.txtFoundItemsTotal)


        val llSubstituted: LinearLayout? = view.findViewById(R.id.llSubstituted)
        val rvSubstitutedItems: RecyclerView? = view.findViewById(R.id.rvSubstitutedItems)
        val txtSubItemsCount: TextView? = view.findViewById(R.id.txtSubItemsCount)
        val txtSubItemsTotal: TextView? = view.findViewById(R.id.txtSubItemsTotal)


        val llOutOfStock: LinearLayout? = view.findViewById(R.id.llOutOfStock)
        val rvOutOfStockItems: RecyclerView? = view.findViewById(R.id.rvOutOfStockItems)
        val txtOutOfStockItemsCount: TextView? = view.findViewById(R.id.txtOutOfStockItemsCount)
        val txtOutOfStockItemsTotal: TextView? = view.findViewById(R.id.txtOutOfStockItemsTotal)

        val rvOrderItemList: RecyclerView? = view.findViewById(R.id.rvOrderItemList)
    }

    override fun onBindViewHolder(holder: StoreVH, position: Int) {
        if(isCurrentOrder){
            bindCurrentOrderView(holder, position)
        }else{
            bindCompletedOrderViews(holder, position)
        }

    }

    private fun bindCurrentOrderView(holder: StoreVH, position: Int) {

        holder.imgStore?.setImageURI(customerOrdersList.get(position).storeImage);
        // The header puts the product count in brackets, so a store named Deli with 4 products
        // reads "Deli(4 items)".
        holder.txtStoreName?.text = customerOrdersList.get(position).name + "(" + customerOrdersList.get(position).products.size + " items)";
        holder.txtStorePrice?.text = "R" + Functions.formatNumber(customerOrdersList.get(position).storeTotal);

        // A fresh layout manager and nested adapter are attached on every bind, so a recycled
        // holder shows this store's products and not the previous one's.
        holder.rvOrderItemList?.layoutManager = LinearLayoutManager(context);
        holder.rvOrderItemList?.adapter = OldOrderTypeItemAdapter(context, customerOrdersList.get(position).products)

        holder.txtStorePrice?.text  = "R" + Functions.formatNumber(customerOrdersList.get(position).storeTotal)
    }

    private fun bindCompletedOrderViews(holder: StoreVH, position: Int) {
        holder.imgStore?.setImageURI(ordersList.get(position).imageURL);



        // A null section counts as zero. For example, 3 found, null substituted and 2 sold out
        // give itemCount 5 and a header such as "Deli(5 items)".
        var foundItemCount = if (ordersList!!.get(position).foundItems == null) 0 else ordersList!!.get(position).foundItems!!.size;
        var substitutedItemCount = if (ordersList!!.get(position).substitutedItems == null) 0 else ordersList!!.get(position).substitutedItems!!.size;
        var outOfStockItemCount = if (ordersList!!.get(position).outOfStockItems == null) 0 else ordersList!!.get(position).outOfStockItems!!.size;


        var itemCount = foundItemCount + substitutedItemCount + outOfStockItemCount;

        holder.txtStoreName?.text = ordersList!!.get(position).name + "(" + itemCount + " items)";


        // The card price uses subTotal, not the sum of the three section totals.
        holder.txtStorePrice?.text = "R" + Functions.formatNumber(ordersList!!.get(position).subTotal);
        // Each nested list gets its own new layout manager, because a layout manager can serve
        // only one RecyclerView.
        holder.rvFoundItems?.layoutManager = LinearLayoutManager(context);
        holder.rvSubstitutedItems?.layoutManager = LinearLayoutManager(context);
        holder.rvOutOfStockItems?.layoutManager = LinearLayoutManager(context);

        // A section is hidden when its list is null or empty. Visibility is set back to VISIBLE
        // when the store has items for it, so a recycled holder shows that section again.
        if (ordersList!!.get(position).foundItems != null) {
            // The count and total are written even for an empty list. The branch below then hides
            // the section, so that text is not seen.
            holder.txtFoundItemsCount?.text = "Found items (" + ordersList!!.get(position).foundItems!!.size + ")"

            holder.txtFoundItemsTotal?.text = "R " + Functions.formatNumber(ordersList!!.get(position).foundTotal)


            if (ordersList!!.get(position).foundItems!!.isNotEmpty()) {
                // The ListType passed here decides which row layout the nested adapter inflates
                // for this section.
                holder.rvFoundItems?.adapter = OrderTypeItemAdapter(context, OrderTypeItemAdapter.ListType.FOUND_ITEMS_VIEW, ordersList!!.get(position).foundItems!!)
                holder.rvFoundItems?.visibility = View.VISIBLE;
                holder.llFoundItems?.visibility = View.VISIBLE;

            } else {
                holder.rvFoundItems?.visibility = View.GONE;
                holder.llFoundItems?.visibility = View.GONE;
            }
        } else {
            holder.rvFoundItems?.visibility = View.GONE;
            holder.llFoundItems?.visibility = View.GONE;
        }


        // Same pattern as the found items: the text is set when the list exists, and the rows and
        // container are shown only when it has entries.
        if (ordersList!!.get(position).substitutedItems != null) {
            holder.txtSubItemsCount?.text = "Substituted items (" + ordersList!!.get(position).substitutedItems!!.size + ")"
            holder.txtSubItemsTotal?.text = "R " + Functions.formatNumber(ordersList!!.get(position).substitutedTotal)

            if (ordersList!!.get(position).substitutedItems!!.isNotEmpty()) {
                holder.rvSubstitutedItems?.adapter = OrderTypeItemAdapter(context, OrderTypeItemAdapter.ListType.SUBSTITUTED_ITEMS_VIEW, ordersList!!.get(position).substitutedItems!!)
                holder.rvSubstitutedItems?.visibility = View.VISIBLE;
                holder.llSubstituted?.visibility = View.VISIBLE;

            } else {
                holder.rvSubstitutedItems?.visibility = View.GONE;
                holder.llSubstituted?.visibility = View.GONE;
            }
        } else {
            holder.rvSubstitutedItems?.visibility = View.GONE;
            holder.llSubstituted?.visibility = View.GONE;
        }

        // The sold-out section follows the same null and empty checks as the two sections above.
        if (ordersList!!.get(position).outOfStockItems != null) {
            holder.txtOutOfStockItemsCount?.text = "Sold out items (" + ordersList!!.get(position).outOfStockItems!!.size + ")"

            holder.txtOutOfStockItemsTotal?.text = "R " + Functions.formatNumber(ordersList!!.get(position).outOfStockTotal)

            if (ordersList!!.get(position).outOfStockItems!!.isNotEmpty()) {
                holder.rvOutOfStockItems?.adapter = OrderTypeItemAdapter(context, OrderTypeItemAdapter.ListType.OUT_OF_STOCK_ITEMS_VIEW, ordersList!!.get(position).outOfStockItems!!)
                holder.rvOutOfStockItems?.visibility = View.VISIBLE;
                holder.llOutOfStock?.visibility = View.VISIBLE;

            } else {
                holder.rvOutOfStockItems?.visibility = View.GONE;
                holder.llOutOfStock?.visibility = View.GONE;
            }
        } else {
            holder.rvOutOfStockItems?.visibility = View.GONE;
            holder.llOutOfStock?.visibility = View.GONE;
        }

    }

}
