/*
 * Holds a past order with its plates, daily specials, fees, totals, building, delivery details,
 * coordinates and a selection flag, and writes it to and rebuilds it from an Android Parcel.
 * writeToParcel writes every field in a fixed order. It puts a 0/1 int before each nullable list,
 * nested object and Float, and it writes booleans as ints. CREATOR.createFromParcel reads the
 * values back in that order through positional constructor arguments. isDelivered and
 * plateSpecialNumberText derive display values from the stored fields.
 */
package com.braravia.zhapfan.viewmodels.model

import android.os.Parcel
import android.os.Parcelable

class OrderHistory(
    var plates: MutableList<Plates>? = null,
    var daily_specials: MutableList<Dishes>? = null,
    var building_id: String? = null,
    var order_total: Float = 0f,
    var delivery_fee: Float = 0f,
    val processing_fee: Float = 0f,
    var order_number: String? = null,
    var order_id: String? = null,
    var created_at: OrderTime? = null,
    var share_code: String? = null,
    var vendor_id: String? = null,
    var is_update_required: Boolean = false,
    var status: Int = 0,
    var app_version: String? = null,
    var cater_date: String? = null,
    var building: LocationName? = null,
    var is_delivered: Int = 0,
    var promo_code: String? = null,
    var order_discount: Float = 0f,
    var order_total_amount: Float = 0f,
    var order_total_credit: Float = 0f,
    var payment_type: Int = 0,
    var unit_no: String? = null,
    var address: String? = null,
    var delivery: OrderDelivery? = null,
    var isSelected: Boolean = false,
    var longitude: Float? = null,
    var latitude: Float? = null
) : Parcelable {
    /**
     * True only when is_delivered is exactly 1; 0, 2 or any other value gives false.
     */
    val isDelivered: Boolean
        get() = is_delivered == 1

    /**
     * Counts one per plate plus every plate code of each daily special, e.g. 2 plates and specials
     * with 3 and 1 codes give "6 Plates". Exactly 1 gives "1 Plate", and 0 gives "0 Plate". A
     * special whose plateCodes is null adds nothing.
     */
    val plateSpecialNumberText: String
        get() {
            var count = 0
            plates?.let {
                if (it.isNotEmpty()) count += it.count()
            }
            daily_specials?.let {
                if (it.isNotEmpty()) for (i in it.indices) {
                    count += it[i].plateCodes?.size ?: 0
                }
            }
            return "$count${if (count > 1) " Plates" else " Plate"}"
        }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A list is written as a presence flag, its size, then each element with no per-item flag,
        // so two plates give 1, 2, <plate>, <plate>.
        if (plates == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(plates!!.size)
            for (plate in plates!!) {
                plate.writeToParcel(parcel, flags)
            }
        }

        if (daily_specials == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(daily_specials!!.size)
            for (dish in daily_specials!!) {
                dish.writeToParcel(parcel, flags)
            }
        }

        parcel.writeString(building_id)
        parcel.writeFloat(order_total)
        parcel.writeFloat(delivery_fee)
        parcel.writeFloat(processing_fee)
        parcel.writeString(order_number)
        parcel.writeString(order_id)

        // A nested object is written as 1 followed by its own fields, or as just 0 when null, so
        // the reader knows whether to call the matching creator.
        if (created_at == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            created_at!!.writeToParcel(parcel, flags)
        }

        parcel.writeString(share_code)
        parcel.writeString(vendor_id)
        // Booleans are written as ints, and the reader treats any nonzero value as true.
        parcel.writeInt(if (is_update_required) 1 else 0)
        parcel.writeInt(status)
        parcel.writeString(app_version)
        parcel.writeString(cater_date)

        if (building == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            building!!.writeToParcel(parcel, flags)
        }

        parcel.writeInt(is_delivered)
        parcel.writeString(promo_code)
        parcel.writeFloat(order_discount)
        parcel.writeFloat(order_total_amount)
        parcel.writeFloat(order_total_credit)
        parcel.writeInt(payment_type)
        parcel.writeString(unit_no)
        parcel.writeString(address)

        if (delivery == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            delivery!!.writeToParcel(parcel, flags)
        }

        // isSelected is parceled too, so a rebuilt object keeps its selection state.
        parcel.writeInt(if (isSelected) 1 else 0)

        // A nullable Float needs a flag because writeFloat has no null form: a null longitude
        // writes only 0, while 1.5 writes 1 and then 1.5.
        if (longitude == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeFloat(longitude!!)
        }

        if (latitude == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeFloat(latitude!!)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OrderHistory> {
        override fun createFromParcel(parcel: Parcel): OrderHistory {

            var plates: ArrayList<Plates>? = null
            var presenceFlag = parcel.readInt()
            if (presenceFlag != 0) {
                plates = arrayListOf()
                // The size is read once as the range bound, right after the presence flag and
                // before any plate.
                for (i in 0 until parcel.readInt()) {
                    plates.add(Plates.CREATOR.createFromParcel(parcel))
                }
            }

            var dailyMenu: ArrayList<Dishes>? = null
            presenceFlag = parcel.readInt()
            if (presenceFlag != 0) {
                dailyMenu = arrayListOf()
                for (i in 0 until parcel.readInt()) {
                    dailyMenu.add(Dishes.CREATOR.createFromParcel(parcel))
                }
            }

            // Kotlin evaluates these arguments left to right, so the reads follow the writing
            // order and each value lands in the constructor parameter at the same position. A new
            // field must go at the matching spot in the constructor, in writeToParcel and in this
            // call. Each flagged read takes the int first and reads the object or Float only when
            // it is nonzero, as for created_at, building and delivery. The last two pairs restore
            // longitude and then latitude, and each gives null when its flag is 0.
            return OrderHistory(
                plates, dailyMenu, parcel.readString(), parcel.readFloat(), parcel.readFloat(),
                parcel.readFloat(), parcel.readString(), parcel.readString(),
                if (parcel.readInt() == 0) null else OrderTime.CREATOR.createFromParcel(parcel),
                parcel.readString(),
                parcel.readString(), parcel.readInt() != 0, parcel.readInt(),
                parcel.readString(), parcel.readString(),
                if (parcel.readInt() == 0) null else LocationName.CREATOR.createFromParcel(parcel),
                parcel.readInt(),
                parcel.readString(), parcel.readFloat(), parcel.readFloat(), parcel.readFloat(),
                parcel.readInt(), parcel.readString(), parcel.readString(),
                if (parcel.readInt() == 0) null else OrderDelivery.CREATOR.createFromParcel(parcel),
                parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readFloat(),
                if (parcel.readInt() == 0) null else parcel.readFloat()
            )
        }

        override fun newArray(size: Int): Array<OrderHistory?> {
            return arrayOfNulls(size)
        }
    }
}
