/*
 * Holds a transaction type's id, type string and purchase date, parcelled as one int and two
 * strings.
 */
package com.braravia.zhapfan.viewmodels.model

import android.os.Parcel
import android.os.Parcelable

class CreditTransactionType(
    var id: Int = 0,
    var type: String? = null,
    var purchase_date: String? = null
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * CreditHistory embeds this output inline, so changing these fields also changes
     * CreditHistory's layout.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(this.id)
        out.writeString(this.type)
        out.writeString(this.purchase_date)
    }

    class Creator : Parcelable.Creator<CreditTransactionType> {
        /**
         * Reads id, type and purchase_date in the order they were written. Null strings come back
         * null.
         */
        override fun createFromParcel(parcel: Parcel): CreditTransactionType {
            return CreditTransactionType(
                id = parcel.readInt(),
                type = parcel.readString(),
                purchase_date = parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<CreditTransactionType?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CreditTransactionType> = Creator()
    }
}
