/*
 * Holds two nullable string lists, email and mobile_number, and writes them to a Parcel in that
 * order. The Creator reads them back in the same order, and a null list stays null.
 */
package com.braravia.zhapfan.viewmodels.model

import android.os.Parcel
import android.os.Parcelable

class Error(
    var email: List<String>? = null,
    var mobile_number: List<String>? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(email)
        parcel.writeStringList(mobile_number)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<Error> {
        override fun createFromParcel(parcel: Parcel): Error {
            // The first list read fills email and the second fills mobile_number, matching the
            // write order.
            return Error(parcel.createStringArrayList(), parcel.createStringArrayList())
        }

        override fun newArray(size: Int): Array<Error?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Error> = Creator()
    }
}
