// Stand-in for the Facebook SDK's AccessToken (com.facebook.android:facebook-core): the token of
// the signed-in Facebook user, made by the LoginManager stand-in.
package com.facebook

class AccessToken(val token: String, val userId: String) {

    companion object {
        private var current: AccessToken? = null

        @JvmStatic
        fun getCurrentAccessToken(): AccessToken? = current

        @JvmStatic
        fun setCurrentAccessToken(accessToken: AccessToken?) {
            // Memory only; the SDK also saves the token across app launches.
            current = accessToken
        }
    }
}
