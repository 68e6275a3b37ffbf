/*
 * Groups a list of CreditHistory entries under a date string and parcels the list by hand. The
 * list is written as a marker followed by a count and then each entry.
 */
package com.braravia.zhapfan.viewmodels.model

import android.os.Parcel
import android.os.Parcelable

class CreditHistoryData(
    var date: String? = null,
    var data: ArrayList<CreditHistory>? = null,
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(date)
        // A null list writes only 0. An empty list writes 1,0, so null and empty stay distinct.
        // For example, two entries write 1, 2, then two CreditHistory blocks.
        if (data == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(data!!.size)
            for (item in data!!) {
                item.writeToParcel(out, flags)
            }
        }
    }

    class Creator : Parcelable.Creator<CreditHistoryData> {
        override fun createFromParcel(parcel: Parcel): CreditHistoryData {
            return CreditHistoryData(
                date = parcel.readString(),
                data = if (parcel.readInt() == 0) null else
                    parcel.readInt().let { size ->
                        ArrayList<CreditHistory>(size).apply {
                            // Reads exactly the count that was written back, so the count and the
                            // entries must stay in step.
                            repeat(size) {
                                add(CreditHistory.CREATOR.createFromParcel(parcel))
                            }
                        }
                    }
            )
        }

        override fun newArray(size: Int): Array<CreditHistoryData?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CreditHistoryData> = Creator()
    }
}
