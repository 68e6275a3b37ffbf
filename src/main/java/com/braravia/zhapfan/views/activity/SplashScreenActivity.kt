/*
 * Shows a splash layout, waits a fixed delay, checks the app version with the server, then works
 * out what to do with the cached session and opens the next screen. Control passes through a chain
 * of API callbacks: checkVersion leads to getUserProfile. From there it goes either to
 * requestUserProfile, then getUserCreditBalance, then splashDetails, or straight to splashDetails.
 * A successful splashDetails calls startActivity, which picks the destination. Steps share state
 * through mContext, the user and token cached by CacheManagerUtil, and the SingletonUtil instance.
 * A forced update ends the chain at a dialog.
 */
package com.braravia.zhapfan.views.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager

import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.helpers.util.ConstantData
import com.braravia.zhapfan.helpers.util.SingletonUtil
import com.braravia.zhapfan.helpers.util.StringUtil
import com.braravia.zhapfan.viewmodels.model.CheckVersion
import com.braravia.zhapfan.viewmodels.model.SplashDetails
import com.braravia.zhapfan.viewmodels.model.User
import com.braravia.zhapfan.viewmodels.okhttp.ApiClient
import com.braravia.zhapfan.viewmodels.okhttp.RequestController
import com.bugsnag.android.Bugsnag
import com.facebook.login.LoginManager
import com.g00fy2.versioncompare.Version
import com.google.android.libraries.places.api.Places
import com.google.gson.Gson

import java.util.regex.Pattern

class SplashScreenActivity : BaseActivity() {

    /**
     * Set in onCreate, and later steps dereference it with !!, so every step must run after
     * onCreate.
     */
    var mContext: Context? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        Places.initialize(applicationContext, "YOUR_GOOGLE_PLACES_API_KEY")
        mContext = this
        // The balance is cleared before the chain starts. It is filled again only when
        // getUserCreditBalance succeeds, which happens only after a cached profile is refreshed.
        SingletonUtil.clearUserCreditBalance()

        // To determine if opened from notification
        if (intent != null && intent.hasExtra("delivery")){
            // Records in the shared singleton that this launch came from an intent carrying a
            // "delivery" extra; nothing in this class reads it back.
            SingletonUtil.getInstance()?.isNotification = true
        }

