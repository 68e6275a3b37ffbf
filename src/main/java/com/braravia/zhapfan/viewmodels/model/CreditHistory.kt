/*
 * Holds one credit transaction: ids, a credit amount, remark and timestamp strings, an optional
 * nested CreditTransactionType and a name, all parcelled field by field. The nested type is
 * written inline inside this record's parcel data, so its own field layout is part of this class's
 * layout.
 */
package com.braravia.zhapfan.viewmodels.model

import android.os.Parcel
import android.os.Parcelable

class CreditHistory(
    var id: Int = 0,
    var user_id: Int = 0,
    var credit_transaction_type_id: Int = 0,
    var credit: Int = 0,
    var remark: String? = null,
    var created_at: String? = null,
    var updated_at: String? = null,
    var credit_transaction_type: CreditTransactionType? = null,
    var name: String? = null
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(this.id)
        out.writeInt(this.user_id)
        out.writeInt(this.credit_transaction_type_id)
        out.writeInt(this.credit)
        out.writeString(this.remark)
        out.writeString(this.created_at)
        out.writeString(this.updated_at)
        // A 0/1 marker tells the reader whether the nested type's fields follow. A null type
        // writes only the 0.
        if (this.credit_transaction_type == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            this.credit_transaction_type?.writeToParcel(out, flags)
        }
        // name comes after the nested block, so the reader must consume the nested fields first.
        out.writeString(this.name)
    }

    class Creator : Parcelable.Creator<CreditHistory> {
        /**
         * Reads the fields in the same order as writeToParcel: four ints, three strings, the
         * marker plus an optional nested record, then name. Reordering any argument would
         * misassign every value after it.
         */
        override fun createFromParcel(parcel: Parcel): CreditHistory =
            CreditHistory(
                id = parcel.readInt(),
                user_id = parcel.readInt(),
                credit_transaction_type_id = parcel.readInt(),
                credit = parcel.readInt(),
                remark = parcel.readString(),
                created_at = parcel.readString(),
                updated_at = parcel.readString(),
                credit_transaction_type = if (parcel.readInt() == 0) null else
                    CreditTransactionType.CREATOR.createFromParcel(parcel),
                name = parcel.readString()
            )

        override fun newArray(size: Int): Array<CreditHistory?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CreditHistory> = Creator()
    }
}
