/*
 * Holds a delivery status, sender name and sender contact, and parcels them as three strings in
 * field order.
 */
package com.braravia.zhapfan.viewmodels.model

import android.os.Parcel
import android.os.Parcelable

class OrderDelivery(var status: String? = null,
                    var sender_name: String? = null,
                    var sender_contact: String? = null) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(status)
        parcel.writeString(sender_name)
        parcel.writeString(sender_contact)
    }

    companion object CREATOR : Parcelable.Creator<OrderDelivery> {
        /**
         * Reads the strings in the order writeToParcel wrote them, so changing the order on only
         * one side mixes up status, name and contact.
         */
        override fun createFromParcel(parcel: Parcel) = OrderDelivery(
                parcel.readString(),
                parcel.readString(),
                parcel.readString())

        override fun newArray(size: Int) = arrayOfNulls<OrderDelivery?>(size)
    }
}
