/*
 * Pairs an area string with a nullable list of LocationName entries and writes both to a Parcel.
 * Each entry uses LocationName's own writeToParcel and CREATOR. The list is encoded by hand as a
 * presence flag, a count and then the items back to back, so the writer and Creator must stay in
 * step.
 */
package com.braravia.zhapfan.viewmodels.model

import android.os.Parcel
import android.os.Parcelable

class Location(
    var area: String? = null,
    var list: MutableList<LocationName>? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(area)
        // Presence flag, then size and each item
        val list = this.list
        // A null list writes only 0. A list of two entries writes 1, then 2, then two LocationName
        // records.
        if (list == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(list.size)
            for (item in list) {
                item.writeToParcel(parcel, flags)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<Location> {
        override fun createFromParcel(parcel: Parcel): Location {
            val area = parcel.readString()
            // A flag of 0 gives a null list. An empty list has flag 1 and size 0, so it comes back
            // empty rather than null.
            val list = if (parcel.readInt() == 0) {
                null
            } else {
                val size = parcel.readInt()
                // Pre-sizes the list to the count read from the parcel.
                val items = ArrayList<LocationName>(size)
                for (i in 0 until size) {
                    items.add(LocationName.CREATOR.createFromParcel(parcel))
                }
                items
            }
            return Location(area, list)
        }

        override fun newArray(size: Int): Array<Location?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Location> = Creator()
    }
}