        // Changes the status bar to transparent color.
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // A Handler built on the main thread in onCreate posts to the main looper, so checkVersion
        // starts EXTRA_SPLASH_DISPLAY_LENGTH milliseconds later on that thread.
        Handler().postDelayed({
            // This method will be executed once the timer is over
            checkVersion()
        }, ConstantData.EXTRA_SPLASH_DISPLAY_LENGTH.toLong())
    }

    private fun checkVersion() {
        // This version is used twice: it goes into the check-version URL, and it is compared with
        // the server's latest_version.
        val current_version: String = "1.2.13"

        ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
            }

            override fun onSuccess(response: String?) {
                val check_version = Gson().fromJson(response, CheckVersion::class.java)
                var latest_version: String? = check_version.latest_version

                // A missing or empty latest_version skips the comparison and goes straight on to
                // the profile step.
                if (!StringUtil.isNullOrEmpty(latest_version)) {
                    val version_current = Version(current_version)
                    val version_latest = Version(latest_version)
                    val forced_update = check_version.forced_update

                    // Example: current 1.2.13 against latest 1.3.0 with forced_update true. The
                    // local session and the Facebook login are cleared, and a non-cancelable
                    // dialog offers only the store button, so getUserProfile is never reached.
                    // With forced_update false, the two-button dialog below appears. If latest is
                    // 1.2.13 or lower, the chain continues.
                    if (version_current.isLowerThan(version_latest) && forced_update) {
                        CacheManagerUtil.logout(this@SplashScreenActivity)
                        LoginManager.getInstance().logOut()

                        promptSingleButtonDialogWithoutCancelable(this@SplashScreenActivity,
                            getString(R.string.app_update_popup_title),
                            getString(R.string.app_update_popup_desc),
                            View.OnClickListener {
                                goToGooglePlayStore()
                            },
                            getString(R.string.app_update_update_now)
                        )
                    } else if(version_current.isLowerThan(version_latest) && !forced_update) {
                        // The second button dismisses the dialog and continues the chain, so an
                        // optional update can be put off.
                        promptDoubleButtonDialogWithoutCancelable(mContext,
                            getString(R.string.app_update_popup_title),
                            View.OnClickListener {
                                goToGooglePlayStore()
                            },
                            View.OnClickListener {
                                (mContext as BaseActivity).dismissDoubleButtonDialog()
                                getUserProfile()
                            },
                            getString(R.string.app_update_update_now),
                            getString(R.string.app_update_remind_later),
                            null,
                            getString(R.string.app_update_popup_desc),
                            hasSubText = false,
                            isAppUpdate = false,
                            eventSubEventId = 0,
                            eventName = null)
                    } else {
                        getUserProfile()
                    }
                } else {
                    getUserProfile()
                }
            }

            // If the version check fails, startup is not blocked; the profile step still runs.
            override fun onFailure(response: String?) {
                getUserProfile()
            }
        }).callApiRequest(
            mContext,
            RequestController.GETRequest(
                getString(R.string.api_order_check_version,getString(R.string.api_base_url),current_version)))
    }

    fun goToGooglePlayStore() {
        val appPackageName = applicationContext.packageName
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$appPackageName")))
    }

    /**
     * The profile is refreshed only when there is a cached token, a cached user, and a non-empty
     * mobile number. If any of these is missing, failFacebookRegister runs and the chain skips to
     * splashDetails.
     */
    private fun getUserProfile() {
        val token = CacheManagerUtil.getToken(mContext!!)

        if (token != null) {
            val user = CacheManagerUtil.getUser(mContext!!)

            if (user != null) {
                if (!StringUtil.isNullOrEmpty(CacheManagerUtil.getUser(mContext!!)?.mobile_number)) {
                    requestUserProfile()
                } else {
                    failFacebookRegister(mContext)
                    splashDetails()
                }
            } else {
                failFacebookRegister(mContext)
                splashDetails()
            }
        } else {
            failFacebookRegister(mContext)
            splashDetails()
        }
    }

    /**
     * The request URL includes the cached OneSignal token. A successful response replaces the
     * cached user, tags Bugsnag reports with that user, and moves on to the balance.
     */
    private fun requestUserProfile() {
        ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
            }

            override fun onSuccess(response: String?) {
                val user = Gson().fromJson(response, User::class.java)
                CacheManagerUtil.saveUser(mContext!!, user)
                Bugsnag.setUser(user.id, user.email, user.fullName)
                getUserCreditBalance()
            }

            override fun onFailure(response: String?) {

                // A null failure response ends the chain here, and no navigation follows.
                if (response == null){
                    return
                }

                // A response equal to the connection_timeout string retries the same request, with
                // no retry count. Any other failure logs out and goes straight to startActivity,
                // skipping splashDetails.
                if (response != getString(R.string.connection_timeout)) {
                    CacheManagerUtil.logout(mContext!!)
                    startActivity()
                } else {
                    requestUserProfile()
                }
            }
        }).callApiRequest(
            mContext!!,
            RequestController.GETRequestWithToken(mContext!!,
                getString(R.string.api_user_profile,
                    getString(R.string.api_base_url),
                    CacheManagerUtil.getOneSignalToken(mContext!!)
                )
            )
        )
    }

    /**
     * This is the last network step on every path that reaches it. Only a successful response
     * stores the details in the singleton and then navigates.
     */
    private fun splashDetails() {
        ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
            }

            override fun onSuccess(response: String?) {
                val details: SplashDetails = Gson().fromJson(response, SplashDetails::class.java)
                SingletonUtil.getInstance()?.splashDetails = details

                startActivity()
            }

            override fun onFailure(response: String?) {
            }
        }).callApiRequest(
            mContext,
            RequestController.GETRequest(
                getString(R.string.api_get_details, getString(R.string.api_base_url))
            )
        )
    }

    fun getUserCreditBalance() {
        ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
            }

            // The raw response string is passed to SingletonUtil unparsed; success and failure
            // both continue to splashDetails.
            override fun onSuccess(response: String?) {
                //Handle result
                SingletonUtil.updateUserCreditBalance(response)
                splashDetails()
            }

            // A failed balance request does not stop the chain; the splash details come next.
            override fun onFailure(response: String?) {
                splashDetails()
            }
        }).callApiRequest(
            mContext!!,
            RequestController.GETRequestWithToken(mContext!!,
                getString(R.string.api_credit_balance, getString(R.string.api_base_url))
            )
        )
    }

    /**
     * This private no-argument overload is separate from Activity.startActivity(Intent), which it
     * calls. The pattern finds any single ASCII letter, ignoring case. Example: a cached user with
     * first_name "Ana", last_name "Li" and a mobile number goes to the dashboard. A first_name of
     * "123" has no letter, so that user goes to FirstLastMobileActivity. With no cached user, the
     * dashboard opens as well. Each branch finishes the splash, so back does not return to it, and
     * applies the enter/exit animations.
     */
    private fun startActivity() {
        val pattern = Pattern.compile("[a-z]", Pattern.CASE_INSENSITIVE)

        if (CacheManagerUtil.getUser(this) != null) {
            if (pattern.matcher(CacheManagerUtil.getUser(this)?.first_name.toString())
                    .find() && pattern.matcher(CacheManagerUtil.getUser(this)?.last_name.toString()).find() &&
                !CacheManagerUtil.getUser(this)?.mobile_number.isNullOrEmpty()) {
                startActivity(Intent(this, DashboardActivity::class.java))
                finish()
                overridePendingTransition(R.anim.enter, R.anim.exit)
            } else {
                startActivity(Intent(this, FirstLastMobileActivity::class.java))
                finish()
                overridePendingTransition(R.anim.enter, R.anim.exit)
            }
        } else {
            startActivity(Intent(this, DashboardActivity::class.java))
            finish()
            overridePendingTransition(R.anim.enter, R.anim.exit)
        }
    }
}
