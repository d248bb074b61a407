/*
 * Shows a list of loyalty cards, each row with the card's image, type name, nickname and number,
 * and an Add or Edit button. setLoyaltyCardList replaces the whole list and redraws every row.
 * Tapping a row's button opens AddLoyaltyCardActivity with that row's card details and the
 * adapter's `from` string. That string is read at tap time, so a change made after binding still
 * applies.
 */
package za.co.garnero.onecart.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView

import za.co.garnero.onecart.R
import za.co.garnero.onecart.model.responseModels.LoyaltyCard
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.profile.AddLoyaltyCardActivity

class MyLoyaltyCardAdapter(val context: BaseActivity) :
    RecyclerView.Adapter<MyLoyaltyCardAdapter.LoyaltyVH>() {

    var cardList: MutableList<LoyaltyCard> = mutableListOf()
    /**
     * Clears and refills the same list object rather than replacing it, then rebinds every row,
     * since no finer change is reported.
     */
    fun setLoyaltyCardList(cardList: List<LoyaltyCard>) {
        this.cardList.clear()
        this.cardList.addAll(cardList)
        notifyDataSetChanged()
    }

    /**
     * Empty by default; setFrom and setIsFrom both write it, and each button tap passes it on to
     * AddLoyaltyCardActivity.
     */
    private var from: String = ""
    fun setFrom(from: String) {
        this.from = from
    }

    fun isFrom(): String {
        return from
    }

    fun setIsFrom(isFrom: String) {
        from = isFrom
    }

    inner class LoyaltyVH(view: View) : RecyclerView.ViewHolder(view) {
        private val txtLoyaltyCardName: TextView = view.findViewById(R.id.txtLoyaltyCardName)
        private val txtCardNumber: TextView = view.findViewById(R.id.txtCardNumber)
        private val txtAddLoyaltyCard: TextView = view.findViewById(R.id.txtAddLoyaltyCard)
        private val imgLoyaltyCard: SimpleDraweeView = view.findViewById(R.id.imgLoyaltyCards)

        /**
         * Holds the card most recently bound to this holder, so a recycled row's button opens the
         * card it currently shows.
         */
        @Volatile
        private var cardDetails: LoyaltyCard? = null

        init {
            // The listener is attached once per holder, not on each bind, and reads cardDetails
            // only when tapped.
            txtAddLoyaltyCard.setOnClickListener {
                AddLoyaltyCardActivity.launchActivity(context,
                    "${cardDetails!!.loyaltyCardType} - ${cardDetails!!.nickname}", cardDetails!!.cardNumber,
                    cardDetails!!.loyaltyCardTypeID,isFrom()
                )
            }
        }

        fun setLoyaltyCard(cardDetails: LoyaltyCard) {
            this.cardDetails = cardDetails
            this.imgLoyaltyCard.setImageURI(cardDetails.imgURL)

            // A null or whitespace-only card number counts as no card yet, e.g. "" or "  " gives
            // "Add", while "123" gives "Edit".
            this.txtAddLoyaltyCard.text =
                if ((cardDetails.cardNumber).isNullOrBlank()) "Add" else "Edit"

            // This checks only for null, so with nickname "Home" a null number shows "Home " but
            // an empty number shows "Home:".
            this.txtCardNumber.text =
                if (cardDetails.cardNumber == null) "${cardDetails.nickname} "
                else "${cardDetails.nickname}:${cardDetails.cardNumber}"
            this.txtLoyaltyCardName.text = cardDetails.loyaltyCardType
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LoyaltyVH {
        return LoyaltyVH(
            LayoutInflater.from(context)
                .inflate(R.layout.item_my_loyalty_credits_cards, parent, false)
        )
    }

    override fun onBindViewHolder(holder: LoyaltyVH, position: Int) {
        holder.setLoyaltyCard(cardList[position])
    }

    override fun getItemCount(): Int = cardList.size
}
