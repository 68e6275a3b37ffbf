/*
 * Robolectric tests that follow the app from SplashScreenActivity to the screen it settles on,
 * each against a backend that setUp starts through AppDriver and tearDown stops. A test first
 * changes what the app will find: it signs in over plain HTTP and caches the answer through
 * CacheManagerUtil, or edits the backend's users, down paths, version data or announcement. Then
 * it launches and waits for the app to go quiet. Last, it checks which activity is in front, what
 * the cache and SingletonUtil hold, and which dialogs ShadowDialog recorded. Every backend change
 * must come before launch, because the app reads those answers while it starts.
 */
package com.braravia.zhapfan

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.helpers.util.SingletonUtil
import com.braravia.zhapfan.viewmodels.model.User
import com.braravia.zhapfan.views.activity.DashboardActivity
import com.braravia.zhapfan.views.activity.FirstLastMobileActivity
import com.braravia.zhapfan.views.activity.SplashScreenActivity
import com.google.gson.Gson
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import okhttp3.OkHttpClient
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

/** The app's start, from the splash screen to the dashboard and its dialogs. */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    /**
     * Getters rather than stored values, so every access reads AppDriver's current context and
     * backend instead of objects captured when the test instance was built.
     */
    private val ctx get() = AppDriver.context
    private val backend get() = AppDriver.backend

    @Before fun setUp() { AppDriver.startBackend() }
    /**
     * Stops the backend that this test's setUp started, so the next test starts its own.
     */
    @After fun tearDown() { backend.stop() }

    /** Launches the app and follows it until it has been quiet for a few seconds (the machine may be busy). */
    private fun launch(intent: Intent = Intent(ctx, SplashScreenActivity::class.java)): Activity =
        AppDriver.settle(AppDriver.launch(intent), 3000)

    /** Signs in against the stand-in over HTTP and saves the answer as the app does after a login. */
    private fun signIn(path: String, body: String): User {
        // The path is appended to backend.base with no leading slash. An error status (such as 401
        // or 403) makes inputStream throw, so a failed sign-in fails the test here rather than
        // caching nothing.
        val c = URL(backend.base + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toByteArray()) }
        // Only the "profile" and "token" members are read. The User is cached as the app stores it
        // after its own login, so the next launch starts signed in.
        val res = JsonParser.parseString(c.inputStream.reader().readText()).asJsonObject
        val user = Gson().fromJson(res["profile"], User::class.java)
        CacheManagerUtil.saveUser(ctx, user)
        CacheManagerUtil.saveToken(ctx, res["token"].asString)
        return user
    }

    /**
     * The !! makes a missing view fail the test at once instead of comparing against null.
     */
    private fun dialogText(dialog: Dialog, id: Int) = dialog.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun savedUserIsReloadedThenRouted() {
        signIn("user/login", """{"email":"aisyah.rahman@example.com","password":"Nasi1234"}""")
        // Assumes users[0] is the account just signed in. The cached user still holds the old last
        // name, so the assertion below passes only if launch fetched the profile again and
        // overwrote the cache.
        backend.users[0].last_name = "Rahim" // changed on the server since this login
        assertTrue(launch() is DashboardActivity)
        assertEquals("Rahim", CacheManagerUtil.getUser(ctx)!!.last_name)
        // The balance is read from the singleton that launch fills from credit/balance; "40" is
        // the value the test expects for this seeded account.
        assertEquals("40", SingletonUtil.getInstance()!!.userBalanceAmount)

        // A Facebook sign-up left before its name and mobile pages: the profile must be completed.
        signIn("user/login/facebook", """{"facebook_uid":"1234567890","facebook_access_token":"fb-token"}""")
        // For a new uid the backend creates an account that holds only the Facebook uid, with no
        // name or mobile number, so the start must route to the profile-completion screen.
        assertTrue(launch() is FirstLastMobileActivity)
    }

    @Test
    fun aFailedBalanceStillOpensTheDashboard() {
        signIn("user/login", """{"email":"aisyah.rahman@example.com","password":"Nasi1234"}""")
        // Paths in down answer 500. The launch must tolerate that failure and still reach the
        // dashboard.
        backend.down += "credit/balance"
        assertTrue(launch() is DashboardActivity)
    }

    @Test
    fun requestsWithATokenLeaveItOutOfTheLog() {
        val log = mutableListOf<String>()
        val handler = object : Handler() {
            override fun publish(r: LogRecord) { log += r.message }
            override fun flush() {}
            override fun close() {}
        }
        // The handler hangs on the java.util.logging logger named after OkHttpClient. It collects
        // every record's message while the sign-in and launch run.
        Logger.getLogger(OkHttpClient::class.java.name).addHandler(handler)
        signIn("user/login", """{"email":"aisyah.rahman@example.com","password":"Nasi1234"}""")
        launch()
        // Removed before the asserts, so a failing assert cannot leave the handler attached for
        // later tests.
        Logger.getLogger(OkHttpClient::class.java.name).removeHandler(handler)
        // This check proves request lines were logged at all, so the next assertion cannot pass on
        // an empty log.
        assertTrue(log.any { "user/profile" in it })
        // The !! also requires the token to still be cached after launch.
        assertTrue(log.none { CacheManagerUtil.getToken(ctx)!! in it })
    }

    @Test
    fun theSettingsTabOpensOnceNotOnEveryResume() {
        launch()
        // Built directly with the extra FROM_ACTIVITY = "B"; the first check expects that extra to
        // select tab 2. mDashboardTabLayout is static, so it reflects the dashboard built last.
        val dash = Robolectric.buildActivity(DashboardActivity::class.java, Intent(ctx, DashboardActivity::class.java).putExtra("FROM_ACTIVITY", "B")).setup()
        assertEquals(2, DashboardActivity.mDashboardTabLayout!!.selectedTabPosition)
        dash.get().switchTabPosition(0)
        // A full stop-restart-resume cycle. The tab chosen by hand must survive it, so the extra
        // is applied only once.
        dash.pause().stop().restart().start().resume()
        assertEquals(0, DashboardActivity.mDashboardTabLayout!!.selectedTabPosition)
    }

    @Test
    fun newerVersionAsksForTheUpdate() {
        signIn("user/login", """{"email":"aisyah.rahman@example.com","password":"Nasi1234"}""")
        // With latest_version and min_version both at 1.3.0, the assertions expect the app's own
        // version to be older than min_version, which makes the check report forced_update true.
        backend.version.addProperty("latest_version", "1.3.0")
        backend.version.addProperty("min_version", "1.3.0")
        var screen = launch()
        assertTrue(screen is SplashScreenActivity)
        val forced = ShadowDialog.getLatestDialog()
        assertEquals(ctx.getString(R.string.app_update_popup_title), dialogText(forced, R.id.textView_dialog_title))
        // A forced update dialog must not be dismissable with back.
        forced.onBackPressed()
        assertTrue(forced.isShowing)
        // The forced update is expected to sign the user out: both the token and the cached user
        // are cleared.
        assertNull(CacheManagerUtil.getToken(ctx))
        assertNull(CacheManagerUtil.getUser(ctx))

        // latest_version stays at 1.3.0, so an update exists but is no longer forced, and the
        // dialog should offer a "remind later" button instead.
        backend.version.addProperty("min_version", "1.2.0")
        screen = launch()
        val optional = ShadowDialog.getLatestDialog()
        assertEquals(ctx.getString(R.string.app_update_remind_later), dialogText(optional, R.id.textView_dialog_button_2))
        optional.findViewById<TextView>(R.id.textView_dialog_button_2)!!.performClick()
        // After the click the splash goes on with its start, so the same activity is followed
        // again until it settles.
        assertTrue(AppDriver.settle(screen, 3000) is DashboardActivity)
    }

    @Test
    fun orderNotificationOpensTheOrderTab() {
        // The "delivery" extra mimics an order notification's payload and is expected to open
        // dashboard tab 1.
        val screen = launch(Intent(ctx, SplashScreenActivity::class.java).putExtra("delivery", "1"))
        assertTrue(screen is DashboardActivity)
        assertEquals(1, DashboardActivity.mDashboardTabLayout!!.selectedTabPosition)
    }

    @Test
    fun announcementShowsTheServersMessage() {
        launch()
        // Matches only a dialog that is still showing and whose description equals the backend's
        // current announcement text.
        assertTrue(ShadowDialog.getShownDialogs().any {
            it.isShowing && it.findViewById<TextView>(R.id.textView_dialog_description)?.text?.toString() == backend.announcement
        })
        // An empty announcement must show no dialog: the count of shown dialogs must not grow on
        // the next launch.
        backend.announcement = ""
        val shown = ShadowDialog.getShownDialogs().size
        launch()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun onboardingShowsOnTheFirstLaunchOnly() {
        // Clears the announcement so that the onboarding dialog is the only one; single() throws
        // if there are zero or several.
        backend.announcement = ""
        launch()
        val pager = ShadowDialog.getShownDialogs().single().findViewById<ViewPager>(R.id.viewPager_onboarding)!!
        // Swiping to the last page drops the first one.
        pager.setCurrentItem(2, false)
        // ViewPager keeps one page on each side of the current one by default, so at page 2 only
        // pages 1 and 2 remain as children.
        assertEquals(2, pager.childCount)
        assertTrue(CacheManagerUtil.getIsWelcomeMessageShown(ctx))
        launch()
        // The one dialog from the first launch is all there is, so the second launch showed no
        // onboarding.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }
}
