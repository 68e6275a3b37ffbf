/*
 * Holds a processing fee, a plate limit and a list of default plate codes, and writes them to a
 * Parcel as a float, an int and a string list, which the Parcel constructor reads back in that
 * order.
 */
package com.braravia.zhapfan.viewmodels.model

import android.os.Parcel
import android.os.Parcelable

class SplashDetails(val processing_fee:Float = 0f, val plate_limit:Int = 0, val default_plate_codes: List<String>? = null) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readFloat(),
        parcel.readInt(),
        parcel.createStringArrayList()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeFloat(processing_fee)
        parcel.writeInt(plate_limit)
        // A null list is written as a length of -1, and createStringArrayList turns that back into
        // null rather than an empty list.
        parcel.writeStringList(default_plate_codes)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SplashDetails> {
        override fun createFromParcel(parcel: Parcel): SplashDetails {
            return SplashDetails(parcel)
        }

        override fun newArray(size: Int): Array<SplashDetails?> {
            return arrayOfNulls(size)
        }
    }
}
