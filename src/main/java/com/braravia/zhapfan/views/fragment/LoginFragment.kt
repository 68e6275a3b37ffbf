/*
 * Runs the sign-in screen, which offers email, Facebook and Apple entry. Each path ends in an
 * ApiClient call whose listener shows and dismisses a progress dialog, then either caches the
 * returned profile and token through CacheManagerUtil or opens the next page of the login flow.
 * Email login caches a user holding only the email, asks the server whether it exists, and moves
 * on to the password page. Facebook login gets a token from the SDK, posts it, and routes by which
 * profile fields are empty. Apple login fetches a URL for a web view, and updateAfterAppleSignIn
 * later posts values held in SingletonUtil. A finished login sets RESULT_OK and closes the host
 * activity once the credit balance call succeeds.
 */
package com.braravia.zhapfan.views.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.helpers.util.SingletonUtil
import com.braravia.zhapfan.helpers.util.StringUtil
import com.braravia.zhapfan.viewmodels.model.AppleResponse
import com.braravia.zhapfan.viewmodels.model.AppleUser
import com.braravia.zhapfan.viewmodels.model.Response
import com.braravia.zhapfan.viewmodels.model.User
import com.braravia.zhapfan.viewmodels.okhttp.ApiClient
import com.braravia.zhapfan.viewmodels.okhttp.RequestController
import com.braravia.zhapfan.views.activity.BaseActivity
import com.bugsnag.android.Bugsnag
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookAuthorizationException
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.onesignal.OneSignal

import java.lang.reflect.Type
import java.util.HashMap

/**
 * The fragment is its own click and key listener, so one onClick tells the buttons apart by
 * comparing the clicked view to the stored views by identity.
 */
class LoginFragment: BaseFragment(), View.OnClickListener, View.OnKeyListener {

    /**
     * Root view from onCreateView. initializeComponent looks up every child view through it, so it
     * must be set first.
     */
    private var mView: View? = null
    /**
     * Host activity, held from onAttach to onDetach. It is cast to BaseActivity for dialogs, so
     * the host must be a BaseActivity or those casts throw.
     */
    private var mContext: FragmentActivity? = null
    /**
     * Created anew on each Facebook tap. Until the first tap it is null, and onActivityResult
     * forwards nothing.
     */
    private var callbackManager: CallbackManager? = null
    /**
     * Token from the last Facebook login that came back with no recently denied permissions.
     */
    private var accessToken: AccessToken? = null

