// Stand-in for the Facebook SDK's FacebookSdk (com.facebook.android:facebook-core): holds the
// application context given at start-up.
package com.facebook

import android.content.Context

object FacebookSdk {
    private var appContext: Context? = null

    /** Called once by the Application before any other Facebook call. */
    @JvmStatic
    fun sdkInitialize(context: Context) {
        appContext = context.applicationContext
    }

    @JvmStatic
    fun getApplicationContext(): Context =
        checkNotNull(appContext) { "FacebookSdk.sdkInitialize has not been called" }
}
