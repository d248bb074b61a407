/*
 * Lists a delivery fee for each mall, pairing every fee-breakdown entry with the mall name looked
 * up in addressLocationsMap. The rows are built once in init into dataHolders, and binding reads
 * only that list. Replacing deliveryFeeBreakdowns afterwards does not rebuild the rows.
 */
package za.co.garnero.onecart.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.item_delivery_fee.view.*
import za.co.garnero.onecart.R
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.model.responseModels.GetAddressMalls
import za.co.garnero.onecart.ui.BaseActivity

class DeliveryFeeAdapter(
    val context: BaseActivity,
    val addressLocationsMap: Map<Int, GetAddressMalls>,
    var deliveryFeeBreakdowns: MutableMap<String, Double>
) :RecyclerView.Adapter<DeliveryFeeAdapter.AllStoresVH>(){

    class AllStoresVH(view: View): RecyclerView.ViewHolder(view)

    val dataHolders: MutableList<DataHolder> = mutableListOf()

    /**
     * Keys are mall IDs held as strings, and toInt throws NumberFormatException for a non-numeric
     * key. An ID missing from the map gives an empty name. Rows follow the map's iteration order.
     */
    init {
        dataHolders.clear()
        deliveryFeeBreakdowns.entries.forEach { (key, value) ->
            val mallName = addressLocationsMap[key.toInt()]?.name ?: ""
            dataHolders.add(DataHolder(mallName, value))
        }
    }

    class DataHolder(
        val mallName:String = "",
        val mallFee:Double = 0.0
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AllStoresVH {
        val view = LayoutInflater.from(context).inflate(R.layout.item_delivery_fee,parent,false)
        return  AllStoresVH(view)
    }

    override fun getItemCount(): Int {
        return dataHolders.size
    }

    override fun onBindViewHolder(holder: AllStoresVH, position: Int) {
        holder.itemView.txtDeliveryMallName.text = dataHolders[position].mallName
        // Only a fee of exactly 0.0 shows FREE; any other amount is shown as "R " followed by the
        // text from Functions.formatNumber.
        holder.itemView.txtDeliveryMallFee.text = if(dataHolders[position].mallFee == 0.0) "FREE" else "R ${Functions.formatNumber(dataHolders[position].mallFee)}"
    }
}
