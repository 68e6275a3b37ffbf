/*
 * Describes a purchasable credit package and parcels its fields in declaration order. Prices stay
 * strings, and is_available is an Int that is passed through as-is rather than converted to a
 * boolean.
 */
package com.braravia.zhapfan.viewmodels.model

import android.os.Parcel
import android.os.Parcelable

class CreditPackage(
    var id: Int = 0,
    var name: String? = null,
    var value: Int = 0,
    var normal_price: String? = null,
    var promo_price: String? = null,
    var valid_days: Int = 0,
    var is_available: Int = 0
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * This order (int, string, int, string, string, int, int) is the contract that
     * createFromParcel reads against.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(this.id)
        out.writeString(this.name)
        out.writeInt(this.value)
        out.writeString(this.normal_price)
        out.writeString(this.promo_price)
        out.writeInt(this.valid_days)
        out.writeInt(this.is_available)
    }

    class Creator : Parcelable.Creator<CreditPackage> {
        /**
         * Each read must match the type written at the same position, or later fields receive
         * misaligned values.
         */
        override fun createFromParcel(parcel: Parcel): CreditPackage =
            CreditPackage(
                id = parcel.readInt(),
                name = parcel.readString(),
                value = parcel.readInt(),
                normal_price = parcel.readString(),
                promo_price = parcel.readString(),
                valid_days = parcel.readInt(),
                is_available = parcel.readInt()
            )

        override fun newArray(size: Int): Array<CreditPackage?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CreditPackage> = Creator()
    }
}
