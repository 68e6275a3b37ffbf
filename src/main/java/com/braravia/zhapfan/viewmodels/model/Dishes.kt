/*
 * Holds one dish's details (name, type, price, selection state, plate codes and quantity counters)
 * and converts it to and from an Android Parcel. writeToParcel writes the fields in constructor
 * order, and Creator.createFromParcel reads them back in that same order, so the two must be
 * changed together. The nullable price is written with a presence flag so that null survives the
 * round trip. Booleans are written as 0/1 ints. plateCodes builds a list from either plate_code or
 * plate_codes.
 */
package com.braravia.zhapfan.viewmodels.model

import android.os.Parcel
import android.os.Parcelable

class Dishes(
    var name: String? = null,
    var dish_name: String? = null,
    var food_type: String? = null,
    var template_type: String? = null,
    var price: Float? = null,
    var isSelect: Boolean = false,
    var plate_code: String? = null,
    var daily_special_id: String? = null,
    var guest_name: String? = null,
    var image_url: String? = null,
    var id: String? = null,
    var ala_carte_price: Float = 0F,
    var quantity: Int = 0,
    var added: Int = 0,
    var removed: Int = 0,
    var is_updated: Boolean = false,
    var is_delete: Boolean = false,
    var plate_codes: List<String>? = null
) : Parcelable {

    // Splits the comma-separated plate_code when present, otherwise falls back to plate_codes
    val plateCodes: List<String>? get() {
        return if (plate_code != null) {
            // The split does no trimming, so "A1,B2" gives ["A1","B2"] while "A1, B2" gives
            // ["A1"," B2"].
            ArrayList(listOf(*plate_code!!.split(",").toTypedArray()))
        } else {
            plate_codes
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(dish_name)
        parcel.writeString(food_type)
        parcel.writeString(template_type)
        // A flag of 0 means null, and no float follows it. A flag of 1 is followed by the float.
        // The fifth constructor argument in createFromParcel checks this flag before reading.
        if (price == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeFloat(price!!)
        }
        // Each Boolean is written as 1 for true or 0 for false and read back as readInt() != 0.
        parcel.writeInt(if (isSelect) 1 else 0)
        parcel.writeString(plate_code)
        parcel.writeString(daily_special_id)
        parcel.writeString(guest_name)
        parcel.writeString(image_url)
        parcel.writeString(id)
        parcel.writeFloat(ala_carte_price)
        parcel.writeInt(quantity)
        parcel.writeInt(added)
        parcel.writeInt(removed)
        parcel.writeInt(if (is_updated) 1 else 0)
        parcel.writeInt(if (is_delete) 1 else 0)
        // A null list is written as a null marker, which createStringArrayList turns back into
        // null rather than an empty list.
        parcel.writeStringList(plate_codes)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<Dishes> {
        override fun createFromParcel(parcel: Parcel): Dishes {
            // The arguments are positional and follow the write order exactly. One extra or
            // missing read shifts every field after it.
            return Dishes(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readFloat(),
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readFloat(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.createStringArrayList()
            )
        }

        override fun newArray(size: Int): Array<Dishes?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Dishes> = Creator()
    }
}
