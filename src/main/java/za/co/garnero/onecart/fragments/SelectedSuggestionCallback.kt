package za.co.garnero.onecart.fragments

/**
 * Used where a suggestion callback is required but selecting a suggestion should have no effect.
 */
internal object SelectedSuggestionCallback : (String) -> Unit {
    override fun invoke(it: String) {
        // Intentionally does nothing when a suggestion is selected
    }

}
