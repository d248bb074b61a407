/*
 * Shows a mall's home stores in a RecyclerView, with one or two stores per row depending on how
 * many there are. setMallHome swaps in a list; getItemCount picks the row count, onBindViewHolder
 * maps each row to list indices, and AllStoresVH fills a first slot and shows or hides a second.
 */
package za.co.garnero.onecart.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import za.co.garnero.onecart.R
import za.co.garnero.onecart.model.responseModels.StoreServerless
import za.co.garnero.onecart.ui.BaseActivity

class MallHomeListAdapter constructor(private val context: BaseActivity) :
    RecyclerView.Adapter<MallHomeListAdapter.AllStoresVH>() {

    /**
     * Replaced wholesale by setMallHome; the row count and the index mapping both come from its
     * size.
     */
    private var homeStoreList = emptyList<StoreServerless>().toMutableList()


    private var selectedMallListener: SelectedMallListener? = null
    private var lastSelectedItem: Int = -1

    interface SelectedMallListener {
        fun onMallhomeSelected(mall: StoreServerless)
    }

    fun setSelectedMallListener(selectedMallListener: SelectedMallListener) {
        this.selectedMallListener = selectedMallListener
    }

    fun setMallHome(homeStoreList: MutableList<StoreServerless>) {
        this.homeStoreList = homeStoreList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MallHomeListAdapter.AllStoresVH {
        val layoutInflater = LayoutInflater.from(parent.context).inflate(R.layout.item_all_stores, parent, false)
        return AllStoresVH(layoutInflater)
    }

    // Lists longer than five are shown two stores per row.
    override fun getItemCount(): Int {
        // For 7 stores, ceil(7 / 2.0) gives 4 rows; for 5 stores the count stays 5, one store per
        // row.
        return if (homeStoreList.size > 5) Math.ceil(homeStoreList.size / 2.0).toInt() else homeStoreList.size
    }



    override fun onBindViewHolder(holder: MallHomeListAdapter.AllStoresVH, position: Int) {
        val first: Int
        val second: Int
        // Equal counts mean one store per row; ceil(n / 2) equals n only for n of 0 or 1, so lists
        // above five always take the paired branch.
        if (itemCount == homeStoreList.size) {
            first = position
            // Using the list size as the second index makes the bounds check below fail, so the
            // second slot stays empty.
            second = homeStoreList.size
        } else {
            first = position * 2
            // With 7 stores, row 3 gives indices 6 and 7; 7 is out of range, so the last row shows
            // one store.
            second = position * 2 + 1
        }
            holder.setStore(homeStoreList[first],
                if (second < homeStoreList.size)
                    homeStoreList[second]
                else
                    null)

    }

    inner class AllStoresVH(view: View) : RecyclerView.ViewHolder(view) {
        private val imgAllStore: SimpleDraweeView = view.findViewById(R.id.imgAllStore)
        private val imgAllStore2: SimpleDraweeView = view.findViewById(R.id.imgAllStore2)
        private val txtAllStore: TextView = view.findViewById(R.id.txtStoreSubtitle)
        private val txtAllStore2: TextView = view.findViewById(R.id.txtStoreSubtitle2)

        fun setStore(store1: StoreServerless, store2: StoreServerless?) {
            txtAllStore.text = store1.subtitle
            imgAllStore.setImageURI(store1.imageURL)
            imgAllStore.setOnClickListener{
            }

            // Holders are recycled, so the second slot is made visible again here after an earlier
            // bind may have hidden it.
            if (store2!=null){
                txtAllStore2.text = store2.subtitle
                imgAllStore2.visibility = View.VISIBLE
                txtAllStore2.visibility = View.VISIBLE
                imgAllStore2.setImageURI(store2.imageURL)
                imgAllStore2.setOnClickListener{
                }
            }
            else{
                imgAllStore2.visibility = View.GONE
                txtAllStore2.visibility = View.GONE
            }
        }

    }





}
