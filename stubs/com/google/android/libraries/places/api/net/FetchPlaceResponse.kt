// Stand-in for the Google Places SDK's FetchPlaceResponse (com.google.android.libraries.places:places).
package com.google.android.libraries.places.api.net

import com.google.android.libraries.places.api.model.Place

class FetchPlaceResponse(val place: Place)
