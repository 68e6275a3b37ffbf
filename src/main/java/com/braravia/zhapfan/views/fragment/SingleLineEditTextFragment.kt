/*
 * Runs a single-field entry screen in four modes, chosen by the "for" argument: mobile number,
 * email, password and location vote. setupLayout sets the texts and input type for the mode.
 * onTextChanged shows or hides the submit control as the entry becomes valid, and a tap or the
 * Enter key sends control to that mode's handler. The mobile, email and password handlers copy the
 * entry onto the cached User, then edit the profile, log in, sign up or open a username page; the
 * vote handler posts the building name. Every network callback stops early once onDetach has
 * cleared mContext, and a successful login chains into a credit-balance request before the host
 * activity is finished.
 */
package com.braravia.zhapfan.views.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.helpers.util.SingletonUtil
import com.braravia.zhapfan.helpers.util.StringUtil
import com.braravia.zhapfan.helpers.util.ViewUtil
import com.braravia.zhapfan.viewmodels.model.Response
import com.braravia.zhapfan.viewmodels.model.User
import com.braravia.zhapfan.viewmodels.model.VotedLocation
import com.braravia.zhapfan.viewmodels.okhttp.ApiClient
import com.braravia.zhapfan.viewmodels.okhttp.RequestController
import com.braravia.zhapfan.views.activity.BaseActivity
import com.braravia.zhapfan.views.activity.DashboardActivity
import com.bugsnag.android.Bugsnag
import com.google.gson.Gson
import com.onesignal.OneSignal

