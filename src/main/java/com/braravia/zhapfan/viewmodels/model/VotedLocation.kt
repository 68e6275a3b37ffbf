/*
 * Pairs a location id with a location name and passes both through a Parcel as two strings.
 */
package com.braravia.zhapfan.viewmodels.model

import android.os.Parcel
import android.os.Parcelable

class VotedLocation(var location_id: String? = null, var location: String? = null) : Parcelable {

    init {
        // location starts out as a copy of location_id when none is given
        location = location ?: location_id
    }

    /**
     * The init block runs inside this() before location_id is assigned here, so location stays
     * null for objects made this way.
     */
    constructor(locationId: String) : this() {
        location_id = locationId
    }

    /**
     * If the name read from the parcel is null, init replaces it with the id. After a round trip,
     * a location written as null therefore equals location_id.
     */
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(location_id)
        parcel.writeString(location)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VotedLocation> {
        override fun createFromParcel(parcel: Parcel): VotedLocation {
            return VotedLocation(parcel)
        }

        override fun newArray(size: Int): Array<VotedLocation?> {
            return arrayOfNulls(size)
        }
    }
}
