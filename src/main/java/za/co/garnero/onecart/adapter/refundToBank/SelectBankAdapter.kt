/*
 * Shows a list of bank names and reports the tapped bank to a SelectedBankListener. setBanksList
 * copies the given banks into the adapter's own list and redraws it, and each holder keeps the
 * bank last bound to it.
 */
package za.co.garnero.onecart.adapter.refundToBank

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import za.co.garnero.onecart.R
import za.co.garnero.onecart.model.responseModels.refundToBank.Bank
import za.co.garnero.onecart.ui.BaseActivity

class SelectBankAdapter(val context: BaseActivity) :
    RecyclerView.Adapter<SelectBankAdapter.BankListVH>() {

    private val banksList: MutableList<Bank> = mutableListOf()
    private var selectedBankListener: SelectedBankListener? = null

    fun setOnclickListeners(selectedBankListener: SelectedBankListener) {
        this.selectedBankListener = selectedBankListener
    }

    fun setBanksList(banksList: List<Bank>) {
        this.banksList.clear()
        this.banksList.addAll(banksList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BankListVH {
        return BankListVH(
            LayoutInflater.from(context).inflate(R.layout.item_bank, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return banksList.size
    }

    override fun onBindViewHolder(holder: SelectBankAdapter.BankListVH, position: Int) {
        holder.setBankData(banksList[position])
    }

    /**
     * The holder is inner so its click handler can reach the adapter's selectedBankListener. The
     * handler is set once in init and reads the bank field at click time, so a recycled holder
     * reports the bank it was last bound to. A tap before any bind, or with no listener set, does
     * nothing.
     */
    inner class BankListVH(view: View) : RecyclerView.ViewHolder(view) {
        private val txtBankName: TextView

        private var bank: Bank? = null

        fun setBankData(bank: Bank) {
            this.bank = bank
            txtBankName.text = bank.bankName
        }

        init {
            txtBankName = view.findViewById(R.id.txtBankName)
            txtBankName.setOnClickListener {
                bank?.let { it1 -> selectedBankListener?.onClick(it1) }
            }
        }
    }

    interface SelectedBankListener {
        fun onClick(bank: Bank)
    }

}
