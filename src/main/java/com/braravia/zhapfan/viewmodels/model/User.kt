/*
 * Holds a user's account and profile data, including Facebook credentials, contact details and a
 * verification code, and copies it through a Parcel. Response nests it as its profile. All
 * thirteen fields are written in declaration order and read back in that same order, with the
 * strings read by readString and the two Int fields by readInt.
 */
package com.braravia.zhapfan.viewmodels.model

import android.os.Parcel
import android.os.Parcelable

class User(
    var facebook_uid: String? = null,
    var facebook_access_token: String? = null,
    var id: String? = null,
    var first_name: String? = null,
    var last_name: String? = null,
    var password: String? = null,
    var email: String? = null,
    var mobile_number: String? = null,
    var is_email_verified: Int = 0,
    var player_id: String? = null,
    var last_order_date: String? = null,
    var verify_code: Int = 0,
    var apple_sub_id: String? = null
) : Parcelable {

    /**
     * Builds a user that holds only the Facebook uid and access token, with every other field left
     * at its default.
     */
    constructor(uid: String?, token: String?) : this() {
        facebook_uid = uid
        facebook_access_token = token
    }

    /**
     * Computed on each access. A null part shows as the text "null", so first_name "Ann" with no
     * last_name gives "Ann null".
     */
    val fullName: String get() {
        return "$first_name $last_name"
    }

    /**
     * Unlike Response, no null flags are used here, because writeString and readString carry null
     * themselves.
     */
    constructor(parcel: Parcel) : this() {
        facebook_uid = parcel.readString()
        facebook_access_token = parcel.readString()
        id = parcel.readString()
        first_name = parcel.readString()
        last_name = parcel.readString()
        password = parcel.readString()
        email = parcel.readString()
        mobile_number = parcel.readString()
        is_email_verified = parcel.readInt()
        player_id = parcel.readString()
        last_order_date = parcel.readString()
        verify_code = parcel.readInt()
        apple_sub_id = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(facebook_uid)
        parcel.writeString(facebook_access_token)
        parcel.writeString(id)
        parcel.writeString(first_name)
        parcel.writeString(last_name)
        parcel.writeString(password)
        parcel.writeString(email)
        parcel.writeString(mobile_number)
        parcel.writeInt(is_email_verified)
        parcel.writeString(player_id)
        parcel.writeString(last_order_date)
        parcel.writeInt(verify_code)
        parcel.writeString(apple_sub_id)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<User> {
        override fun createFromParcel(parcel: Parcel): User {
            return User(parcel)
        }

        override fun newArray(size: Int): Array<User?> {
            return arrayOfNulls(size)
        }
    }
}
