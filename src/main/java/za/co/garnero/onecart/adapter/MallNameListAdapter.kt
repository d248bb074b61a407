/*
 * Lists mall names as tappable cards and keeps one highlighted. Assigning mallList redraws every
 * row; each bind stores the mall in its holder and compares lastSelectedItem with the holder's
 * position to pick highlighted or plain styling. A tap records the position, reports the holder's
 * mall to the listener and redraws all rows so the highlight moves.
 */
package za.co.garnero.onecart.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import za.co.garnero.onecart.R
import za.co.garnero.onecart.model.responseModels.GetMallHome
import za.co.garnero.onecart.ui.BaseActivity

class MallNameListAdapter constructor(private val context: BaseActivity) :
    RecyclerView.Adapter<MallNameListAdapter.MallNameListVH>() {

    /**
     * The setter redraws everything on each assignment, even of the same list.
     */
    var mallList: MutableList<GetMallHome> = emptyList<GetMallHome>().toMutableList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    private var selectedMallListener: SelectedMallListener? = null
    /**
     * Starts at 0, so the first mall is highlighted before any tap.
     */
    private var lastSelectedItem: Int = 0

    interface SelectedMallListener {
        fun onMallSelected(mall: GetMallHome)
    }

    fun setSelectedMallListener(selectedMallListener: SelectedMallListener) {
        this.selectedMallListener = selectedMallListener
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MallNameListVH {
        val layoutInflater = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_mall_names, parent, false)
        return MallNameListVH(layoutInflater)
    }

    override fun getItemCount(): Int {
        return mallList.size
    }

    override fun onBindViewHolder(
        holder: MallNameListVH,
        position: Int
    ) {
        val currentPosition: Int = holder.adapterPosition

        // Uses the holder's adapter position, the same value bindMallName compares with
        // lastSelectedItem.
        holder.bindMallName(mallList[currentPosition])
    }

    inner class MallNameListVH(view: View) :
        RecyclerView.ViewHolder(view) {
        /**
         * Nullable lookups; every use goes through a safe call, so a missing view is just skipped.
         */
        val txtMallName: TextView? = view.findViewById(R.id.txtMallName)
        val cardViewMall: CardView? = view.findViewById(R.id.cardViewMall)
        var currentMall: GetMallHome? = null

        init {

            txtMallName?.setOnClickListener {
                val currentPosition: Int = adapterPosition
                // Set before the mall check, so the highlight moves even when the listener is not
                // called.
                lastSelectedItem = currentPosition
                currentMall?.let {
                    selectedMallListener?.onMallSelected(it)
                    // Rebinding every row clears the old highlight and draws the new one.
                    notifyDataSetChanged()
                }
            }
        }

        fun bindMallName(mall: GetMallHome) {
            // Lets the click handler, set once in init, report whichever mall this recycled holder
            // now shows.
            currentMall = mall
            if (lastSelectedItem == adapterPosition) {
                lastSelectedItem = adapterPosition
                cardViewMall?.background =
                    ContextCompat.getDrawable(context, R.drawable.btn_todayspecial_rectangle)
                txtMallName?.setTextColor(ContextCompat.getColor(context, R.color.white))
            } else {
                cardViewMall?.background =
                    ContextCompat.getDrawable(context, R.drawable.white_rectangle)
                txtMallName?.setTextColor(
                    ContextCompat.getColor(
                        context, R.color.dark_green
                    )
                )
            }

            txtMallName?.text = mall.mallName
        }

    }


}
