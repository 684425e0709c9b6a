package com.miletor.basketball.redesign.adapters

import android.content.Context
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import androidx.annotation.LayoutRes
import com.google.android.gms.tasks.Tasks
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.PlacesClient
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Address suggestions for the map's search field, asked of Places autocomplete as the user types.
 * The row layout's root is a TextView, so each row shows the suggestion's full text.
 */
class PlaceArrayAdapter(
    context: Context,
    @LayoutRes layoutRes: Int,
    private val placesClient: PlacesClient,
) : ArrayAdapter<PlaceArrayAdapter.PlaceDataModel>(context, layoutRes), Filterable {

    /** One suggestion: the id that fetchPlace takes and the text shown in the list. */
    data class PlaceDataModel(val placeId: String, val fullText: String) {
        override fun toString(): String = fullText
    }

    // One token for the typing session, so Places bills the queries and the pick as one session.
    private val sessionToken = AutocompleteSessionToken.newInstance()

    private var results: List<PlaceDataModel> = emptyList()

    override fun getCount(): Int = results.size

    override fun getItem(position: Int): PlaceDataModel = results[position]

    override fun getFilter(): Filter = object : Filter() {
        // Runs on the filter's worker thread, so waiting for the Places task here does not block
        // the UI.
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val filterResults = FilterResults()
            if (constraint.isNullOrBlank()) return filterResults
            val found = predictions(constraint.toString())
            filterResults.values = found
            filterResults.count = found.size
            return filterResults
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, filterResults: FilterResults?) {
            val found = filterResults?.values as? List<PlaceDataModel>
            if (found != null && found.isNotEmpty()) {
                results = found
                notifyDataSetChanged()
            } else {
                notifyDataSetInvalidated()
            }
        }

        override fun convertResultToString(resultValue: Any?): CharSequence =
            (resultValue as? PlaceDataModel)?.fullText ?: super.convertResultToString(resultValue)
    }

    /** An unanswered or failed query gives no suggestions; the field keeps what was typed. */
    private fun predictions(query: String): List<PlaceDataModel> {
        val request = FindAutocompletePredictionsRequest.builder()
            .setQuery(query)
            .setSessionToken(sessionToken)
            .build()
        return try {
            Tasks.await(placesClient.findAutocompletePredictions(request), TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .autocompletePredictions
                .map { PlaceDataModel(it.placeId, it.getFullText(null).toString()) }
        } catch (e: ExecutionException) {
            Log.e(TAG, "Autocomplete failed for \"$query\"", e)
            emptyList()
        } catch (e: TimeoutException) {
            Log.e(TAG, "Autocomplete timed out for \"$query\"", e)
            emptyList()
        } catch (e: InterruptedException) {
            emptyList()
        }
    }

    companion object {
        private const val TAG = "PlaceArrayAdapter"
        private const val TIMEOUT_SECONDS = 60L
    }
}
