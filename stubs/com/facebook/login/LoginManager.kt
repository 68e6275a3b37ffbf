// Stand-in for the Facebook SDK's LoginManager (com.facebook.android:facebook-login): a login
// always succeeds with every permission asked, for a user id kept on this install and a new token.
package com.facebook.login

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import java.util.UUID
import kotlin.random.Random

class LoginManager private constructor() {
    private var callbackManager: CallbackManager? = null

    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>) {
        callbackManager?.loginCallback = callback
        this.callbackManager = callbackManager
    }

    fun logInWithReadPermissions(fragment: Fragment, permissions: Collection<String>) {
        logIn(fragment.requireContext())
    }

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        logIn(activity)
    }

    /**
     * Clears only the current access token; the real LoginManager also clears the current profile
     * and authentication token.
     */
    fun logOut() {
        AccessToken.setCurrentAccessToken(null)
    }

    /** Answers after the caller's current work, as the real login dialog does, to the latest callback. */
    private fun logIn(context: Context) {
        val token = AccessToken(UUID.randomUUID().toString().replace("-", ""), userId(context))
        Handler(Looper.getMainLooper()).post {
            AccessToken.setCurrentAccessToken(token)
            callbackManager?.loginCallback?.onSuccess(LoginResult(token, emptySet()))
        }
    }

    private fun userId(context: Context): String {
        val sp = context.getSharedPreferences("com.facebook.login.LoginManager", 0)
        return sp.getString("user_id", null) ?: Random.nextLong(100000000000000L, 999999999999999L)
            .toString().also { sp.edit().putString("user_id", it).apply() }
    }

    companion object {
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance(): LoginManager = instance
    }
}
