package com.braravia.zhapfan.views.activity

import android.app.Application
import android.content.Context
import android.util.Log
import com.facebook.FacebookSdk

/**
 * Application class named in the manifest. Analytics is not wired to a service: screens and events
 * are written to the log.
 */
class ZhapfanApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Initialised before any activity runs, because the login and logout code use
        // LoginManager.
        FacebookSdk.sdkInitialize(this)
    }

    fun sendScreen(context: Context, screen: String?) {
        Log.d(TAG, "screen: $screen (${context.javaClass.simpleName})")
    }

    fun sendEvent(category: String?, event: String?) {
        Log.d(TAG, "event: $category / $event")
    }

    companion object {
        private const val TAG = "ZhapfanApplication"
    }
}
