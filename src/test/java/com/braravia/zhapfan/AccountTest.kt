/*
 * Drives the sign-in flows end to end under Robolectric against a BackendStub server that setUp
 * starts fresh for each test and tearDown stops. Each test launches the app through AppDriver and
 * walks the screens with the helpers at the bottom. It then checks both what the app shows and
 * what the server recorded in its users and mails lists. Login pages are fragments found by tag:
 * "LOGIN_" is the first page, and "LOGIN_1", "LOGIN_2" and "LOGIN_3" are the pages pushed after
 * it, so a tag names a position in the flow rather than a fixed screen. Robolectric does not
 * deliver activity results here, so returnResult must follow a finished LoginActivity before the
 * dashboard's settings rows change.
 */
package com.braravia.zhapfan

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import backend.BackendStub
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.helpers.util.SingletonUtil
import com.braravia.zhapfan.viewmodels.model.More
import com.braravia.zhapfan.viewmodels.model.User
import com.braravia.zhapfan.views.activity.DashboardActivity
import com.braravia.zhapfan.views.activity.FirstLastMobileActivity
import com.braravia.zhapfan.views.activity.LoginActivity
import com.braravia.zhapfan.views.fragment.FourDigitCodeFragment
import com.google.gson.Gson
import com.google.android.material.tabs.TabLayout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.net.URL

