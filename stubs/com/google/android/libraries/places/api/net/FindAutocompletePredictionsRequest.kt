// Stand-in for the Google Places SDK's FindAutocompletePredictionsRequest
// (com.google.android.libraries.places:places).
package com.google.android.libraries.places.api.net

import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.RectangularBounds

class FindAutocompletePredictionsRequest private constructor(
    val query: String,
    val locationBias: RectangularBounds?,
    val country: String?,
    val sessionToken: AutocompleteSessionToken?
) {

    class Builder internal constructor() {
        private var query = ""
        private var locationBias: RectangularBounds? = null
        private var country: String? = null
        private var sessionToken: AutocompleteSessionToken? = null

        fun setQuery(query: String) = apply { this.query = query }
        fun setLocationBias(locationBias: RectangularBounds?) = apply { this.locationBias = locationBias }
        fun setCountry(country: String?) = apply { this.country = country }
        fun setSessionToken(sessionToken: AutocompleteSessionToken?) = apply { this.sessionToken = sessionToken }
        fun build() = FindAutocompletePredictionsRequest(query, locationBias, country, sessionToken)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
