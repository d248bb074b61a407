package za.co.garnero.onecart.ui

/**
 * Callback for the nearest stores request; loads the closed store message.
 */
class NearestStoresCallback(
    private val activity: AddLocationActivity
) : () -> Unit {
    /**
     * Runs when the nearest stores request finishes and only fetches the closed store message.
     */
    override fun invoke() {
        activity.getClosedStoreMessage()
    }
}
