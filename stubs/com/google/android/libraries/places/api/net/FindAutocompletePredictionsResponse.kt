// Stand-in for the Google Places SDK's FindAutocompletePredictionsResponse
// (com.google.android.libraries.places:places).
package com.google.android.libraries.places.api.net

import com.google.android.libraries.places.api.model.AutocompletePrediction

class FindAutocompletePredictionsResponse(val autocompletePredictions: List<AutocompletePrediction>)
