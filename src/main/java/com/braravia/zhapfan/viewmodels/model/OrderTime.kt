/*
 * Parcels a date string, an integer timezone_type and a timezone string as three plain fields,
 * with no presence flags.
 */
package com.braravia.zhapfan.viewmodels.model

import android.os.Parcel
import android.os.Parcelable

class OrderTime(
    var date: String? = null,

    var timezone_type: Int = 0,

    var timezone: String? = null
) : Parcelable {

    /**
     * Reads back in the exact write order of string, int, string; a null string written by
     * writeToParcel comes back as null.
     */
    constructor(`in`: Parcel) : this(
        date = `in`.readString(),
        timezone_type = `in`.readInt(),
        timezone = `in`.readString()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.apply {
            writeString(date)
            writeInt(timezone_type)
            writeString(timezone)
        }
    }

    companion object CREATOR : Parcelable.Creator<OrderTime> {
        override fun createFromParcel(parcel: Parcel): OrderTime {
            return OrderTime(parcel)
        }

        override fun newArray(size: Int): Array<OrderTime?> {
            return arrayOfNulls(size)
        }
    }
}
