/*
 * Wraps an optional error message and an optional OrderHistory so both can pass through an Android
 * Parcel. The Parcel constructor and writeToParcel share one field order: the error first, then
 * the payload.
 */
package com.braravia.zhapfan.viewmodels.model

import android.os.Parcel
import android.os.Parcelable

class OrderHistoryData(
    var error: String? = null,

    var data: OrderHistory? = null
) : Parcelable {

    constructor(`in`: Parcel) : this(
        error = `in`.readString(),
        data = if (`in`.readInt() == 0) null else OrderHistory.CREATOR.createFromParcel(`in`)
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.apply {
            writeString(error)
            // A 0/1 flag comes before the payload so the reader knows whether OrderHistory's own
            // fields follow; when the flag is 0, nothing more is read for it.
            if (data == null) {
                writeInt(0)
            } else {
                writeInt(1)
                data!!.writeToParcel(this, flags)
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<OrderHistoryData> {
        override fun createFromParcel(parcel: Parcel): OrderHistoryData {
            return OrderHistoryData(parcel)
        }

        override fun newArray(size: Int): Array<OrderHistoryData?> {
            return arrayOfNulls(size)
        }
    }
}
