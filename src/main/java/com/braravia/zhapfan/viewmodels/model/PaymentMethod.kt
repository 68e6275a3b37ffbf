/*
 * Describes one payment option for display and selection: five non-null text fields, an image id
 * and three flags, all parceled field by field.
 */
package com.braravia.zhapfan.viewmodels.model

import android.os.Parcel
import android.os.Parcelable

class PaymentMethod(
    var title: String = "",

    var desc: String = "",

    var subtitle: String = "",

    var rightSideTitle: String = "",

    var paymentMethodType: String = "",

    var imageId: Int = 0,

    var isSelected: Boolean = false,

    var isAllowedSelection: Boolean = true,

    var isCreditsSufficient: Boolean = true
) : Parcelable {

    /**
     * The !! asserts rely on writeToParcel, which writes these properties as non-null String
     * values; a parcel built another way with a null at one of these positions throws here.
     */
    constructor(parcel: Parcel) : this(
        title         = parcel.readString()!!,
        desc          = parcel.readString()!!,
        subtitle      = parcel.readString()!!,
        rightSideTitle= parcel.readString()!!,
        paymentMethodType = parcel.readString()!!,
        imageId       = parcel.readInt(),
        isSelected    = parcel.readInt() != 0,
        isAllowedSelection = parcel.readInt() != 0,
        isCreditsSufficient = parcel.readInt() != 0
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.apply {
            writeString(title)
            writeString(desc)
            writeString(subtitle)
            writeString(rightSideTitle)
            writeString(paymentMethodType)
            writeInt(imageId)
            // Booleans travel as 1 or 0 and read back as true for any nonzero int.
            writeInt(if (isSelected) 1 else 0)
            writeInt(if (isAllowedSelection) 1 else 0)
            writeInt(if (isCreditsSufficient) 1 else 0)
        }
    }

    companion object CREATOR : Parcelable.Creator<PaymentMethod> {
        override fun createFromParcel(parcel: Parcel): PaymentMethod {
            return PaymentMethod(parcel)
        }

        override fun newArray(size: Int): Array<PaymentMethod?> {
            return arrayOfNulls(size)
        }
    }
}
