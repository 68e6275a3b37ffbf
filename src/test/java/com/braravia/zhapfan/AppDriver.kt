package com.braravia.zhapfan

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import backend.BackendStub
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.helpers.util.SingletonUtil
import com.braravia.zhapfan.viewmodels.model.Response
import com.braravia.zhapfan.views.activity.SplashScreenActivity
import com.google.gson.Gson
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Runs the app as a user would: the backend stand-in, the launcher activity and each screen it opens. */
object AppDriver {
    /**
     * Set by startBackend. Reading it before that throws.
     */
    lateinit var backend: BackendStub
    val context get() = RuntimeEnvironment.getApplication()

    /**
     * A fresh backend and no process-wide state left from an earlier run. Picasso's provider comes from
     * its library manifest, which an Android build merges and Robolectric does not read.
     */
    fun startBackend(): BackendStub {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Clears the static instance by reflection so isRequesting and other state can't carry
        // over between tests.
        SingletonUtil::class.java.getDeclaredField("singletonUtil").apply { isAccessible = true }.set(null, null)
        backend = BackendStub.start()
        return backend
    }

    /** A request to the backend stand-in with the saved token, as the app sends it; returns the answer's text. */
    fun http(method: String, path: String, body: String? = null): String {
        val c = URL(backend.base + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        // With no saved token the header is left out.
        CacheManagerUtil.getToken(context)?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) { c.doOutput = true; c.setRequestProperty("Content-Type", "application/json"); c.outputStream.use { it.write(body.toByteArray()) } }
        // For codes of 400 and up, inputStream throws, so the body is read from errorStream.
        return (if (c.responseCode < 400) c.inputStream else c.errorStream).readBytes().toString(Charsets.UTF_8)
    }

    /** Logs the seeded user in on the backend and saves the user and token as the login page does. */
    fun login() {
        val r = Gson().fromJson(http("POST", "user/login", """{"email":"aisyah.rahman@example.com","password":"Nasi1234"}"""), Response::class.java)
        CacheManagerUtil.saveUser(context, r.profile); CacheManagerUtil.saveToken(context, r.token)
    }

    /** Runs the main looper while the app's requests are answered, until [done] holds. */
    fun idleUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // idle runs only work already posted. Answers arrive on other threads, so the loop
            // sleeps 20 ms and polls again.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Throws IllegalStateException after timeoutMs, 15 s by default.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Lets [ms] of app time pass on the main looper. */
    fun passTime(ms: Long) = ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)

    /** Launches the splash screen and follows the activities it opens; returns the screen it settles on. */
    fun launch(intent: Intent = Intent(context, SplashScreenActivity::class.java)): Activity {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, intent).setup().get()
        println("screen: ${splash.javaClass.simpleName}")
        // Then waits until an activity has started or a dialog shows, whichever comes first.
        passTime(2000)
        idleUntil { shadowOf(context).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog()?.isShowing == true }
        return settle(splash)
    }

    /**
     * Runs the app until it has been quiet for a while: opens each activity that [from] starts, in turn,
     * and returns the last one.
     */
    fun settle(from: Activity, quietMs: Long = 700): Activity {
        var activity = from
        var quietSince = System.currentTimeMillis()
        // quietSince resets on every new activity and while a request runs. A 2 s request plus 700
        // ms of quiet returns after about 2.7 s.
        while (System.currentTimeMillis() - quietSince < quietMs) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(context).nextStartedActivity
            // nextStartedActivity takes the intent off the queue. Intents for other packages, such
            // as a chooser, are dropped without being built.
            if (next?.component != null && next.component!!.packageName == context.packageName) {
                val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
                activity = Robolectric.buildActivity(cls, next).setup().get()
                println("screen: ${cls.simpleName}")
                quietSince = System.currentTimeMillis()
            }
            if (SingletonUtil.getInstance()?.isRequesting == true) quietSince = System.currentTimeMillis()
            Thread.sleep(20)
        }
        return activity
    }

    /** Writes what [activity] shows to target/screens/[name].png. */
    fun screenshot(activity: Activity, name: String): File {
        val view: View = activity.window.decorView
        // A fixed 1080 x 1920 frame, so every screenshot has the same size.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
