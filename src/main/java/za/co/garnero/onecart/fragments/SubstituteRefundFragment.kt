/*
 * Lets the shopper choose how missing items are substituted and where refunds go, keeping both
 * choices in fields and in the arguments bundle. The caller passes a bitmask of enabled refund
 * methods. Once the view exists, initRefundOptions shows only the enabled rows and turns that same
 * field into the chosen refund method. The click listeners set up in init then update that choice.
 * Every change is also written back into the arguments, so onCreate can restore it when the
 * fragment is rebuilt.
 */
package za.co.garnero.onecart.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import za.co.garnero.onecart.R
import za.co.garnero.onecart.ui.BaseActivity

class SubstituteRefundFragment : BaseFragment {
    companion object {
        /**
         * REFUND_* name a chosen method and ENABLE_* are bit flags, yet both are stored in
         * refundOptions; REFUND_WALLET and ENABLE_WALLET are both 1, so a value of 1 reads the
         * same under either meaning.
         */
        const val REFUND_CARD = 0
        const val REFUND_WALLET = 1
        const val ENABLE_WALLET = 1
        const val ENABLE_CARD = 2
        /**
         * These keys are shared by both constructors, onCreate and every listener that mirrors a
         * choice into the arguments.
         */
        private const val REFUND_OPTIONS_KEY = "REFUND_OPTIONS"
        private const val SUBSTITUTE_OPTION_KEY = "SUBSTITUTE_OPTION"
    }

    /**
     * Holds the enabled flags until initRefundOptions runs, and from then on holds REFUND_CARD or
     * REFUND_WALLET.
     */
    private var refundOptions: Int = 0

    /**
     * Which meaning a caller gets depends on timing: flags before the view is created, the chosen
     * method after.
     */
    val refundOption: Int
        get() = refundOptions

    /**
     * Holds one of three substitute resource strings, or "" when no context was reachable at
     * construction.
     */
    var substituteOption: String = ""
        private set

    /** The Java-style getter of substituteOption that the checkout screen calls. */
    @JvmName("substituteOptionGetter")
    fun getSubstituteOption(): String = substituteOption

    constructor() {
        setBaseActivity(activity as BaseActivity?)
        // Falls back to ENABLE_WALLET (1) when the bundle or the key is missing, so by default
        // only the wallet row is shown.
        this.refundOptions = arguments?.getInt(REFUND_OPTIONS_KEY, ENABLE_WALLET) ?: ENABLE_WALLET
        // Both fallbacks give the recommend-substitutes text, or "" when no context is available.
        this.substituteOption = arguments?.getString(
            SUBSTITUTE_OPTION_KEY,
            context?.resources?.getString(R.string.recommend_subs_to_me) ?: ""
        )
            ?: (context?.resources?.getString(R.string.recommend_subs_to_me) ?: "")
    }

    /**
     * The caller passes flags, for example ENABLE_WALLET or ENABLE_CARD = 3 to show both refund
     * rows.
     */
    constructor(baseActivity: BaseActivity, refundOptions: Int) {
        setBaseActivity(baseActivity)
        this.refundOptions = refundOptions
        this.substituteOption = baseActivity.resources.getString(R.string.recommend_subs_to_me)
        // Writes both values into the arguments so they can be read back when the fragment is recreated.
        val newArguments = arguments ?: Bundle()
        newArguments.putInt(REFUND_OPTIONS_KEY, refundOptions)
        newArguments.putString(SUBSTITUTE_OPTION_KEY, substituteOption)
        arguments = newArguments
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keys present in the bundle replace the values set by either constructor; a missing int
        // key keeps the current value through the default, and a missing string keeps it through
        // the elvis.
        arguments?.let {
            refundOptions = it.getInt(REFUND_OPTIONS_KEY, refundOptions)
            substituteOption = it.getString(SUBSTITUTE_OPTION_KEY) ?: substituteOption
        }
    }

