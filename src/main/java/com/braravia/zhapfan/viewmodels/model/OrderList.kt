/*
 * Carries a nullable list of Plates, whose entries may also be null, plus a template_type string,
 * through a Parcel. The list is written as a presence flag, then a size, then a presence flag for
 * each entry followed by that plate's own fields. The Parcel constructor replays the same sequence
 * and reads template_type last.
 */
package com.braravia.zhapfan.viewmodels.model

import android.os.Parcel
import android.os.Parcelable

class OrderList(
    var plates: MutableList<Plates?>? = null,

    var template_type: String? = null
) : Parcelable {

    constructor(`in`: Parcel) : this(
        plates = if (`in`.readInt() == 0) null else mutableListOf<Plates?>().apply {
            repeat(`in`.readInt()) {
                add(if (`in`.readInt() == 0) null else Plates.CREATOR.createFromParcel(`in`))
            }
        },
        template_type = `in`.readString()
    )

    /**
     * Appends only when the list already exists; if plates is null, the safe call makes this do
     * nothing.
     */
    fun addPlates(plates: Plates) {
        this.plates?.add(plates)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.apply {
            if (plates == null) {
                writeInt(0)
            } else {
                writeInt(1)
                // For plates [p, null] the parcel receives 1, 2, 1, then p's fields, then 0, and
                // finally template_type.
                writeInt(plates!!.size)
                plates!!.forEach {
                    if (it == null) {
                        writeInt(0)
                    } else {
                        writeInt(1)
                        it.writeToParcel(this, flags)
                    }
                }
            }
            writeString(template_type)
        }
    }

    companion object CREATOR : Parcelable.Creator<OrderList> {
        override fun createFromParcel(parcel: Parcel): OrderList {
            return OrderList(parcel)
        }

        override fun newArray(size: Int): Array<OrderList?> {
            return arrayOfNulls(size)
        }
    }
}
