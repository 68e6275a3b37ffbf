// Stand-in for the Google Places SDK's PlacesClient (com.google.android.libraries.places:places):
// searches the place list in places.json (a classpath resource beside Places.kt) instead of Google's
// server. Results come through play-services-tasks Tasks, on the main thread.
package com.google.android.libraries.places.api.net

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.Place
import org.json.JSONArray
import org.json.JSONObject

class PlacesClient internal constructor() {

    /** Places whose full text holds the query (any case), nearest the location bias first. */
    fun findAutocompletePredictions(request: FindAutocompletePredictionsRequest): Task<FindAutocompletePredictionsResponse> =
        Tasks.call {
            val query = request.query.trim().lowercase()
            val bias = request.locationBias
            val found = places().filter {
                query.isNotEmpty() && fullText(it).lowercase().contains(query) &&
                    (request.country == null || it.getString("country").equals(request.country, true))
            }.sortedBy {
                if (bias == null) 0.0 else {
                    val lat = it.getDouble("lat") - (bias.southwest.latitude + bias.northeast.latitude) / 2
                    val lng = it.getDouble("lng") - (bias.southwest.longitude + bias.northeast.longitude) / 2
                    lat * lat + lng * lng
                }
            }
            FindAutocompletePredictionsResponse(found.map { AutocompletePrediction(it.getString("id"), fullText(it)) })
        }

    /** The place with the request's id, holding only the fields asked for; fails for an unknown id. */
    fun fetchPlace(request: FetchPlaceRequest): Task<FetchPlaceResponse> =
        Tasks.call {
            // An unknown id fails the task with IllegalArgumentException, where the real client
            // fails it with an ApiException.
            val found = places().firstOrNull { it.getString("id") == request.placeId }
                ?: throw IllegalArgumentException("No place with id " + request.placeId)
            val fields = request.placeFields
            FetchPlaceResponse(
                Place(
                    if (Place.Field.ID in fields) found.getString("id") else null,
                    if (Place.Field.ADDRESS in fields) found.getString("address") else null,
                    if (Place.Field.LAT_LNG in fields) LatLng(found.getDouble("lat"), found.getDouble("lng")) else null
                )
            )
        }

    private fun fullText(place: JSONObject) = place.getString("name") + ", " + place.getString("address")

    private fun places(): List<JSONObject> {
        val text = checkNotNull(javaClass.classLoader!!.getResourceAsStream(DATA)) { "$DATA is not on the classpath" }
            .bufferedReader().use { it.readText() }
        val array = JSONArray(text)
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    private companion object {
        const val DATA = "com/google/android/libraries/places/api/places.json"
    }
}