    /**
     * Inflates without attaching to the container, because the fragment manager adds the returned
     * view itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val viewHolder = inflater.inflate(R.layout.fragment_substitute_refund, container, false)
        return viewHolder
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initRefundOptions runs first, while refundOptions still holds flags; init only installs
        // listeners, which later replace it with a choice.
        initRefundOptions()
        init()
    }

    private fun initRefundOptions() {

        // Wallet and card both start checked, and the branches below clear whichever is not
        // chosen; with flags 0 both end cleared, so no refund button is checked.
        requireView().findViewById<RadioButton>(R.id.rbtnRefundWallet).isChecked = true
        requireView().findViewById<RadioButton>(R.id.rbtnRefundCard).isChecked = true
        requireView().findViewById<RadioButton>(R.id.rbtnRefundWakanda).isChecked = false

        // refundOptions is overwritten below, so keep the enabled flags it came in with
        val enabledOptions = this.refundOptions

        // This check must come before the card check, because the card branch reads the
        // REFUND_CARD value set here. Flags 2 give wallet hidden and choice REFUND_CARD (0). Flags
        // 0 give REFUND_CARD here and then REFUND_WALLET below. Flags 1 and 3 give REFUND_WALLET
        // here.
        if ((enabledOptions and ENABLE_WALLET) == ENABLE_WALLET) {
            requireView().findViewById<View>(R.id.separatorRefundWallet).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llRefundWallet).visibility =
                View.VISIBLE
            requireView().findViewById<RadioButton>(R.id.rbtnRefundCard).isChecked = false
            requireView().findViewById<RadioButton>(R.id.rbtnRefundWakanda).isChecked = false
            refundOptions = REFUND_WALLET
            // Mirrors the choice into the arguments, as every later change to refundOptions does.
            arguments?.putInt(REFUND_OPTIONS_KEY, refundOptions)
        } else {
            requireView().findViewById<View>(R.id.separatorRefundWallet).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llRefundWallet).visibility = View.GONE
            requireView().findViewById<RadioButton>(R.id.rbtnRefundWallet).isChecked = false
            refundOptions = REFUND_CARD
            arguments?.putInt(REFUND_OPTIONS_KEY, refundOptions)
        }
        // Tests enabledOptions because refundOptions now holds a choice: flags 3 reach here with
        // refundOptions 1 but enabledOptions 3, so the card bit is still seen as set.
        if ((enabledOptions and ENABLE_CARD) == ENABLE_CARD) {
            requireView().findViewById<View>(R.id.separatorRefundCard).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llRefundCard).visibility =
                View.VISIBLE
            requireView().findViewById<RadioButton>(R.id.rbtnRefundWakanda).isChecked = false
        } else {
            requireView().findViewById<View>(R.id.separatorRefundCard).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.llRefundCard).visibility = View.GONE
            requireView().findViewById<RadioButton>(R.id.rbtnRefundCard).isChecked = false
            // Only a REFUND_CARD left by the wallet branch is moved; with flags 1 refundOptions is
            // already REFUND_WALLET and stays so.
            if (refundOptions == REFUND_CARD) {
                refundOptions = REFUND_WALLET
                arguments?.putInt(REFUND_OPTIONS_KEY, refundOptions)
            }
        }

        // The Wakanda refund option is always hidden
        requireView().findViewById<View>(R.id.separatorRefundWakanda).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llRefundWakanda).visibility = View.GONE
        requireView().findViewById<RadioButton>(R.id.rbtnRefundWakanda).isChecked = false

    }

    private fun init() {

        // Only the first substitute button starts checked; substituteOption keeps whatever the
        // constructor or onCreate gave it.
        requireView().findViewById<RadioButton>(R.id.rbtnSubstitute1).isChecked = true
        requireView().findViewById<RadioButton>(R.id.rbtnSubstitute2).isChecked = false
        requireView().findViewById<RadioButton>(R.id.rbtnSubstitute3).isChecked = false

        // Each substitute listener checks its own button and clears the other two, so exactly one
        // stays checked. It then stores the matching resource string and mirrors it into the
        // arguments. The !! on baseActivityInstance throws if no base activity was set.
        val onChooseSubstitute1: View.OnClickListener = View.OnClickListener {
            requireView().findViewById<RadioButton>(R.id.rbtnSubstitute1).isChecked = true
            requireView().findViewById<RadioButton>(R.id.rbtnSubstitute2).isChecked = false
            requireView().findViewById<RadioButton>(R.id.rbtnSubstitute3).isChecked = false
            substituteOption = baseActivityInstance!!.resources.getString(R.string.recommend_subs_to_me)
            arguments?.putString(SUBSTITUTE_OPTION_KEY, substituteOption)
        }

        val onChooseSubstitute2: View.OnClickListener = View.OnClickListener {
            requireView().findViewById<RadioButton>(R.id.rbtnSubstitute1).isChecked = false
            requireView().findViewById<RadioButton>(R.id.rbtnSubstitute2).isChecked = true
            requireView().findViewById<RadioButton>(R.id.rbtnSubstitute3).isChecked = false
            substituteOption = baseActivityInstance!!.resources.getString(R.string.choose_subs_for_me)
            arguments?.putString(SUBSTITUTE_OPTION_KEY, substituteOption)
        }

        val onChooseSubstitute3: View.OnClickListener = View.OnClickListener {
            requireView().findViewById<RadioButton>(R.id.rbtnSubstitute1).isChecked = false
            requireView().findViewById<RadioButton>(R.id.rbtnSubstitute2).isChecked = false
            requireView().findViewById<RadioButton>(R.id.rbtnSubstitute3).isChecked = true
            substituteOption = baseActivityInstance!!.resources.getString(R.string.no_subs)
            arguments?.putString(SUBSTITUTE_OPTION_KEY, substituteOption)
        }

        // The refund listeners switch only between wallet and card, keeping the hidden Wakanda
        // button unchecked.
        val onChooseRefundWallet: View.OnClickListener = View.OnClickListener {
            requireView().findViewById<RadioButton>(R.id.rbtnRefundWallet).isChecked = true
            requireView().findViewById<RadioButton>(R.id.rbtnRefundCard).isChecked = false
            requireView().findViewById<RadioButton>(R.id.rbtnRefundWakanda).isChecked = false
            refundOptions = REFUND_WALLET
            arguments?.putInt(REFUND_OPTIONS_KEY, refundOptions)
        }

        val onChooseRefundCard: View.OnClickListener = View.OnClickListener {
            requireView().findViewById<RadioButton>(R.id.rbtnRefundWallet).isChecked = false
            requireView().findViewById<RadioButton>(R.id.rbtnRefundCard).isChecked = true
            requireView().findViewById<RadioButton>(R.id.rbtnRefundWakanda).isChecked = false
            refundOptions = REFUND_CARD
            arguments?.putInt(REFUND_OPTIONS_KEY, refundOptions)
        }

        // Each row and its radio button share one listener, so a tap anywhere in the row picks the
        // same option.
        requireView().findViewById<LinearLayout>(R.id.llSubstitute1)
            .setOnClickListener(onChooseSubstitute1)
        requireView().findViewById<LinearLayout>(R.id.llSubstitute2)
            .setOnClickListener(onChooseSubstitute2)
        requireView().findViewById<LinearLayout>(R.id.llSubstitute3)
            .setOnClickListener(onChooseSubstitute3)
        requireView().findViewById<RadioButton>(R.id.rbtnSubstitute1)
            .setOnClickListener(onChooseSubstitute1)
        requireView().findViewById<RadioButton>(R.id.rbtnSubstitute2)
            .setOnClickListener(onChooseSubstitute2)
        requireView().findViewById<RadioButton>(R.id.rbtnSubstitute3)
            .setOnClickListener(onChooseSubstitute3)

        // Listeners are attached even to rows that initRefundOptions set to GONE; such views
        // receive no clicks, so a hidden method cannot be chosen by tapping.
        requireView().findViewById<LinearLayout>(R.id.llRefundWallet)
            .setOnClickListener(onChooseRefundWallet)
        requireView().findViewById<RadioButton>(R.id.rbtnRefundWallet)
            .setOnClickListener(onChooseRefundWallet)
        requireView().findViewById<LinearLayout>(R.id.llRefundCard)
            .setOnClickListener(onChooseRefundCard)
        requireView().findViewById<RadioButton>(R.id.rbtnRefundCard)
            .setOnClickListener(onChooseRefundCard)
    }
}
