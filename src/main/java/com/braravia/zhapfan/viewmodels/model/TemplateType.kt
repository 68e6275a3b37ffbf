/*
 * Holds one template line with an id, a quantity and an à la carte price, and writes it to a
 * Parcel as a string, an int and a float. Template embeds these records directly in its own
 * parcel, so both methods here must keep the same order.
 */
package com.braravia.zhapfan.viewmodels.model

import android.os.Parcel
import android.os.Parcelable

class TemplateType(
    var template_type_id: String? = null,
    var quantity: Int = 0,
    var ala_carte_price: Float = 0f
) : Parcelable {

    constructor(parcel: Parcel) : this() {
        template_type_id = parcel.readString()
        quantity = parcel.readInt()
        ala_carte_price = parcel.readFloat()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(template_type_id)
        parcel.writeInt(quantity)
        parcel.writeFloat(ala_carte_price)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TemplateType> {
        override fun createFromParcel(parcel: Parcel): TemplateType {
            return TemplateType(parcel)
        }

        override fun newArray(size: Int): Array<TemplateType?> {
            return arrayOfNulls(size)
        }
    }


}
