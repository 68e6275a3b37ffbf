// Stand-in for the Google Places SDK's AutocompletePrediction
// (com.google.android.libraries.places:places).
package com.google.android.libraries.places.api.model

import android.text.style.CharacterStyle

class AutocompletePrediction(val placeId: String, private val fullText: String) {

    /** The place's name and address; the style for the matched part is not applied. */
    fun getFullText(matchStyle: CharacterStyle?): CharSequence = fullText
}
