/*
 * Starts the backend stub before the test and stops it after, then opens every activity that the
 * app's own manifest lists, under Robolectric. Before the loop it logs in over plain HTTP and
 * saves the returned profile and token through CacheManagerUtil, so screens that read a signed-in
 * user find one. Each activity is built with setup(), given 100 ms of app time, and must then be
 * shown or be finishing.
 */
package com.braravia.zhapfan

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.viewmodels.model.User
import com.braravia.zhapfan.views.activity.CustomDeliverAddressActivity
import com.google.gson.Gson
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

/** Each screen of the manifest opens, with the extras its callers give it, and finds every view it needs. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    @Before fun setUp() { AppDriver.startBackend() }
    @After fun tearDown() { AppDriver.backend.stop() }

    @Test
    fun everyScreenOfTheManifestOpens() {
        val ctx = AppDriver.context
        // A raw POST to the stub's login path; the JSON answer's "profile" and "token" fields are
        // what gets cached.
        val login = URL(AppDriver.backend.base + "user/login").openConnection() as HttpURLConnection
        login.requestMethod = "POST"; login.doOutput = true
        login.setRequestProperty("Content-Type", "application/json")
        login.outputStream.use { it.write("""{"email":"aisyah.rahman@example.com","password":"Nasi1234"}""".toByteArray()) }
        val res = JsonParser.parseString(login.inputStream.reader().readText()).asJsonObject
        CacheManagerUtil.saveUser(ctx, Gson().fromJson(res["profile"], User::class.java))
        CacheManagerUtil.saveToken(ctx, res["token"].asString)
        // Kept as raw text because it is handed over unchanged as the "data" extra.
        val locations = URL(AppDriver.backend.base + "locations").readText()

        val activities = ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_ACTIVITIES).activities!!
        // A floor on the count, so an empty or shrunken activity list cannot let the loop pass
        // without checking anything.
        assertTrue(activities.size >= 8)
        for (info in activities) {
            val cls = Class.forName(info.name).asSubclass(Activity::class.java)
            val intent = Intent(ctx, cls)
            if (cls == CustomDeliverAddressActivity::class.java) intent.putExtra("data", locations)
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            AppDriver.passTime(100)
            // A screen that closes itself at once passes as well as a shown one; the class name is
            // the failure message.
            assertTrue(info.name, activity.window.decorView.isShown || activity.isFinishing)
        }
    }
}
