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
 * Shows every store of the "All stores" page as a grid cell of logo and name; a tapped store opens
 * its store page.
 */
class AllStoreDetailAdapter(val context: BaseActivity, private val storeList: List<StoreServerless>) :
    RecyclerView.Adapter<AllStoreDetailAdapter.StoreDetailVH>() {

    private var mLastClickTime: Long = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreDetailVH {
        val view = LayoutInflater.from(context).inflate(R.layout.item_all_store_detail, parent, false)
        return StoreDetailVH(view)
    }

    override fun getItemCount(): Int {
        return storeList.size
    }

    override fun onBindViewHolder(holder: StoreDetailVH, position: Int) {
        holder.setStore(storeList[position])
    }

    inner class StoreDetailVH(view: View) : RecyclerView.ViewHolder(view) {
        private val imgStore: SimpleDraweeView = view.findViewById(R.id.imgStore_StoreDetail)
        private val txtStoreName: TfTextView = view.findViewById(R.id.txtStoreName_StoreDetail)

        fun setStore(store: StoreServerless) {
            imgStore.setImageURI(store.imageURL)
            // The subtitle names the store with its mall, so it is preferred over the bare name.
            txtStoreName.text = if (store.subtitle.isBlank()) store.name else store.subtitle

            itemView.setOnClickListener {
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return@setOnClickListener
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                context.pushAddFragments(StorePageFragment.getInstance(context, store), true, true)
            }
        }
    }
}