/** Accounts: email, Facebook and Apple sign-in, forgot password, completing a profile. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountTest {
    /**
     * A getter, not a stored value, so each read sees the BackendStub that setUp created for the
     * current test.
     */
    private val backend get() = AppDriver.backend

    @Before fun setUp() { AppDriver.startBackend() }
    @After fun tearDown() { AppDriver.backend.stop() }

    @Test
    fun logsInByEmailFromSettings() {
        // reach follows the splash and any screens it opens until a DashboardActivity is on top.
        val dash = reach<DashboardActivity>(AppDriver.launch())
        val login = openLogin(dash)
        // An address missing its domain is refused on the first page with a dialog, before any
        // page is pushed.
        continueWithEmail(login, "aisyah.rahman@")
        assertEquals("Invalid email|Please enter a valid email address.", dialogText())
        enterEmail(login, "aisyah.rahman@example.com")
        val password = page(login, "LOGIN_1")
        // A wrong password keeps the password page open, and the same page is used again for the
        // second try below.
        submit(password, "Wrong1234")
        AppDriver.idleUntil { dialogText() == "Uh oh|The email or password is incorrect." }
        submit(password, "Nasi1234")
        // A successful login finishes the LoginActivity.
        AppDriver.idleUntil { login.isFinishing }
        returnResult(dash, login)
        // The cached user and a 32-character token show that the login answer was saved.
        assertEquals("Aisyah", CacheManagerUtil.getUser(dash)!!.first_name)
        assertEquals(32, CacheManagerUtil.getToken(dash)!!.length)
        // Once the user is logged in, the settings list offers "Profile" instead of "Login".
        assertTrue("Profile" in settingRows(dash) && "Login" !in settingRows(dash))
    }

    @Test
    fun signsUpByEmailThenResendsTheVerification() {
        val dash = reach<DashboardActivity>(AppDriver.launch())
        var login = openLogin(dash)
        enterEmail(login, "new.eater@example.com")
        submit(page(login, "LOGIN_1"), "Sambal123")
        // An address the server does not know leads from the password page to a names page, then
        // to a mobile number page.
        AppDriver.idleUntil { tagged(login, "LOGIN_2") != null }
        enterNames(page(login, "LOGIN_2"), "Nur", "Ali")
        AppDriver.idleUntil { tagged(login, "LOGIN_3") != null }
        submit(page(login, "LOGIN_3"), "0123456789")
        // The server already holds the first number, so sign-up fails and the number page stays
        // open for a second try.
        AppDriver.idleUntil { dialogText() == "Sign Up Fail|The mobile number has already been taken." }
        submit(page(login, "LOGIN_3"), "0123000111")
        AppDriver.idleUntil { dialogText().startsWith("VERIFY YOUR EMAIL|") }
        // The first button of the verification dialog closes the login screen.
        dialogButton(1)
        assertTrue(login.isFinishing)
        val user = backend.users.single { it.email == "new.eater@example.com" }
        // A number typed with its leading 0 is stored as 60 followed by the digits without the 0,
        // so 0123000111 becomes 60123000111; the new account starts with is_email_verified 0.
        assertEquals(listOf("Sambal123", "Nur", "Ali", "60123000111", 0), listOf(user.password, user.first_name, user.last_name, user.mobile_number, user.is_email_verified))
        returnResult(dash, login)

        login = openLogin(dash)
        enterEmail(login, "new.eater@example.com")
        submit(page(login, "LOGIN_1"), "Sambal123")
        // Logging in to the still unverified account shows a dialog whose second button asks for
        // another verification mail.
        AppDriver.idleUntil { dialogText().startsWith("EMAIL NOT VERIFIED|") }
        dialogButton(2)
        AppDriver.idleUntil { dialogText() == "Success|Verification email has been sent to your inbox!" }
        // There are two mails: the one sent at sign-up and the one just requested.
        assertEquals(2, backend.mails.count { it.to == "new.eater@example.com" && it.subject.startsWith("Verify") })
    }

    @Test
    fun forgotPasswordMailsTheUserAndGoesBackToLogin() {
        val login = openLogin(reach<DashboardActivity>(AppDriver.launch()))
        enterEmail(login, "aisyah.rahman@example.com")
        // The textView_term link on the password page asks for the reset; the wait ends once the
        // server has recorded the mail.
        page(login, "LOGIN_1").findViewById<View>(R.id.textView_term)!!.performClick()
        AppDriver.idleUntil { backend.mails.any { it.to == "aisyah.rahman@example.com" && it.subject.startsWith("Reset") } }
        page(login, "LOGIN_2").findViewById<View>(R.id.textView_back_button)!!.performClick()
        // Back from the reset page removes both pushed pages, leaving only the first page, and the
        // activity stays open.
        AppDriver.idleUntil { tagged(login, "LOGIN_1") == null && tagged(login, "LOGIN_2") == null }
        assertTrue(tagged(login, "LOGIN_") != null && !login.isFinishing)
    }

    @Test
    fun facebookLoginCompletesTheProfileThenLogsStraightIn() {
        val dash = reach<DashboardActivity>(AppDriver.launch())
        var login = openLogin(dash)
        // A first Facebook login has no names yet, so the names page is pushed, then the number
        // page.
        page(login, "LOGIN_").findViewById<View>(R.id.textView_continue_facebook)!!.performClick()
        AppDriver.idleUntil { tagged(login, "LOGIN_1") != null }
        enterNames(page(login, "LOGIN_1"), "Hafiz", "Omar")
        AppDriver.idleUntil { tagged(login, "LOGIN_2") != null }
        submit(page(login, "LOGIN_2"), "0129876543")
        AppDriver.idleUntil { login.isFinishing }
        val user = backend.users.single { it.facebook_uid != null }
        assertEquals(listOf("Hafiz", "Omar", "60129876543"), listOf(user.first_name, user.last_name, user.mobile_number))
        returnResult(dash, login)
        assertTrue("Profile" in settingRows(dash))

        // logOut returns the new dashboard that the logout row starts.
        val again = logOut(dash)
        login = openLogin(again)
        page(login, "LOGIN_").findViewById<View>(R.id.textView_continue_facebook)!!.performClick()
        // The account now has names and a number, so the second Facebook login finishes at once
        // with RESULT_OK and pushes no pages.
        AppDriver.idleUntil { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals("Hafiz", CacheManagerUtil.getUser(again)!!.first_name)
    }

    @Test
    fun appleSignInAsksForTheNumberOnceThenLogsStraightIn() {
        var dash = reach<DashboardActivity>(AppDriver.launch())
        var login = openLogin(dash)
        signInWithApple(login)
        // After Apple sign-in the number is asked for on a separate activity, not a login page, so
        // next picks it up.
        val phone = next(login)
        // This number is typed without a leading 0 and is stored as 60171234567, which is 60
        // followed by the digits.
        phone.findViewById<EditText>(R.id.editText_single)!!.setText("171234567")
        phone.findViewById<View>(R.id.textView_submit_button)!!.performClick()
        dash = reach<DashboardActivity>(phone)
        val user = backend.users.single { it.apple_sub_id != null }
        assertEquals("60171234567", user.mobile_number)
        // The cached user is the one the server created for the Apple account.
        assertEquals(user.email, CacheManagerUtil.getUser(dash)!!.email)
        assertTrue("Profile" in settingRows(dash))

        dash = logOut(dash)
        login = openLogin(dash)
        signInWithApple(login)
        // The second time, the account is complete and the login finishes without asking for
        // anything.
        AppDriver.idleUntil { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        returnResult(dash, login)
        assertTrue("Profile" in settingRows(dash))
    }

    @Test
    fun completesAnUnfinishedProfileAfterLaunch() {
        // Relaunching with a Facebook account that lacks names opens FirstLastMobileActivity.
        val screen = leaveFacebookSignUpUnfinished()
        // Back on that screen asks whether to log out; the first button keeps the user there to
        // finish the details.
        screen.onBackPressed()
        assertEquals("Log out?|Your details are not complete. Log out now?", dialogText())
        dialogButton(1)
        enterNames(page(screen, "FIRST_LAST_MOBILE_"), "Mei", "Lin")
        AppDriver.idleUntil { tagged(screen, "FIRST_LAST_MOBILE_1") != null }
        submit(page(screen, "FIRST_LAST_MOBILE_1"), "0135550001")
        // Finishing the number page opens the dashboard directly.
        val dash = next(screen) as DashboardActivity
        val user = backend.users.single { it.facebook_uid != null }
        assertEquals(listOf("Mei", "Lin", "60135550001"), listOf(user.first_name, user.last_name, user.mobile_number))
        assertTrue("Profile" in settingRows(dash))
    }

    @Test
    fun anUnfinishedProfileCanLogOut() {
        val screen = leaveFacebookSignUpUnfinished()
        screen.onBackPressed()
        // The second button of the same dialog logs the user out.
        dialogButton(2)
        val dash = next(screen) as DashboardActivity
        // Logging out clears the token, and the dashboard opens on tab 2, the settings tab that
        // clickRow also uses, which now offers "Login".
        assertEquals(null, CacheManagerUtil.getToken(dash))
        assertEquals(2, dash.findViewById<TabLayout>(R.id.tablayout_dashboard)!!.selectedTabPosition)
        assertTrue("Login" in settingRows(dash))
    }

    @Test
    fun appleSignInShowsWhyTheServerRefusedIt() {
        // Adds a second user with an apple_sub_id that shares the first seeded user's mobile
        // number, so the server holds that number twice.
        backend.users += backend.users[0].let { BackendStub.User(id = 9, email = "x7k2p9q4@privaterelay.appleid.com", first_name = "Farid", last_name = "Hassan",
            mobile_number = it.mobile_number, apple_sub_id = "001357.a1b2c3d4e5f6.0420", is_email_verified = 1) }
        val login = openLogin(reach<DashboardActivity>(AppDriver.launch()))
        signInWithApple(login)
        // The server's refusal text is shown in an error dialog.
        AppDriver.idleUntil { dialogText() == "Error|Please enter a valid mobile number that is not in use." }
    }

    @Test
    fun anAppleResultPageWithoutJsonLeavesTheSignInOpen() {
        val login = openLogin(reach<DashboardActivity>(AppDriver.launch()))
        page(login, "LOGIN_").findViewById<View>(R.id.textView_continue_apple)!!.performClick()
        AppDriver.idleUntil { tagged(login, "LOGIN_1") != null }
        val web = page(login, "LOGIN_1").findViewById<WebView>(R.id.webview)!!
        // Finishing the page starts the app's script evaluation, and the callback then gets quoted
        // HTML that holds no JSON.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote("<html><body>Sign-in failed</body></html>"))
        AppDriver.idleUntil { true }
        // The Apple page stays pushed and the login screen stays open.
        assertTrue(tagged(login, "LOGIN_1") != null && !login.isFinishing)
    }

    @Test
    fun leavingTheLoginWhileARequestRunsDoesNotCrash() {
        // LoginActivity is built directly, without the splash or the dashboard.
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup()
        continueWithEmail(screen.get(), "aisyah.rahman@example.com")
        // The activity is torn down while the email check is still running.
        screen.pause().stop().destroy()
        // Waits for the request to end, then sleeps so that anything its answer posts reaches the
        // main looper; the last idle runs it against the destroyed activity, and the test passes
        // if nothing throws.
        AppDriver.idleUntil { SingletonUtil.getInstance()?.isRequesting == false }
        Thread.sleep(300)
        AppDriver.idleUntil { true }
    }

    @Test
    fun loginPagesKeepTheirContentWhenRecreated() {
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup()
        // Lets 1.1 s of delayed main looper work run before the first page is used.
        AppDriver.passTime(1100)
        enterEmail(screen.get(), "aisyah.rahman@example.com")
        // Recreating rebuilds the fragments, and the password page must come back with the "Login"
        // title that the known address chose.
        screen.recreate()
        AppDriver.idleUntil { true }
        assertEquals("Login", page(screen.get(), "LOGIN_1").findViewById<TextView>(R.id.textView_title)!!.text.toString())
        // Back returns to the first page so the Apple path can be tried.
        screen.get().onBackPressed()
        page(screen.get(), "LOGIN_").findViewById<View>(R.id.textView_continue_apple)!!.performClick()
        AppDriver.idleUntil { tagged(screen.get(), "LOGIN_1") != null }
        // After a second recreate, the Apple page must load the same sign-in URL again.
        screen.recreate()
        AppDriver.idleUntil { true }
        assertEquals(backend.base + "apple-login/success", shadowOf(page(screen.get(), "LOGIN_1").findViewById<WebView>(R.id.webview)!!).lastLoadedUrl)
    }

    @Test
    fun aCodeWithEmptyBoxesIsNotSubmitted() {
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Puts the four-box code page straight into the login container under the LOGIN_1 tag,
        // without the flow that would normally push it.
        screen.supportFragmentManager.beginTransaction().add(R.id.frame_login_fragment, FourDigitCodeFragment(), "LOGIN_1").commitNow()
        val code4 = page(screen, "LOGIN_1").findViewById<EditText>(R.id.code4)!!
        code4.requestFocus()
        // Only the fourth box is filled, and the other three stay empty.
        code4.setText("7")
        page(screen, "LOGIN_1").findViewById<View>(R.id.textView_submit_button)!!.performClick()
        // No request starts, so the code is not sent.
        assertEquals(false, SingletonUtil.getInstance()!!.isRequesting)
    }

    @Test
    fun anAppleUserCompletesTheNumberAfterLaunch() {
        // Fetches the Apple success page from the server and takes the value of its "token" field
        // with the regex; \w+ stops at the closing quote.
        val token = Regex("\"token\":\"(\\w+)\"").find(AppDriver.http("GET", "apple-login/success"))!!.groupValues[1]
        CacheManagerUtil.saveToken(AppDriver.context, token)
        // A cached user with only an email and an apple_sub_id has no names or number, so the
        // launch below ends on FirstLastMobileActivity.
        CacheManagerUtil.saveUser(AppDriver.context, Gson().fromJson("""{"email":"x7k2p9q4@privaterelay.appleid.com","apple_sub_id":"001357.a1b2c3d4e5f6.0420"}""", User::class.java))
        val screen = reach<FirstLastMobileActivity>(AppDriver.launch())
        enterNames(page(screen, "FIRST_LAST_MOBILE_"), "Farid", "Hassan")
        AppDriver.idleUntil { tagged(screen, "FIRST_LAST_MOBILE_1") != null }
        submit(page(screen, "FIRST_LAST_MOBILE_1"), "0135550002")
        assertTrue(next(screen) is DashboardActivity)
        assertEquals("60135550002", backend.users.single { it.apple_sub_id != null }.mobile_number)
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** Runs the app until it opens another screen (a request may outlast settle's quiet spell). */
    private fun next(from: Activity): Activity {
        // Waits until some activity start is queued, then settle opens it and any screens it
        // starts in turn.
        AppDriver.idleUntil { shadowOf(AppDriver.context).peekNextStartedActivity() != null }
        return AppDriver.settle(from)
    }

    /**
     * Steps from screen to screen until one of type T appears; if no further screen opens,
     * idleUntil inside next times out and the test fails.
     */
    private inline fun <reified T : Activity> reach(from: Activity): T {
        var screen = AppDriver.settle(from)
        while (screen !is T) screen = next(screen)
        return screen
    }

    /** Facebook login for a new user, who backs out at the name page; the app is then started again. */
    private fun leaveFacebookSignUpUnfinished(): FirstLastMobileActivity {
        val login = openLogin(reach<DashboardActivity>(AppDriver.launch()))
        page(login, "LOGIN_").findViewById<View>(R.id.textView_continue_facebook)!!.performClick()
        AppDriver.idleUntil { tagged(login, "LOGIN_1") != null }
        // Two back presses leave the names page and then the login screen, so the Facebook account
        // is left without names.
        login.onBackPressed()
        login.onBackPressed()
        return reach<FirstLastMobileActivity>(AppDriver.launch())
    }

    /** The settings tab's "Logout" row, which opens the dashboard again. */
    private fun logOut(dash: DashboardActivity): DashboardActivity {
        clickRow(dash, "Logout")
        return next(dash) as DashboardActivity
    }

    /**
     * "Continue with Apple" and the sign-in page the stand-in serves. Robolectric's WebView loads no page, so the
     * test fetches it and hands its HTML to the page's script callback, as Chrome would (a JSON string).
     */
    private fun signInWithApple(login: LoginActivity) {
        page(login, "LOGIN_").findViewById<View>(R.id.textView_continue_apple)!!.performClick()
        AppDriver.idleUntil { tagged(login, "LOGIN_1") != null }
        val web = page(login, "LOGIN_1").findViewById<WebView>(R.id.webview)!!
        val url = shadowOf(web).lastLoadedUrl
        // The Apple button must load the sign-in URL on the BackendStub server.
        assertEquals(backend.base + "apple-login/success", url)
        // The page is fetched over HTTP because the WebView loads nothing.
        val html = URL(url).readText()
        shadowOf(web).webViewClient.onPageFinished(web, url)
        // Keeps only what lies between the first "<html>" and the last "</html>", wraps it again,
        // and JSONObject.quote turns it into a JSON string like the one evaluateJavascript
        // returns.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote("<html>" + html.substringAfter("<html>").substringBeforeLast("</html>") + "</html>"))
        AppDriver.idleUntil { true }
    }

    private fun enterNames(page: View, first: String, last: String) {
        page.findViewById<EditText>(R.id.editText_first_name)!!.setText(first)
        page.findViewById<EditText>(R.id.editText_last_name)!!.setText(last)
        page.findViewById<View>(R.id.textView_submit_button)!!.performClick()
    }

    /** The settings tab's "Login" row. */
    private fun openLogin(dash: DashboardActivity): LoginActivity {
        clickRow(dash, "Login")
        return next(dash) as LoginActivity
    }

    private fun clickRow(dash: DashboardActivity, title: String) {
        // Tab 2 holds the settings list, so it is selected first to put the list on screen.
        dash.findViewById<TabLayout>(R.id.tablayout_dashboard)!!.getTabAt(2)!!.select()
        val list = dash.findViewById<ListView>(R.id.listView_more)!!
        // indexOf returns -1 when no row has the title, and the adapter calls below then fail.
        val row = settingRows(dash).indexOf(title)
        // performItemClick needs a row view, so one is built from the adapter for that position.
        list.performItemClick(list.adapter.getView(row, null, list), row, list.adapter.getItemId(row))
    }

    private fun settingRows(dash: DashboardActivity): List<String?> {
        val adapter = dash.findViewById<ListView>(R.id.listView_more)!!.adapter
        // Rows whose item is not a More give null, so list positions still match the adapter.
        return (0 until adapter.count).map { runCatching { (adapter.getItem(it) as More).title }.getOrNull() }
    }

    private fun continueWithEmail(login: LoginActivity, email: String) {
        page(login, "LOGIN_").findViewById<EditText>(R.id.editText_email)!!.setText(email)
        page(login, "LOGIN_").findViewById<View>(R.id.textView_continue_email)!!.performClick()
    }

    /** A valid email opens the password page. */
    private fun enterEmail(login: LoginActivity, email: String) {
        continueWithEmail(login, email)
        // Waits for the password page, which opens only after the address is accepted.
        AppDriver.idleUntil { tagged(login, "LOGIN_1") != null }
    }

    /** Types [text] into a single-line page and presses its button. */
    private fun submit(page: View, text: String) {
        page.findViewById<EditText>(R.id.editText_single)!!.setText(text)
        page.findViewById<View>(R.id.textView_submit_button)!!.performClick()
    }

    /**
     * Returns the view of the fragment with that tag, or null if none is attached; page insists
     * that one exists.
     */
    private fun tagged(a: Activity, tag: String) = (a as FragmentActivity).supportFragmentManager.findFragmentByTag(tag)?.view
    private fun page(a: Activity, tag: String) = tagged(a, tag)!!

    /**
     * Sees only the latest dialog, and only while it is showing; an older dialog that is still
     * open is not found.
     */
    private fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** "title|description" of the dialog on screen. */
    private fun dialogText(): String = shownDialog()?.let { d ->
        listOf(R.id.textView_dialog_title, R.id.textView_dialog_description).joinToString("|") { d.findViewById<TextView>(it)?.text ?: "" }
    } ?: ""

    private fun dialogButton(n: Int) {
        // n is 1-based: 1 picks textView_dialog_button_1 and 2 picks textView_dialog_button_2.
        shownDialog()!!.findViewById<View>(listOf(R.id.textView_dialog_button_1, R.id.textView_dialog_button_2)[n - 1])!!.performClick()
        AppDriver.idleUntil { true }
    }

    /** Hands a finished LoginActivity's result to the dashboard fragment that started it, as Android does. */
    private fun returnResult(dash: Activity, login: Activity) {
        // Hands the dashboard the login's own intent as the request, together with the login's
        // result code and result intent.
        shadowOf(dash).receiveResult(login.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        AppDriver.idleUntil { true }
    }
}
