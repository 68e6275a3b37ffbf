/*
 * Holds a credit package purchase record (a package id string, status, user id and record id) and
 * parcels it as one string followed by three ints.
 */
package com.braravia.zhapfan.viewmodels.model

import android.os.Parcel
import android.os.Parcelable

class PurchaseCreditPackage(
    var credit_package_id: String? = null,

    var status: Int = 0,

    var user_id: Int = 0,

    var id: Int = 0
) : Parcelable {

    /**
     * The field order here must match writeToParcel exactly, because Parcel reads are positional
     * and carry no field names.
     */
    constructor(`in`: Parcel) : this(
        credit_package_id = `in`.readString(),
        status = `in`.readInt(),
        user_id = `in`.readInt(),
        id = `in`.readInt()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.apply {
            writeString(credit_package_id)
            writeInt(status)
            writeInt(user_id)
            writeInt(id)
        }
    }

    companion object CREATOR : Parcelable.Creator<PurchaseCreditPackage> {
        override fun createFromParcel(parcel: Parcel): PurchaseCreditPackage {
            return PurchaseCreditPackage(parcel)
        }

        override fun newArray(size: Int): Array<PurchaseCreditPackage?> {
            return arrayOfNulls(size)
        }
    }
}
