/*
 * Describes a priced template with a nested list of TemplateType entries and flattens it into a
 * Parcel. Each entry is written through TemplateType's own writer and read back through its
 * CREATOR.
 */
package com.braravia.zhapfan.viewmodels.model

import android.os.Parcel
import android.os.Parcelable

class Template(
    var id: String? = null,
    var price: Float = 0f,
    var description: String? = null,
    var template: List<TemplateType>? = null
) : Parcelable {

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        price = parcel.readFloat()
        description = parcel.readString()

        // The layout is a presence flag, then a count, then that many TemplateType records. An
        // empty list writes 1 then 0 and is read back as an empty list, not as null.
        if (parcel.readInt() == 0) {
            template = null
        } else {
            val list = mutableListOf<TemplateType>()
            // The count is read once, when the range is built and before any entry is read, which
            // matches the size written ahead of the items.
            for (i in 0 until parcel.readInt()) {
                list.add(TemplateType.CREATOR.createFromParcel(parcel))
            }
            template = list
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeFloat(price)
        parcel.writeString(description)
        if(template == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(template!!.size)
            for(item in template!!) {
                item.writeToParcel(parcel, flags)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Template> {
        override fun createFromParcel(parcel: Parcel): Template {
            return Template(parcel)
        }

        override fun newArray(size: Int): Array<Template?> {
            return arrayOfNulls(size)
        }
    }

}
