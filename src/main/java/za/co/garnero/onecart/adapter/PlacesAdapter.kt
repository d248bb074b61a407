/*
 * Connects an autocomplete text field to Places address predictions for South Africa. The filter's
 * performFiltering starts updateAutocompleteResults, which sends an asynchronous request and
 * attaches success and failure listeners. Each listener replaces resultList and then runs a
 * callback that notifies the view. getCount, getItem and getView read resultList rather than the
 * ArrayAdapter's own item storage, so resultList is the only data the rows show.
 */
package za.co.garnero.onecart.adapter

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.RectangularBounds
import com.google.android.libraries.places.api.model.TypeFilter
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse
import com.google.android.libraries.places.api.net.PlacesClient

class PlacesAdapter(
    context: Context, resourceId: Int,
    val placesClient: PlacesClient
) :
    ArrayAdapter<AutocompletePrediction?>(context, resourceId), Filterable {
    private var mResult: StringBuilder? = null
    /**
     * Holds the rows on display. It is swapped for a fresh list after every request, whether the
     * request succeeds or fails, and is never appended to.
     */
    var resultList: List<AutocompletePrediction> = ArrayList()
    private val TAG = "PlaceAutoAdapter"
    val mContext: Context = context
    override fun getCount(): Int {
        return resultList.size
    }

    /**
     * Reads from resultList by index. A position past its size throws instead of returning null.
     */
    override fun getItem(position: Int): AutocompletePrediction ? {
        return resultList[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The base adapter inflates or reuses the resourceId row and fills it through getItem. The
        // layout must contain android.R.id.text1, and that text is then replaced with the
        // prediction's unstyled full text, because a null style adds no spans.
        val row = super.getView(position, convertView, parent)
        val item = getItem(position)
        val textView = row.findViewById<TextView>(android.R.id.text1)
        textView.text = item?.getFullText(null)
        return row
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults? {
                val results = FilterResults()
                // A null constraint, as happens when the field is cleared, sends no request and
                // returns empty results.
                if (constraint != null) {
                    // The request is asynchronous, so this block runs later from the task
                    // listener. The returned results hold only whatever the callback had already
                    // set by the time performFiltering returns.
                    updateAutocompleteResults(constraint) {
                        results.values = resultList
                        results.count = resultList.size
                        if (resultList.size > 0) {
                            notifyDataSetChanged()
                        } else {
                            notifyDataSetInvalidated()
                        }
                    }
                }
                return results
            }

            /**
             * A count above zero refreshes the rows; zero or null results invalidate the list.
             */
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                if (results != null && results.count > 0) {
                    notifyDataSetChanged()
                } else {
                    notifyDataSetInvalidated()
                }
            }

            /**
             * When a row is picked, the field receives the prediction's full text rather than the
             * object's toString.
             */
            override fun convertResultToString(resultValue: Any): CharSequence {
                return if (resultValue is AutocompletePrediction) {
                    resultValue.getFullText(null)
                } else {
                    super.convertResultToString(resultValue)
                }
            }
        }
    }

    private fun updateAutocompleteResults(
        constraint: CharSequence,
        completedCallback: () -> Unit
    ) {
        // A new list on each call keeps a response from mixing with the rows of an earlier query.
        val tempList = ArrayList<AutocompletePrediction>()
        val bounds = RectangularBounds.newInstance(
            LatLng(16.3449768409, -34.8191663551),
            LatLng(32.830120477, -22.0913127581)
        )
        // Create a new token for the autocomplete session. Pass this to FindAutocompletePredictionsRequest.
        val token = AutocompleteSessionToken.newInstance()

        // Use the builder to create a FindAutocompletePredictionsRequest.
        val request =
            FindAutocompletePredictionsRequest.builder() // Call either setLocationBias() OR setLocationRestriction().
                .setLocationBias(bounds)
                .setCountry("ZA")
                .setTypeFilter(TypeFilter.ADDRESS )
                .setSessionToken(token)
                .setQuery(constraint.toString())
                .build()
        val autocompletePredictions = placesClient.findAutocompletePredictions(request)

        autocompletePredictions.addOnSuccessListener { response: FindAutocompletePredictionsResponse ->
            tempList.addAll(response.autocompletePredictions)
            // A successful response replaces resultList completely, and callbacks then notify the
            // view.
            resultList = tempList
            completedCallback()
        }
        // Only an ApiException has its status code logged. Other failures go straight to clearing
        // the list.
        autocompletePredictions.addOnFailureListener { exception: Exception ->
            if (exception is ApiException) {
                val apiException = exception
                Log.e(
                    TAG,
                    "Place not found: " + apiException.statusCode
                )
            }
            // On failure resultList becomes empty and completedCallback signals the change, so the
            // view drops the previous rows.
            resultList = tempList
            completedCallback()
        }
    }
}
