/*
 * Models a plate in an order: its dishes, an optional Template, the dish ids, plate codes, guest
 * name, price, rice size and selection state, all transferable through a Parcel. Each nullable
 * list and the template are preceded by a 0/1 presence flag, and the lists also by their size.
 * Because of this, the Parcel constructor must read fields in exactly the order writeToParcel
 * writes them. setDishesID overwrites dishes_id with ids taken from the current dishes.
 */
package com.braravia.zhapfan.viewmodels.model

import android.os.Parcel
import android.os.Parcelable

class Plates(
    var id: String? = null,

    var dishes: List<Dishes>? = null,

    var order_template: Template? = null,

    var dishes_id: List<Int>? = null,

    var is_delete: Boolean = false,

    var price_total: Float = 0f,

    var plate_code: String? = null,

    var plate_codes: List<String>? = null,

    var guest_name: String? = null,

    var rice_size: Int = 0,

    var isSelect: Boolean = false,

    var toComparePosition: Int = 0


) : Parcelable {

    constructor(`in`: Parcel) : this(
        id = `in`.readString(),
        dishes = if (`in`.readInt() == 0) null else mutableListOf<Dishes>().apply {
            repeat(`in`.readInt()) {
                add(Dishes.CREATOR.createFromParcel(`in`))
            }
        },
        order_template = if (`in`.readInt() == 0) null else Template.CREATOR.createFromParcel(`in`),
        dishes_id = if (`in`.readInt() == 0) null else mutableListOf<Int>().apply {
            repeat(`in`.readInt()) {
                add(`in`.readInt())
            }
        },
        is_delete = `in`.readInt() != 0,
        price_total = `in`.readFloat(),
        plate_code = `in`.readString(),
        plate_codes = `in`.createStringArrayList(),
        guest_name = `in`.readString(),
        rice_size = `in`.readInt(),
        isSelect = `in`.readInt() != 0,
        toComparePosition = `in`.readInt()
    )

    /**
     * Requires dishes to be non-null, because indices!! throws otherwise. For an empty list,
     * indices is 0..-1, the loop never runs, and dishes_id becomes an empty list.
     */
    fun setDishesID() {
        val dishIds = mutableListOf<Int>()
        val indices = dishes?.indices
        var i = indices!!.first
        while (i <= indices!!.last) {
            // Dishes with a null id are skipped, so dishes_id can be shorter than dishes; dishes
            // whose ids are 3, null and 5 yield [3, 5].
            dishes!![i].id?.let {
                dishIds.add(it.toInt())
            }
            // Leaving at the last index means i is never incremented beyond indices.last.
            if (i == indices!!.last) break
            i++
        }
        dishes_id = dishIds
    }


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.apply {
            writeString(id)

            if (dishes == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(dishes!!.size)
                // The dishes entries get no per-item null flag, unlike the entries in OrderList,
                // because the element type here is non-null.
                dishes!!.forEach { it.writeToParcel(this, flags) }
            }

            if (order_template == null) {
                writeInt(0)
            } else {
                writeInt(1)
                order_template!!.writeToParcel(this, flags)
            }

            if (dishes_id == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(dishes_id!!.size)
                dishes_id!!.forEach { writeInt(it) }
            }

            writeInt(if (is_delete) 1 else 0)
            writeFloat(price_total)
            writeString(plate_code)
            // writeStringList and createStringArrayList encode and restore a null list themselves,
            // so plate_codes needs no separate presence flag.
            writeStringList(plate_codes)
            writeString(guest_name)
            writeInt(rice_size)
            writeInt(if (isSelect) 1 else 0)
            writeInt(toComparePosition)
        }
    }

    companion object CREATOR : Parcelable.Creator<Plates> {
        override fun createFromParcel(parcel: Parcel): Plates {
            return Plates(parcel)
        }

        override fun newArray(size: Int): Array<Plates?> {
            return arrayOfNulls(size)
        }
    }
}
