// Stand-in for the Google Places SDK's Place (com.google.android.libraries.places:places): the
// fields the app asks for; a field not asked for is null.
package com.google.android.libraries.places.api.model

import com.google.android.gms.maps.model.LatLng

class Place(val id: String?, val address: String?, val latLng: LatLng?) {

    enum class Field { ID, ADDRESS, LAT_LNG }
}
