/*
 * Holds a menu's dish lists, order templates and two date strings, and writes them to an Android
 * Parcel and rebuilds them from one. writeToParcel writes each list as a presence int, a size and
 * the items, then the two strings. CREATOR.createFromParcel reads the same values in the same
 * order, so a change to one method must be matched in the other. Only the main menu list puts a
 * 0/1 flag before each dish.
 */
package com.braravia.zhapfan.viewmodels.model

import android.os.Parcel
import android.os.Parcelable

class Menu(
    var menu: List<Dishes>? = null,
    var daily_special_menu: List<Dishes>? = null,
    var order_templates: List<Template>? = null,
    var cut_off_time: String? = null,
    var cater_date: String? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null list writes only 0. A present list writes 1, its size, then a 1 and the dish's
        // own fields for each dish, so two dishes give 1, 2, 1, <dish>, 1, <dish>.
        if (menu == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(menu!!.size)
            for (dish in menu!!) {
                if (dish == null) {
                    parcel.writeInt(0)
                } else {
                    parcel.writeInt(1)
                    dish.writeToParcel(parcel, flags)
                }
            }
        }

        if (daily_special_menu == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(daily_special_menu!!.size)
            // These items carry no per-item flag, so the reader calls the Dishes creator exactly
            // size times.
            for (dish in daily_special_menu!!) {
                dish.writeToParcel(parcel, flags)
            }
        }

        if (order_templates == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(order_templates!!.size)
            for (template in order_templates!!) {
                template.writeToParcel(parcel, flags)
            }
        }

        // The strings are written last and read last, after all three lists.
        parcel.writeString(cut_off_time)
        parcel.writeString(cater_date)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Menu> {
        override fun createFromParcel(parcel: Parcel): Menu {

            var menu: ArrayList<Dishes?>? = null
            var presenceFlag = parcel.readInt()
            if (presenceFlag != 0) {
                menu = arrayListOf()
                // The count is read once when the range is built, before any dish is read.
                for (i in 0 until parcel.readInt()) {
                    var hasObj = parcel.readInt()
                    if (hasObj == 0) {
                        //Object does not exist
                        menu.add(null)
                    } else {
                        //Object exists
                        menu.add(Dishes.CREATOR.createFromParcel(parcel))
                    }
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

            var order_templates: ArrayList<Template>? = null
            presenceFlag = parcel.readInt()
            if (presenceFlag != 0) {
                order_templates = arrayListOf()
                for (i in 0 until parcel.readInt()) {
                    order_templates.add(Template.CREATOR.createFromParcel(parcel))
                }
            }

            // The list is built as ArrayList<Dishes?> to follow the per-item flags and is cast to
            // the constructor's type. The last two readString calls run left to right, giving
            // cut_off_time and then cater_date.
            @Suppress("UNCHECKED_CAST")
            return Menu(
                menu as List<Dishes>?, dailyMenu, order_templates, parcel.readString(), parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Menu?> {
            return arrayOfNulls(size)
        }
    }
}
