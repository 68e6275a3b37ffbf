/*
 * Carries a forced-update flag and a nullable latest-version string through an Android Parcel. The
 * flag is written as 1 or 0 and read back as true for any nonzero value.
 */
package com.braravia.zhapfan.viewmodels.model

import android.os.Parcel
import android.os.Parcelable

class CheckVersion(
    var forced_update: Boolean = false,
    var latest_version: String? = null
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(if (forced_update) 1 else 0)
        out.writeString(latest_version)
    }

    class Creator : Parcelable.Creator<CheckVersion> {
        /**
         * Reads in the same order that writeToParcel writes. writeString and readString keep a
         * null version null.
         */
        override fun createFromParcel(parcel: Parcel): CheckVersion {
            return CheckVersion(
                forced_update = parcel.readInt() != 0,
                latest_version = parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<CheckVersion?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CheckVersion> = Creator()
    }
}