    private var mEmailTV: TextView? = null
    private var mFacebookTV: TextView? = null
    private var mEmailET: EditText? = null
    private var mGoogleTV: TextView? = null
    private var mAppleTV: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        mView = inflater.inflate(R.layout.fragment_login, container, false)
        setupToolBar(
            mContext!!,
            mView!!,
            true,
            false,
            false,
            "",
            title = "Account",
            {
                mContext?.onBackPressed()
            }
        )
        // Clears any earlier Apple auth id. updateAfterAppleSignIn skips its request while this
        // value is empty, so a stale id from an earlier attempt is not reused.
        SingletonUtil.getInstance()!!.appleSignInAuthId = ""
        initializeComponent()
        return mView
    }

    override fun onClick(v: View) {
        // The Google view never gets a click listener, so it never reaches this method and has no
        // branch here.
        if (v === mEmailTV)
            onEmailLogin()
        else if (v === mFacebookTV) {
            val category_sign_up = requireContext().getString(R.string.ga_category_sign_up)
            val event_sign_up = requireContext().getString(R.string.ga_event_facebook_login)
            sendEvent(category_sign_up, event_sign_up, requireContext())
            onFacebookLogin()
        } else if (v === mAppleTV)
            onAppleLogin()
    }

    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {

        // Only the ACTION_DOWN of Enter submits. Returning true consumes it, and the matching
        // ACTION_UP falls through to false, so one Enter press starts one login.
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                onEmailLogin()
                return true
            }
        }
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The Facebook SDK result is forwarded only when there is intent data and a login has
        // created callbackManager.
        if (data != null)
            callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A Context that is not a FragmentActivity makes this cast throw.
        mContext = context as FragmentActivity?
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared on detach. Request callbacks return at once when a response arrives after this
        // point.
        mContext = null
    }

    override fun onResume() {
        super.onResume()
        sendScreen(
            mContext!!,
            requireContext().getString(
                R.string.ga_screen_sign_up
            )
        )
    }

    // Methods
    private fun initializeComponent() {
        mEmailTV = mView?.findViewById(R.id.textView_continue_email)
        mFacebookTV = mView?.findViewById(R.id.textView_continue_facebook)
        mGoogleTV = mView?.findViewById(R.id.textView_continue_google)
        mEmailET = mView?.findViewById(R.id.editText_email)
        mAppleTV = mView?.findViewById(R.id.textView_continue_apple)
        mEmailTV?.setOnClickListener(this)
        mFacebookTV?.setOnClickListener(this)
        mAppleTV?.setOnClickListener(this)

        // onKeyListener
        mEmailET?.setOnKeyListener(this)
    }

    /**
     * Posts the user cached by onEmailLogin, which holds only an email, to the check-email
     * endpoint. The base URL is formatted into the endpoint string, as in the other requests here.
     */
    private fun requestExistEmail() {
        val apiClient = ApiClient(object : ApiClient.onResponseListener {

            override fun onLoading() {
                (mContext as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                mContext ?: return
                (mContext as BaseActivity).dismissProgressDialog()

                // Gson returns null for a null or empty body, so nothing is saved or opened in
                // that case.
                val responseModel = Gson().fromJson(response, Response::class.java)
                if (responseModel != null) {
                    // The password page opens whether the email exists or not. Only the cached
                    // is_exist flag differs between the two cases.
                    CacheManagerUtil.saveIsExistEmail(mContext!!, responseModel.is_exist)
                    // Open enter password page
                        openLoginNewFragmentPage(SingleLineEditTextFragment.newInstance("PASSWORD"), "LOGIN")
                }
            }

            override fun onFailure(response: String?) {
                mContext ?: return
                (mContext as BaseActivity).dismissProgressDialog()
            }
        })

        apiClient.callApiRequest(
            mContext,
            RequestController.POSTRequest(requireContext().getString(R.string.api_check_email_exist, requireContext().getString(R.string.api_base_url)),
                CacheManagerUtil.getUser(
                    mContext!!
                )
            ))
    }

    /**
     * Posts the Facebook user id and token. On success it saves the profile and token, then sends
     * the user to whichever page still has a field to fill.
     */
    private fun fbLoginRequest(user: User) {
        val apiClient = ApiClient(object : ApiClient.onResponseListener {

            override fun onLoading() {
                (mContext as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                mContext ?: return
                (mContext as BaseActivity).dismissProgressDialog()

                val responseModel = Gson().fromJson(response, Response::class.java)
                if (responseModel != null) {
                    // When success is false, the dialog is dismissed and the user stays on this
                    // screen with no message.
                    if (responseModel.success) {
                        // The OneSignal token is put on the profile before it is cached, so the
                        // saved user carries the current push id.
                        responseModel.profile?.player_id =
                            CacheManagerUtil.getOneSignalToken(mContext!!)
                        CacheManagerUtil.saveUser(mContext!!, responseModel.profile)
                        CacheManagerUtil.saveToken(mContext!!, responseModel.token)
                        // CrashAnalytics set uid
                        Bugsnag.setUser(
                            responseModel.profile?.id,
                            responseModel.profile?.email, responseModel.profile?.fullName
                        )
                        // Routing checks first name before mobile. A profile with first_name ""
                        // opens the name page even if it has a mobile; one with a name but no
                        // mobile_number opens the mobile page; only a profile with both ends the
                        // login.
                        if (StringUtil.isNullOrEmpty(responseModel.profile?.first_name)) {
                            openLoginNewFragmentPage(
                                UserNameFragment(),
                                "LOGIN"
                            )
                        } else if (StringUtil.isNullOrEmpty(responseModel.profile?.mobile_number)) {
                            openLoginNewFragmentPage(SingleLineEditTextFragment.newInstance("MOBILE"), "LOGIN")
                        } else {
                            // The result is set now, but the activity finishes only after
                            // getUserCreditBalance succeeds.
                            activity?.setResult(Activity.RESULT_OK)
                            SingletonUtil.getInstance()?.loginFragmentCount = 0
                            // onesignal push
                            OneSignal.disablePush(false)
                            getUserCreditBalance()
                        }
                    }
                }
            }

            override fun onFailure(response: String?) {
                mContext ?: return
                (mContext as BaseActivity).dismissProgressDialog()
                // If the body is not valid JSON, Gson throws. If it is empty, responseModel is
                // null and reading message throws. The catch drops both, so the user sees no
                // dialog.
                try {
                    val responseModel = Gson().fromJson(response, Response::class.java)
                    (mContext as BaseActivity).promptSingleButtonDialog(
                        context = mContext,
                        title = getString(R.string.dialog_uh_oh),
                        description = responseModel.message,
                        onOkayClick = {
                            (mContext as BaseActivity).dismissSingleButtonDialog()
                        },
                        okayTitle = "Okay"
                    )
                } catch (ex: Exception) {
                }
            }
        })

        user.player_id = CacheManagerUtil.getOneSignalToken(mContext!!)

        apiClient.callApiRequest(
            mContext,
            RequestController.POSTRequest(requireContext().getString(R.string.api_facebook_login, requireContext().getString(R.string.api_base_url)), user))
    }

    // getUserCreditBalance
    private fun getUserCreditBalance() {
        // Must run after saveToken, because the request is built with the cached token. On success
        // the raw body goes to SingletonUtil and the host activity finishes. On failure nothing
        // happens and the screen stays open.
        val apiClient = ApiClient(object : ApiClient.onResponseListener {

            override fun onLoading() {

            }

            override fun onSuccess(response: String?) {
                SingletonUtil.updateUserCreditBalance(response)
                // finish this activity
                mContext?.let {
                    it.finish()
                }
            }

            override fun onFailure(response: String?) {

            }
        })

        apiClient.callApiRequest(mContext,
            RequestController.GETRequestWithToken(
                mContext!!,
                getString(R.string.api_credit_balance, getString(R.string.api_base_url))
            ))
    }
    private fun onFacebookLogin() {
        callbackManager = CallbackManager.Factory.create()
        // Passing the fragment routes the SDK result to this fragment's onActivityResult, which
        // hands it to callbackManager.
        LoginManager.getInstance().logInWithReadPermissions(this, listOf("email", "public_profile"))

        // The callback is registered right after the login is started, on the callbackManager
        // created above.
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult>{
            override fun onSuccess(result: LoginResult) {
                // If any permission was declined, the whole login starts again. The user keeps
                // being asked until they grant everything or cancel.
                if (result.recentlyDeniedPermissions.isEmpty()) {
                    accessToken = result.accessToken
                    val user = User(accessToken?.userId, accessToken?.token)
                    user.player_id = CacheManagerUtil.getOneSignalToken(mContext!!)
                    fbLoginRequest(user)
                } else
                    onFacebookLogin()
            }

            override fun onCancel() {

            }

            override fun onError(error: FacebookException) {
                // On an authorization error while a token is still cached, the session is logged
                // out and the login retried. This retry starts from the activity rather than from
                // this fragment.
                if (error is FacebookAuthorizationException) {
                    if (AccessToken.getCurrentAccessToken()!=null) {
                        LoginManager.getInstance().logOut()
                        mContext?.let {
                            LoginManager.getInstance()
                                .logInWithReadPermissions(it, listOf("email", "public_profile"))
                        }
                    }
                }
            }
        })
    }

    private fun onEmailLogin() {
        val email = mEmailET?.editableText.toString().trim { it <= ' ' }
        // Both checks must pass. An empty or badly formed address shows the invalid-email dialog
        // and sends no request.
        if (!StringUtil.isNullOrEmpty(email) && StringUtil.isValidEmail(
                email
            )
        ) {
            val category_sign_up = requireContext().getString(R.string.ga_category_sign_up)
            val event_sign_up = requireContext().getString(R.string.login_email)
            sendEvent(category_sign_up, event_sign_up, mContext!!)

            // The user has no id, so Bugsnag gets a null id and only the email.
            val user = User(null, null)
            user.email = email
            // Must be saved before requestExistEmail, which reads this user back from the cache as
            // its request body.
            CacheManagerUtil.saveUser(mContext!!, user)
            // CrashAnalytics set uid
            Bugsnag.setUser(user.id, user.email, user.fullName)
            requestExistEmail()
        }
        else {
            (mContext as BaseActivity).promptSingleButtonDialog(
                context = mContext,
                title = getString(R.string.dialog_title_invalid_email),
                description = getString(R.string.dialog_desc_invalid_email),
                onOkayClick = {
                    (mContext as BaseActivity).dismissSingleButtonDialog()
                },
                okayTitle = "Okay"
            )
        }
    }

    private fun onAppleLogin(){
        val apiClient = ApiClient(object : ApiClient.onResponseListener {

            override fun onLoading() {
                (mContext as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                mContext ?: return
                (mContext as BaseActivity).dismissProgressDialog()
                // The body is read as a flat map of strings. Only a "url" entry is used.
                val typeToken: Type = object : TypeToken<HashMap<String?, String?>?>() {}.type
                val jsonMap: HashMap<String, String> = Gson().fromJson(response, typeToken)
                // Without a "url" key, the dialog is dismissed and nothing opens.
                if(jsonMap.containsKey("url")){
                    val urlString = jsonMap["url"]
                    openLoginNewFragmentPage(SettingWebViewFragment.newInstance(urlString, "Apple Sign In"), "LOGIN")
                }
            }

            override fun onFailure(response: String?) {
                mContext ?: return
                (mContext as BaseActivity).dismissProgressDialog()
                showHandledError(mContext!!, response)
            }
        })

        apiClient.callApiRequest(
            mContext,
            RequestController.GETRequest(requireContext().getString(R.string.api_get_apple_sign_in, requireContext().getString(R.string.api_base_url))))
    }

    /**
     * Does nothing unless appleSignInAuthId is non-empty. onCreateView clears it, so this only
     * sends a request once a value has been stored after the screen opened.
     */
    fun updateAfterAppleSignIn() {
        val authId: String? = SingletonUtil.getInstance()?.appleSignInAuthId
        val firstName: String? = SingletonUtil.getInstance()?.appleFirstName
        val lastName: String? = SingletonUtil.getInstance()?.appleLastName
        val appleSubId: String? = SingletonUtil.getInstance()?.appleSubID
        val mobile: String? = SingletonUtil.getInstance()?.applephoneNum
        if (!StringUtil.isNullOrEmpty(authId)) {
            // Every value is asserted non-null, so a null first name, last name, mobile or sub id
            // throws here before any request.
            val signInParam = HashMap<String, String>()
            signInParam["first_name"] = firstName!!
            signInParam["last_name"] = lastName!!
            signInParam["mobile_number"] = mobile!!
            signInParam["apple_sub_id"] = appleSubId!!
            val apiClient = ApiClient(object : ApiClient.onResponseListener {

                override fun onLoading() {
                    (mContext as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
                }

                override fun onSuccess(response: String?) {
                    mContext ?: return
                    (mContext as BaseActivity).dismissProgressDialog()

                    val responseModel = Gson().fromJson(response, AppleResponse::class.java)
                    // If registration is incomplete, only the email and apple_sub_id are cached,
                    // with the token the mobile page sends its update with, and the user goes on
                    // to the name page to finish sign-up.
                    if (responseModel.registration_complete) {
                        responseModel.profile?.player_id =
                            CacheManagerUtil.getOneSignalToken(mContext!!)
                        CacheManagerUtil.saveUserApple(mContext!!, responseModel.profile)
                        // The stored token is the Apple auth id itself, not a token from the
                        // response body.
                        CacheManagerUtil.saveToken(mContext!!, authId)

                        // The result and the credit balance call are skipped if the fragment is no
                        // longer attached to an activity.
                        if (activity != null) {
                            activity?.setResult(Activity.RESULT_OK)
                            SingletonUtil.getInstance()?.loginFragmentCount = 0
                            // onesignal push
                            OneSignal.disablePush(false)
                            getUserCreditBalance()
                        }
                    } else {
                        // A fresh AppleUser with only email and sub id replaces any cached Apple
                        // user. The other profile fields from the response are not kept.
                        val user = AppleUser()
                        user.email = responseModel.profile?.email
                        user.apple_sub_id = responseModel.profile?.apple_sub_id
                        CacheManagerUtil.saveUserApple(mContext!!, user)
                        CacheManagerUtil.saveToken(mContext!!, authId)
                        openLoginNewFragmentPage(
                            UserNameFragment(),
                            "LOGIN"
                        )
                    }
                }

                override fun onFailure(response: String?) {
                    mContext ?: return
                    (mContext as BaseActivity?)!!.dismissProgressDialog()
                    showHandledError(mContext!!, response)
                }
            })
            apiClient.callApiRequest(
                mContext,
                RequestController.POSTRequest(requireContext().getString(R.string.api_post_apple_registration_complete, requireContext().getString(R.string.api_base_url)), signInParam)
            )
        }
    }

}
