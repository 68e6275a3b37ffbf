/*
 * Holds a success flag, an optional AppleUser profile and a registration-complete flag, and moves
 * them through an Android Parcel. writeToParcel writes the fields in this order: success, a
 * presence marker, the profile if present, then registration_complete. Creator.createFromParcel
 * must read them back in exactly that order.
 */
package com.braravia.zhapfan.viewmodels.model

import android.os.Parcel
import android.os.Parcelable

class AppleResponse(
    var success: Boolean = false,
    var profile: AppleUser? = null,
    var registration_complete: Boolean = false
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(if (this.success) 1 else 0)
        // A 0/1 marker comes before the profile, so the reader knows whether nested profile data
        // follows. Without it, a null profile would shift every later read.
        if (this.profile == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            this.profile?.writeToParcel(out, flags)
        }
        out.writeInt(if (this.registration_complete) 1 else 0)
    }

    class Creator : Parcelable.Creator<AppleResponse> {
        /**
         * Kotlin evaluates named arguments in the order they are written, so the reads follow the
         * write order. For example, the parcel 1,0,1 gives success true, profile null and
         * registration_complete true.
         */
        override fun createFromParcel(parcel: Parcel): AppleResponse =
            AppleResponse(
                success = parcel.readInt() != 0,
                profile = if (parcel.readInt() == 0) null else
                    AppleUser.createFromParcel(parcel),
                registration_complete = parcel.readInt() != 0
            )

        override fun newArray(size: Int): Array<AppleResponse?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AppleResponse> = Creator()
    }
}
