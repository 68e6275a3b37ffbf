// Stand-in for the Facebook SDK's CallbackManager (com.facebook.android:facebook-core): holds the
// login callback registered through LoginManager.
package com.facebook

import android.content.Intent
import com.facebook.login.LoginResult

class CallbackManager private constructor() {
    internal var loginCallback: FacebookCallback<LoginResult>? = null

    /**
     * The LoginManager stand-in opens no login activity, so no activity result is ever one of
     * its own: returns false, as for any result that is not a Facebook one.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = CallbackManager()
    }
}
