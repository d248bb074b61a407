/*
 * Shows transaction rows with an order label, a date, a signed amount and an optional description.
 * setTransactionsList copies the given transactions into transactionsList and redraws the list.
 * Each bind passes one Transaction to its holder, which fills four text views that were looked up
 * once in init.
 */
package za.co.garnero.onecart.adapter.refundToBank

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import za.co.garnero.onecart.R
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.model.responseModels.refundToBank.Transaction
import za.co.garnero.onecart.ui.BaseActivity

class TransactionsAdapter(val context: BaseActivity) :
    RecyclerView.Adapter<TransactionsAdapter.TransactionsListVH>() {


    /**
     * Input strings are parsed with this pattern and shown with OUTPUT_DATE_FORMAT, which keeps
     * only year, month and day; each adapter instance holds its own pair.
     */
    private val INPUT_DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
    private val OUTPUT_DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd")

    private val transactionsList: MutableList<Transaction> = mutableListOf()

    /**
     * Replaces the rows instead of appending, copying the caller's elements into the adapter's own
     * list.
     */
    fun setTransactionsList(transactionsList: List<Transaction>) {
        this.transactionsList.clear()
        this.transactionsList.addAll(transactionsList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransactionsListVH {
        return TransactionsListVH(
            LayoutInflater.from(context).inflate(
                R.layout.item_transaction, parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return transactionsList.size
    }

    override fun onBindViewHolder(holder: TransactionsAdapter.TransactionsListVH, position: Int) {
        holder.setTransactionData(transactionsList[position])
    }

    inner class TransactionsListVH(view: View) : RecyclerView.ViewHolder(view) {

        private val transID: TextView
        private val transDate: TextView
        private val transAmount: TextView
        private val transDescription: TextView

        fun setTransactionData(transaction: Transaction) {

            // an order id of "0" marks a transaction that is not tied to an order
            if (!transaction.oderID.equals("0", ignoreCase = true)) {
                transID.text = "Order #" + transaction.oderID
            } else {
                transID.text = context.getString(R.string.miscellaneous)
            }

            try {
                // On a parse failure the error is logged and the date text is left as it was.
                val date = INPUT_DATE_FORMAT.parse(transaction.tdate)
                transDate.text = OUTPUT_DATE_FORMAT.format(date)
            } catch (e: Exception) {
                Log.e("DateFormatException", e.stackTrace.toString())
            }

            // details is compared ignoring case. Debit gets a leading minus sign, while Credit and
            // any other value show the plain amount. For example, an amount of 50 is formatted by
            // Functions.formatNumber and prefixed with R, or with -R when debited.
            if (transaction.details.equals("Credit", ignoreCase = true)) {
                transAmount.text = "R" + Functions.formatNumber(transaction.amount)
            } else if (transaction.details.equals("Debit", ignoreCase = true)) {
                transAmount.text = "-R" + Functions.formatNumber(transaction.amount)
            } else {
                transAmount.text = "R" + Functions.formatNumber(transaction.amount)
            }

            // A blank description, including one made only of spaces, hides the view with GONE so
            // it takes no space in the row; otherwise the view is shown.
            if (!transaction.description.isBlank()) {
                transDescription.text = transaction.description
                transDescription.visibility = View.VISIBLE
            } else {
                transDescription.visibility = View.GONE
            }
        }

        /**
         * Views are looked up once per holder here, so each bind only sets text and visibility.
         */
        init {
            transID = view.findViewById<TextView>(R.id.txtTransOrderNumber)
            transDate = view.findViewById<TextView>(R.id.txtTransDate)
            transAmount = view.findViewById<TextView>(R.id.txtTransAmount)
            transDescription = view.findViewById<TextView>(R.id.txtTransDescription)

        }
    }
}
