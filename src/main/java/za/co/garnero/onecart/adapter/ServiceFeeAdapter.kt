/*
 * Shows each ResultsStore's name in an item_service_fee row. The list is fixed when the adapter is
 * built, and rows have no click handling.
 */
package za.co.garnero.onecart.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.item_service_fee.view.*
import za.co.garnero.onecart.R
import za.co.garnero.onecart.model.responseModels.ResultsStore
import za.co.garnero.onecart.ui.BaseActivity

class ServiceFeeAdapter(val context: BaseActivity, val resultsStoreList: List<ResultsStore>) :
    RecyclerView.Adapter<ServiceFeeAdapter.AllStoresVH>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AllStoresVH {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(context).inflate(R.layout.item_service_fee, parent, false)
        return AllStoresVH(view)
    }

    override fun getItemCount(): Int {
        return resultsStoreList.size
    }

    override fun onBindViewHolder(holder: AllStoresVH, position: Int) {
        holder.itemView.txtServiceFeeName.text = resultsStoreList[position].name

    }

    /**
     * Caches no views; onBindViewHolder finds the text view through itemView on every bind.
     */
    class AllStoresVH(view: View) : RecyclerView.ViewHolder(view) {

    }

}
