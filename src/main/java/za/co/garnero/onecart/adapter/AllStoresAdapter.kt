package za.co.garnero.onecart.adapter

import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.fragments.StorePageFragment
import za.co.garnero.onecart.model.responseModels.StoreServerless
import za.co.garnero.onecart.ui.BaseActivity

/**
 * Lists the stores of the mall selected on the home page, one per row; a tapped store opens its
 * store page on top of the home page.
 */
class AllStoresAdapter(val context: BaseActivity) : RecyclerView.Adapter<AllStoresAdapter.AllStoresVH>() {

    private var storeList: List<StoreServerless> = emptyList()
    private var mLastClickTime: Long = 0

    /**
     * Replaces the list shown, e.g. when another mall is selected.
     */
    fun setHomeStoreList(homeStoreList: List<StoreServerless>) {
        this.storeList = homeStoreList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AllStoresVH {
        val view = LayoutInflater.from(context).inflate(R.layout.item_home_all_stores, parent, false)
        return AllStoresVH(view)
    }

    override fun getItemCount(): Int {
        return storeList.size
    }

    override fun onBindViewHolder(holder: AllStoresVH, position: Int) {
        holder.setStore(storeList[position])
    }

    inner class AllStoresVH(view: View) : RecyclerView.ViewHolder(view) {
        private val imgStore: SimpleDraweeView = view.findViewById(R.id.imgStore_AllStores)
        private val txtStoreName: TfTextView = view.findViewById(R.id.txtStoreName_AllStores)
        private val txtStoreSubtitle: TfTextView = view.findViewById(R.id.txtStoreSubtitle_AllStores)

        fun setStore(store: StoreServerless) {
            imgStore.setImageURI(store.imageURL)
            txtStoreName.text = store.name
            txtStoreSubtitle.text = store.subtitle
            // A blank subtitle takes no room under the name.
            txtStoreSubtitle.visibility = if (store.subtitle.isBlank()) View.GONE else View.VISIBLE

            itemView.setOnClickListener {
                // mis-clicking prevention, using threshold of 1000 ms, so a double tap does not
                // open the store page twice
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return@setOnClickListener
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                context.pushAddFragments(StorePageFragment.getInstance(context, store), true, true)
            }
        }
    }
}
