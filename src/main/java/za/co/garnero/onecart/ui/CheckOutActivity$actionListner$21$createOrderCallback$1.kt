package za.co.garnero.onecart.ui

/** Callback that runs createOrder on the checkout screen. */
internal class `CheckOutActivity$actionListner$21$createOrderCallback$1`(
    private val activity: CheckOutActivity
) : Function0<Unit> {
    /**
     * Holds no state of its own and only forwards to the checkout screen's order creation.
     */
    override fun invoke() {
        activity.createOrder()
    }
}
