/*
 * Shows cancel reasons as radio buttons in a RecyclerView and reports the chosen reason through
 * CancelReasonSelected. setCancelReasons replaces the list and rebinds the rows, and each holder
 * keeps the reason it was bound to. A lastCheckedBtn field shared by all holders lets a newly
 * checked button uncheck the previous one, which gives single selection across separate rows.
 */
package za.co.garnero.onecart.adapter.orders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import za.co.garnero.onecart.R
import za.co.garnero.onecart.model.responseModels.orders.CancelReason
import za.co.garnero.onecart.ui.BaseActivity

class CancelReasonsAdapter(private val baseActivity: BaseActivity) :
  RecyclerView.Adapter<CancelReasonsAdapter.CancelReasonsVH>() {

  private val cancelReasonsList: MutableList<CancelReason> = mutableListOf()
  var cancelReasonListener: CancelReasonSelected? = null
  var lastCheckedBtn: RadioButton? = null
  var lastCheckedPosition = -1

  fun setOrderCancelReasonListener(cancelReasonListener: CancelReasonSelected) {
    this.cancelReasonListener = cancelReasonListener
  }

  fun setCancelReasons(categoriesAdapterList: List<CancelReason>) {
    cancelReasonsList.clear()
    cancelReasonsList.addAll(categoriesAdapterList)
    notifyDataSetChanged()
  }

  /**
   * Returning the position makes every row its own view type, so a holder is never rebound to
   * another position's reason.
   */
  override fun getItemViewType(position: Int): Int {
    return position
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CancelReasonsVH {
    return CancelReasonsVH(
      LayoutInflater.from(baseActivity).inflate(
        R.layout.item_cancel_reason,
        parent,
        false
      )
    )
  }

  override fun getItemCount(): Int {
    return cancelReasonsList.size
  }

  override fun onBindViewHolder(holder: CancelReasonsVH, position: Int) {
    holder.bindReason(cancelReasonsList[holder.adapterPosition])
  }

  inner class CancelReasonsVH(view: View) : RecyclerView.ViewHolder(view) {
    var cancelReason: CancelReason? = null

    init {
      // Set once per holder, this listener fires for user taps and also for programmatic isChecked
      // changes made in bindReason and below.
      itemView.findViewById<RadioButton?>(R.id.rbReason)
        ?.setOnCheckedChangeListener { compoundButton, isChecked ->
          // Uncheck the previously selected reason so only one stays selected
          if (lastCheckedBtn != null && lastCheckedBtn!!.isChecked) {
            lastCheckedBtn?.isChecked = false
          }
          // Only a check, not an uncheck, reports a reason, and only after bindReason has set
          // cancelReason.
          if (cancelReason != null && compoundButton.isChecked) {
            cancelReasonListener?.onCancelReasonSelected(cancelReason!!)
          }
          // Records this row's button as the one to uncheck when another row is checked next.
          lastCheckedBtn = itemView.findViewById(R.id.rbReason)
        }
    }

    fun bindReason(cancelReason: CancelReason) {
      this.cancelReason = cancelReason
      itemView.findViewById<RadioButton>(R.id.rbReason).text = cancelReason.reason
      itemView.findViewById<RadioButton>(R.id.rbReason).isChecked =
        adapterPosition == lastCheckedPosition
    }
  }

  interface CancelReasonSelected {
    fun onCancelReasonSelected(reason: CancelReason)
  }
}