class SingleLineEditTextFragment : BaseFragment(), View.OnClickListener, TextWatcher, View.OnKeyListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach. The network callbacks test it for
     * null, so a reply that arrives after detach changes nothing.
     */
    private var mContext: FragmentActivity? = null
    private var mView: View? = null
    /**
     * User read from the cache when the view is built. The email, password and mobile handlers
     * write the entry into it, and requestEditProfile posts it as the request body.
     */
    private var mUser: User? = null
    /**
     * These three are filled per mode in setupLayout and applied to the toolbar and text views at
     * its end. For a mode it does not recognise they stay null.
     */
    private var toolbarTitle: String? = null
    private var title: String? = null
    private var description: String? = null

    // Kept in the arguments, so a fragment the system recreates still knows its page and caller.
    private val mFor: String? get() = arguments?.getString("for")

    private var mTitleTV: TextView? = null
    private var mDescTV: TextView? = null
    private var mMobileTV: TextView? = null
    /**
     * Terms or forgot-password link. Only password mode registers a click listener on it and makes
     * it visible.
     */
    private var mTermTV: TextView? = null
    private var mEditText: EditText? = null
    /**
     * Submit control. It starts hidden and is shown only while onTextChanged finds the entry
     * valid.
     */
    private var mSubmitTV: TextView? = null

    /**
     * Defaults to 0 when the argument is missing. Only the three-argument newInstance stores it,
     * and a value of 1 adds one more back step after a vote succeeds.
     */
    private val mFrom: Int get() = arguments?.getInt("from") ?: 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_single_line_edit_text, container, false)
        mUser = CacheManagerUtil.getUser(mContext!!)

        // Copies the cached push token onto the cached user, so a later profile edit that posts
        // mUser carries it as player_id.
        if (mUser != null && CacheManagerUtil.getOneSignalToken(mContext!!) != null) {
            mUser?.player_id = CacheManagerUtil.getOneSignalToken(mContext!!)
        }

        // Views must be looked up first, because setupLayout writes to them through the nullable
        // fields.
        initializeComponent()
        setupLayout()
        return mView
    }

    /**
     * Resets the shared login page counter to 0, hides the keyboard and finishes the host
     * activity. It serves both the profile-edit path and the end of the login chain.
     */
    private fun closeLoginActivity() {
        SingletonUtil.getInstance()?.loginFragmentCount = 0
        hideKeyboard(mContext!!)
        mContext?.finish()
    }

    /**
     * Chooses texts, input type and visibility for the current mode; an unknown mode leaves the
     * defaults from the layout. The keyboard and toolbar steps after the when block run for every
     * mode.
     */
    private fun setupLayout() {
        mFor?.let {
            when (it) {
                "MOBILE" -> {
                    toolbarTitle = "What’s your number?"
                    title = "We’ll let you know when your order has arrived at the pickup location."
                    description = "Absolutely no spam, we promise."
                    mMobileTV?.visibility = View.VISIBLE
                    // Numeric keypad only; onTextChanged limits the field to 10 characters.
                    mEditText?.inputType = InputType.TYPE_CLASS_NUMBER
                    mSubmitTV?.text = requireContext().getString(R.string.next)

                }
                "EMAIL" -> {
                    toolbarTitle = "Email"
                    title = getString(R.string.login_email)
                    description = ""
                    mTermTV?.visibility = View.GONE
                    mSubmitTV?.text = "submit"
                }
                "PASSWORD" -> {
                    val infoText: String

                    // A cached flag for an existing account picks between logging in, which offers
                    // a forgot-password link, and creating a password, which offers a terms link.
                    // passwordOnClick and onClick make the same check.
                    if (CacheManagerUtil.getExistEmail(mContext!!)) {
                        toolbarTitle = "Login"
                        title = getString(R.string.login_password_title, CacheManagerUtil.getUser(mContext!!)?.email)
                        description = "Uh oh, I "
                        infoText = getString(R.string.forgot_password)
                    } else {
                        toolbarTitle = "Create Password"
                        title = "Create a password (min. 8 chars) to save information for your next order."
                        description = "By creating a password you agree to the "
                        infoText = getString(R.string.terms_of_use)
                    }

                    mTermTV?.setOnClickListener(this)
                    mTermTV?.visibility = View.VISIBLE
                    // The strings are rendered as HTML, so markup inside them shows as styled link
                    // text.
                    mTermTV?.text = Html.fromHtml(infoText)
                    // Masks the characters and turns off suggestions, so the password is neither
                    // shown nor offered by the keyboard.
                    mEditText?.transformationMethod = PasswordTransformationMethod.getInstance()
                    mEditText?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    mSubmitTV?.text = requireContext().getString(R.string.next)
                }
                "VOTE" -> {
                    toolbarTitle = "Suggest A Location"
                    title = "Building name"
                    description = "E.g. Menara Mesiniaga"
                    mSubmitTV?.text = "submit"
                }
            }
        }

        // Hidden in every mode until onTextChanged finds valid input.
        ViewUtil.hideButton(mContext, mSubmitTV!!)
        showKeyboard(mContext!!, mEditText!!)
        // The toolbar's back action goes through the shared onBackPressed helper with the host
        // activity.
        setupToolBar(mContext!!, mView!!, true, false, false, "Mon, 12 Mar", toolbarTitle) {
            onBackPressed(mContext!!)
        }
        mTitleTV?.text = title
        mDescTV?.text = description
    }

    /**
     * Posts the cached-and-edited mUser, with token auth, to the edit-profile endpoint. It serves
     * the email step and most mobile steps. A non-cancelable progress dialog covers the call, and
     * each callback dismisses it before it does anything else.
     */
    private fun requestEditProfile() {
        val apiCallback = object : ApiClient.onResponseListener {
            override fun onLoading() {
                (mContext as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                // A reply that arrives after detach is dropped, so the dialog calls and casts
                // below never meet a null host.
                mContext ?: return
                (mContext as BaseActivity).dismissProgressDialog()
                // Gson returns null for a null or empty body. In that case the dialog is already
                // gone and nothing else happens.
                val respond = Gson().fromJson(response, Response::class.java)
                if (respond != null) {
                    if (respond.success) {
                        OneSignal.disablePush(false)
                        requireActivity().setResult(Activity.RESULT_OK)
                        CacheManagerUtil.saveUser(mContext!!, respond.profile)
                        Bugsnag.setUser(respond.profile?.id, respond.profile?.email, respond.profile?.fullName)
                        // Fragments tagged with this prefix are at the end of a sign-up flow and
                        // go to the dashboard. Any other tag, including a null one, just closes
                        // the login activity.
                        if (tag?.contains("FIRST_LAST_MOBILE_") == true) {
                            SingletonUtil.getInstance()?.loginFragmentCount = 0


                            startActivity(Intent(requireContext(), DashboardActivity::class.java))
                            mContext?.finish()
                            requireActivity().overridePendingTransition(R.anim.enter, R.anim.exit)
                            hideKeyboard(mContext!!)

                        } else {
                            closeLoginActivity()
                        }

                    } else {
                        (mContext as BaseActivity).promptSingleButtonDialog(mContext, "Update Fail", handleErrorRespond(mContext, respond), {
                            (mContext as BaseActivity).dismissSingleButtonDialog()
                        }, getString(R.string.OK))
                    }
                }
            }

            // Only a non-null body is parsed. If parsing fails, the exception is swallowed and the
            // user sees only that the progress dialog has closed.
            override fun onFailure(response: String?) {
                mContext ?: return
                (mContext as BaseActivity).dismissProgressDialog()
                if (response != null) {
                    try {
                        val respond = Gson().fromJson(response, Response::class.java)
                        (mContext as BaseActivity).promptSingleButtonDialog(mContext, "Login Fail", handleErrorRespond(mContext, respond), {
                            (mContext as BaseActivity).dismissSingleButtonDialog()
                        }, getString(R.string.OK))
                    } catch (ignored: Exception) {
                    }

                }
            }
        }
        ApiClient(apiCallback).callApiRequest(mContext, RequestController.POSTRequestWithToken(mContext!!, requireContext().getString(R.string.api_edit_profile, requireContext().getString(R.string.api_base_url)), mUser))
    }

    /**
     * Logs in with the user cached by passwordOnClick, which already holds the entered password.
     * On success it saves profile and token, then hands over to getUserCreditBalance, which closes
     * the activity.
     */
    private fun requestLogin() {
        val apiCallback = object : ApiClient.onResponseListener {
            override fun onLoading() {
                (mContext as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
            }

            // The progress dialog is deliberately left open here on success. getUserCreditBalance
            // shows no dialog of its own and dismisses this one when its reply arrives.
            override fun onSuccess(response: String?) {
                mContext ?: return
                val respond = Gson().fromJson(response, Response::class.java)
                if (respond != null) {
                    if (respond.success) {
                        sendEvent(requireContext().getString(R.string.ga_category_login), requireContext().getString(R.string.ga_event_successful_login), requireContext())
                        requireActivity().setResult(Activity.RESULT_OK)

                        CacheManagerUtil.saveUser(mContext!!, respond.profile)
                        CacheManagerUtil.saveToken(mContext!!, respond.token)
                        Bugsnag.setUser(respond.profile?.id, respond.profile?.email, respond.profile?.fullName)
                        hideKeyboard(mContext!!)
                        OneSignal.disablePush(false)
                        // Must come after saveToken, because the balance request is authenticated
                        // with the stored token.
                        getUserCreditBalance()
                    } else {
                        (mContext as BaseActivity).dismissProgressDialog()
                        (mContext as BaseActivity).promptSingleButtonDialog(mContext, getString(R.string.dialog_uh_oh), handleErrorRespond(mContext, respond), {
                            (mContext as BaseActivity).dismissSingleButtonDialog()
                        }, getString(R.string.OK))
                    }
                }
            }

            override fun onFailure(response: String?) {
                mContext ?: return
                (mContext as BaseActivity).dismissProgressDialog()
                if (response != null) {
                    try {
                        // Every non-null failure body is counted as a wrong-password event before
                        // it is parsed.
                        sendEvent(requireContext().getString(R.string.ga_category_login), requireContext().getString(R.string.ga_event_wrong_password), mContext!!)
                        val respond = Gson().fromJson(response, Response::class.java)

                        // An unverified account gets a two-button dialog whose second button
                        // resends the verification email. All other failures show the server's
                        // error text.
                        if (respond.verify_message != null) {
                            (mContext as BaseActivity).promptDoubleButtonDialog(mContext, "EMAIL NOT VERIFIED", View.OnClickListener { (mContext as BaseActivity).dismissDoubleButtonDialog() }, View.OnClickListener {
                                (mContext as BaseActivity).dismissDoubleButtonDialog()
                                resentEmailVerification()
                            }, "OKAY", "RESEND EMAIL", null, respond.verify_message, false, false, 0, null)
                        } else {
                            (mContext as BaseActivity).promptSingleButtonDialog(mContext, getString(R.string.dialog_uh_oh), handleErrorRespond(mContext, respond), {
                                (mContext as BaseActivity).dismissSingleButtonDialog()
                            }, getString(R.string.OK))
                        }
                    } catch (e: Exception) {
                        // Reached when the body is not valid JSON. A body that parses to null also
                        // lands here, because reading verify_message on null throws.
                        showHandledError(mContext!!, response)
                    }

                }
            }
        }

        ApiClient(apiCallback).callApiRequest(mContext, RequestController.POSTRequest(requireContext().getString(R.string.api_login, requireContext().getString(R.string.api_base_url)), CacheManagerUtil.getUser(mContext!!)))
    }

    /**
     * Last step of the login chain. It fetches the balance with the new token and stores it in the
     * shared singleton. onLoading is empty because the login dialog is still on screen.
     */
    private fun getUserCreditBalance() {
        val apiCallback = object : ApiClient.onResponseListener {
            override fun onLoading() {

            }

            override fun onSuccess(response: String?) {
                mContext ?: return
                (mContext as BaseActivity).dismissProgressDialog()
                SingletonUtil.updateUserCreditBalance(response)
                closeLoginActivity()
            }

            // On failure the dialog closes but the activity stays open, leaving the user logged in
            // on this page.
            override fun onFailure(response: String?) {
                mContext ?: return
                (mContext as BaseActivity).dismissProgressDialog()
            }
        }

        ApiClient(apiCallback).callApiRequest(mContext, RequestController.GETRequestWithToken(requireContext(), requireContext().getString(R.string.api_credit_balance, requireContext().getString(R.string.api_base_url))))
    }

    /**
     * Posts the cached user's email to the resend-verification endpoint and confirms with a
     * dialog. Failure bodies that do not parse are ignored.
     */
    private fun resentEmailVerification() {
        val apiCallback = object : ApiClient.onResponseListener {
            override fun onLoading() {
                (mContext as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                mContext ?: return
                (mContext as BaseActivity).dismissProgressDialog()
                (mContext as BaseActivity).promptSingleButtonDialog(mContext, "Success", "Verification email has been sent to your inbox!", {
                    (mContext as BaseActivity).dismissSingleButtonDialog()
                }, "OKAY")
            }

            override fun onFailure(response: String?) {
                mContext ?: return
                (mContext as BaseActivity).dismissProgressDialog()
                if (response != null) {
                    try {
                        val respond = Gson().fromJson(response, Response::class.java)
                        (mContext as BaseActivity).promptSingleButtonDialog(mContext, getString(R.string.dialog_uh_oh), handleErrorRespond(mContext, respond), {
                            (mContext as BaseActivity).dismissSingleButtonDialog()
                        }, getString(R.string.OK))
                    } catch (ignored: Exception) {
                    }

                }
            }
        }
        val requestParams = HashMap<String, String?>()
        // Null when no user is cached; the map then carries a null value for email.
        requestParams["email"] = CacheManagerUtil.getUser(mContext!!)?.email
        ApiClient(apiCallback).callApiRequest(mContext, RequestController.POSTRequest(requireContext().getString(R.string.api_resent_email_verification, requireContext().getString(R.string.api_base_url)), requestParams))
    }

    // onclick events
    private fun requestVoteSubmit() {
        // Posts the typed building name as a VotedLocation. After the user confirms the success
        // dialog, it backs out of the vote flow.
        val apiCallback = object : ApiClient.onResponseListener {
            override fun onLoading() {
                (mContext as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                mContext ?: return
                (mContext as BaseActivity).dismissProgressDialog()

                (mContext as BaseActivity).promptSingleButtonDialog(mContext, getString(R.string.dialog_vote_location_title)
                        , getString(R.string.dialog_vote_location_message)
                        , PromptDialogListener@{
                    (mContext as BaseActivity).dismissSingleButtonDialog()

                    // When mFrom is 1 there are four back steps, otherwise three. For example, a
                    // screen created through the one-argument newInstance has mFrom 0 and takes
                    // three steps.
                    if (mFrom == 1) {
                        onBackPressed(mContext!!)
                    }
                    onBackPressed(mContext!!)
                    onBackPressed(mContext!!)
                    onBackPressed(mContext!!)

                }, getString(R.string.OK))
            }

            override fun onFailure(response: String?) {
                mContext ?: return
                (mContext as BaseActivity).dismissProgressDialog()
            }
        }

        // Reads the field at the moment of submission, trimmed of nothing.
        val votedLocation = VotedLocation(mEditText?.editableText.toString())
        ApiClient(apiCallback).callApiRequest(mContext, RequestController.POSTRequest(requireContext().getString(R.string.api_vote_location_submit, requireContext().getString(R.string.api_base_url)), votedLocation))
    }

    /**
     * Stores the typed email on mUser without saving it to the cache, so only the edit-profile
     * request carries it.
     */
    private fun emailOnClick() {
        mUser?.email = mEditText?.editableText.toString()
        requestEditProfile()
    }

    private fun passwordOnClick() {
        // Limits the field to 16 characters from here on.
        mEditText?.filters = arrayOf(InputFilter.LengthFilter(16))

        mUser?.password = mEditText?.editableText.toString()
        // Saving before requestLogin is required, because login posts the cached user rather than
        // mUser.
        CacheManagerUtil.saveUser(mContext!!, mUser)
        Bugsnag.setUser(mUser?.id, mUser?.email, mUser?.fullName)
        if (CacheManagerUtil.getExistEmail(mContext!!)) {
            requestLogin()
        } else {
            // New accounts go on to the username page, which receives this fragment's tag so the
            // flow keeps its sign-up marker.
            openLoginNewFragmentPage(UserNameFragment(), tag.toString())
        }

    }

    /**
     * Normalises the number, caches the user, then chooses between editing the profile and signing
     * up. The keyboard is hidden after either request starts.
     */
    private fun mobileOnClick() {
        mEditText?.filters = arrayOf(InputFilter.LengthFilter(10))

        // StringUtil.getCorrectMobileNumber rewrites the raw digits before they are stored. The
        // network call then sends that stored form.
        mUser?.mobile_number = StringUtil.getCorrectMobileNumber(mEditText!!.editableText.toString())
        CacheManagerUtil.saveUser(mContext!!, mUser)
        Bugsnag.setUser(mUser?.id, mUser?.email, mUser?.fullName)
        // An Apple or Facebook account id means the account already exists, so both cases update
        // the profile instead of signing up.
        if(StringUtil.isNullOrEmpty(mUser?.apple_sub_id)) {
            if (StringUtil.isNullOrEmpty(mUser?.facebook_uid)) {
                val fragmentTag = tag
                // A null tag, or a tag with the sign-up prefix, updates the existing profile. Only
                // other tags reach requestSignUp.
                if (fragmentTag == null || fragmentTag.contains("FIRST_LAST_MOBILE_")) {
                    requestEditProfile()
                } else {
                    requestSignUp(mContext!!)
                }
            } else {
                requestEditProfile()
            }
        } else {
            requestEditProfile()
        }
        hideKeyboard(mContext!!)
    }

    /**
     * Looks up the views in the inflated layout and registers this fragment as click, key and text
     * listener. setupLayout relies on these fields being set.
     */
    private fun initializeComponent() {
        mTitleTV = mView?.findViewById(R.id.textView_sub_title)
        mDescTV = mView?.findViewById(R.id.textView_description)
        mMobileTV = mView?.findViewById(R.id.textView_mobile)
        mTermTV = mView?.findViewById(R.id.textView_term)
        mEditText = mView?.findViewById(R.id.editText_single)
        mSubmitTV = mView?.findViewById(R.id.textView_submit_button)
        mSubmitTV?.setOnClickListener(this)
        mEditText?.setOnKeyListener(this)
        mEditText?.addTextChangedListener(this)
    }

    /**
     * The link only acts when the account already exists, where it opens forgot-password. For a
     * new account, the terms link does nothing on tap.
     */
    override fun onClick(view: View) {
        if (view == mTermTV) {
            if (CacheManagerUtil.getExistEmail(mContext!!)) {
                sendEvent(requireContext().getString(R.string.ga_category_login), requireContext().getString(R.string.ga_event_forgot_password), requireContext())

                openLoginNewFragmentPage(ForgotPasswordFragment(), tag.toString())
                hideKeyboard(mContext!!)
            }
        } else {
            // Every other click is the submit control, routed by mode; an unknown mode does
            // nothing.
            mFor?.let {
                when (it) {
                    "MOBILE" -> mobileOnClick()
                    "EMAIL" -> emailOnClick()
                    "PASSWORD" -> passwordOnClick()
                    "VOTE" -> requestVoteSubmit()
                }
            }
        }
    }
    /**
     * Acts only on Enter key-down and always returns false. The key is never consumed, so the
     * field still receives it.
     */
    override fun onKey(view: View, keyCode: Int, keyEvent: KeyEvent): Boolean {
        if (keyEvent.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_ENTER -> {
                    mFor?.let {
                        when (it) {
                            "MOBILE" -> if (mEditText?.editableText.toString().length > 8)
                                mobileOnClick()
                            else
                                hideKeyboard(mContext!!)
                            "EMAIL" -> if (StringUtil.isValidEmail(mEditText?.editableText.toString()))
                                emailOnClick()
                            else
                                return false
                            "PASSWORD" -> if (StringUtil.isValidPasswordLength(mEditText?.editableText.toString()))
                                passwordOnClick()
                            else
                                return false
                        }
                    }

                    // Vote mode has no Enter action; votes are sent only through the submit
                    // control.
                    return false
                }
                else -> {
                }
            }
        }
        return false
    }

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

    }

    /**
     * Runs after each edit and re-checks the whole field, showing or hiding the submit control for
     * the current mode.
     */
    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        mFor?.let {
            when (it) {
                "VOTE" -> if (!StringUtil.isNullOrEmpty(mEditText!!.editableText.toString())) {
                    ViewUtil.showButton(mContext, mSubmitTV!!)
                } else {
                    ViewUtil.hideButton(mContext, mSubmitTV!!)
                }
                "EMAIL" -> if (StringUtil.isValidEmail(mEditText?.editableText.toString())) {
                    ViewUtil.showButton(mContext, mSubmitTV!!)
                } else {
                    ViewUtil.hideButton(mContext, mSubmitTV!!)
                }
                "PASSWORD" -> if (StringUtil.isValidPasswordLength(mEditText?.editableText.toString())) {
                    ViewUtil.showButton(mContext, mSubmitTV!!)
                } else {
                    ViewUtil.hideButton(mContext, mSubmitTV!!)
                }
                "MOBILE" -> {
                    // Reapplied on every edit, so the mobile field never holds more than 10
                    // characters.
                    mEditText?.filters = arrayOf(InputFilter.LengthFilter(10))

                    val length = mEditText?.editableText.toString().length
                    // For example, 8 digits hide the button, 9 or 10 show it, and an 11th is
                    // blocked by the filter.
                    if (length in 9..10) {
                        ViewUtil.showButton(mContext, mSubmitTV!!)
                    } else {
                        ViewUtil.hideButton(mContext, mSubmitTV!!)
                    }
                }
            }
        }
    }

    override fun afterTextChanged(editable: Editable) {

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast assumes the host is a FragmentActivity; the callbacks further cast it to
        // BaseActivity.
        mContext = context as FragmentActivity
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so pending network callbacks see null and stop early.
        mContext = null
    }

    override fun onResume() {
        super.onResume()
        // Reports the same login screen name for all four modes.
        sendScreen(mContext!!, requireContext().getString(R.string.ga_screen_login))
    }

    companion object {
        /**
         * Creates the fragment with only its mode; mFrom then reads as 0.
         */
        fun newInstance(mFor: String?): Fragment {
            val singleLineEditTextFragment = SingleLineEditTextFragment()
            singleLineEditTextFragment.arguments = Bundle().apply { putString("for", mFor) }
            return singleLineEditTextFragment
        }

        /**
         * Stores the mode and from in the arguments; the tag parameter is not written into the
         * bundle.
         */
        fun newInstance(mFor: String?, tag: String?, from: Int): Fragment {
            val singleLineEditTextFragment = SingleLineEditTextFragment()
            singleLineEditTextFragment.arguments = Bundle().apply { putString("for", mFor); putInt("from", from) }
            return singleLineEditTextFragment
        }
    }
}
