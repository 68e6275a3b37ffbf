/*
 * Carries the fields of a server reply, such as login flags, a token, a user profile, an error and
 * order history, and passes them between Android components as a Parcel. Parcel stores no field
 * names, so the Parcel constructor must read values in exactly the order writeToParcel writes
 * them. Each nullable nested object and the nullable Int is preceded by a 1 or 0 flag, so null
 * survives the trip.
 */
package com.braravia.zhapfan.viewmodels.model

import android.os.Parcel
import android.os.Parcelable

class Response(
    var success: Boolean = false,
    var is_exist: Boolean = false,
    var is_exists: Boolean = false,
    var token: String? = null,
    var message: String? = null,
    var status: Int? = null,
    var profile: User? = null,
    var error: Error? = null,
    var data: OrderHistory? = null,
    var verify_message: String? = null,
    var apple_sub_id: String? = null,
    var email: String? = null
) : Parcelable {

    /**
     * Starts from the all-default primary constructor and then overwrites each field from the
     * parcel. A boolean comes back true for any nonzero int.
     */
    constructor(parcel: Parcel) : this() {
        success = parcel.readInt() != 0
        is_exist = parcel.readInt() != 0
        is_exists = parcel.readInt() != 0
        token = parcel.readString()
        message = parcel.readString()
        // The flag is read first, and the second int is consumed only when the flag is nonzero. A
        // null status therefore takes one int in the parcel, and a value such as 404 takes two.
        status = if (parcel.readInt() == 0) null else parcel.readInt()
        profile = if (parcel.readInt() == 0) null else User.CREATOR.createFromParcel(parcel)
        error = if (parcel.readInt() == 0) null else Error.CREATOR.createFromParcel(parcel)
        data = if (parcel.readInt() == 0) null else OrderHistory.CREATOR.createFromParcel(parcel)
        verify_message = parcel.readString()
        apple_sub_id = parcel.readString()
        email = parcel.readString()
    }

    /**
     * Adding a field means changing this method and the Parcel constructor at the same position,
     * or every later read shifts.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (success) 1 else 0)
        parcel.writeInt(if (is_exist) 1 else 0)
        parcel.writeInt(if (is_exists) 1 else 0)
        parcel.writeString(token)
        parcel.writeString(message)
        if (status == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(status!!)
        }
        if (profile == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            profile!!.writeToParcel(parcel, flags)
        }
        if (error == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            error!!.writeToParcel(parcel, flags)
        }
        if (data == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            data!!.writeToParcel(parcel, flags)
        }
        parcel.writeString(verify_message)
        parcel.writeString(apple_sub_id)
        parcel.writeString(email)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks for a static field named CREATOR, which the name of this companion provides.
     */
    companion object CREATOR : Parcelable.Creator<Response> {
        override fun createFromParcel(parcel: Parcel): Response {
            return Response(parcel)
        }

        override fun newArray(size: Int): Array<Response?> {
            return arrayOfNulls(size)
        }
    }
}
