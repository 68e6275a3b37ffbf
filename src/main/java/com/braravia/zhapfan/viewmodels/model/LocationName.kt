/*
 * Describes one location: name, address, coordinates, delivery fee, delivery window and related
 * ids. It writes these to a Parcel field by field. createFromParcel passes its reads positionally
 * to the constructor, so the order, type and count of fields must match writeToParcel exactly.
 * Location writes these records inline, so a mismatch here corrupts every later entry in that
 * list.
 */
package com.braravia.zhapfan.viewmodels.model

import android.os.Parcel
import android.os.Parcelable

class LocationName(
    var name: String? = null,
    var isSelected: Boolean? = null,
    var id: String? = null,
    var address: String? = null,
    var vendor_id: Int = 0,
    var postcode: Int = 0,
    var longitude: Float = 0F,
    var latitude: Float = 0F,
    var delivery_fee: Float = 0F,
    var area_id: Int = 0,
    var area: String? = null,
    var pickup_location: String? = null,
    var delivery_time_start: String? = null,
    var delivery_time_end: String? = null,
    var distance: String? = null,
    var unit_no: String? = null,
    var is_door_delivery: Int = 0
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        // The nullable isSelected takes one int when null (0) and two ints otherwise: true writes
        // 1,1 and false writes 1,0.
        isSelected?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: run {
            parcel.writeInt(0)
        }
        parcel.writeString(id)
        parcel.writeString(address)
        parcel.writeInt(vendor_id)
        parcel.writeInt(postcode)
        // Longitude is written before latitude, matching the constructor's parameter order.
        parcel.writeFloat(longitude)
        parcel.writeFloat(latitude)
        parcel.writeFloat(delivery_fee)
        parcel.writeInt(area_id)
        parcel.writeString(area)
        parcel.writeString(pickup_location)
        parcel.writeString(delivery_time_start)
        parcel.writeString(delivery_time_end)
        parcel.writeString(distance)
        parcel.writeString(unit_no)
        // is_door_delivery is written as a plain int, not turned into a 0/1 flag.
        parcel.writeInt(is_door_delivery);
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<LocationName> {
        override fun createFromParcel(parcel: Parcel): LocationName {
            return LocationName(
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readFloat(),
                parcel.readFloat(),
                parcel.readFloat(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<LocationName?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LocationName> = Creator()
    }
}
