/*
 * Shows the signed-in user's cached profile in editable fields, lets the user save changes to the
 * server, and links to account deletion. onCreateView builds the toolbar, then initializeComponent
 * finds the views and registers listeners, then setupProfile fills the fields from the cache. Each
 * edit runs afterTextChanged, which shows the toolbar save button only when hasProfileChanged is
 * true and hasInvalidInput is false. Pressing save copies the fields into mUser and posts it
 * through requestEditProfile, whose success path caches the returned profile and closes the
 * screen. The fragment uses its host activity for dialogs, so that activity must be a
 * BaseActivity.
 */
package com.braravia.zhapfan.views.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.helpers.util.StringUtil
import com.braravia.zhapfan.helpers.util.ViewUtil
import com.braravia.zhapfan.viewmodels.model.Response
import com.braravia.zhapfan.viewmodels.model.User
import com.braravia.zhapfan.viewmodels.okhttp.ApiClient
import com.braravia.zhapfan.viewmodels.okhttp.RequestController
import com.braravia.zhapfan.views.activity.BaseActivity
import com.braravia.zhapfan.views.activity.RequestDeleteAccountActivity
import com.bugsnag.android.Bugsnag
import com.google.gson.Gson

/**
 * The fragment is its own focus and text listener, so the same afterTextChanged logic runs for
 * every watched field.
 */
class ProfileFragment : BaseFragment(), View.OnFocusChangeListener, TextWatcher {

    /**
     * Set in onAttach and cleared in onDetach. The !! uses and BaseActivity casts below assume the
     * fragment is attached.
     */
    private var mContext : FragmentActivity? = null
    private var mView: View? = null
    /**
     * Loaded from the cache in setupProfile. The save click overwrites its fields before it is
     * sent as the request body.
     */
    private var mUser: User? = null
    private var mFirstNameET: EditText? = null
    private var mLastNameET: EditText? = null
    private var mMobileET: EditText? = null
    private var mEmailET: EditText? = null
    private var mPasswordET: EditText? = null
    private var mDeleteAccountTV: TextView? = null
    private var mPasswordTV: TextView? = null
    private var mProfileLL: LinearLayout? = null
    private var toolbarSecondaryBtn: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // initializeComponent must run after inflation because it finds every view in mView.
        mView = inflater.inflate(R.layout.fragment_profile, container, false)
        setupToolBar(mContext!!, mView!!, true, false, false, "", "Profile") {
            onBackPressed(mContext!!)
        }
        initializeComponent()
        // The text listeners are added before this call, so each setText here also fires
        // afterTextChanged.
        setupProfile()

        return mView
    }

    private fun setupProfile(){
        // mUser is set before any setText, so the watcher compares against the cached user rather
        // than null.
        mUser = CacheManagerUtil.getUser(mContext!!)
        mUser?.let {
            if(!StringUtil.isNullOrEmpty(it.first_name))
                mFirstNameET?.setText(mUser?.first_name)

            if(!StringUtil.isNullOrEmpty(mUser?.last_name))
                mLastNameET?.setText(mUser?.last_name)

            // Stored number carries a two-digit country prefix
            mMobileET?.setText(mUser?.mobile_number?.substring(2))
            if(!StringUtil.isNullOrEmpty(mUser?.email))
                mEmailET?.setText(mUser?.email)
        }

        // Clearing focus also resets the password hint through onFocusChange only when the
        // password field held focus.
        mFirstNameET?.clearFocus()
        mLastNameET?.clearFocus()
        mMobileET?.clearFocus()
        mEmailET?.clearFocus()

        // A user with apple_sub_id has no editable password, so both the label and the field are
        // hidden.
        if(null != mUser?.apple_sub_id){
            mPasswordTV?.visibility = View.GONE
            mPasswordET?.visibility = View.GONE
        }
    }

    // Returns true when any field differs from the cached profile
    private fun hasProfileChanged() : Boolean{
        mUser?.let {
            var isChanged = false

            // Each later check can only set the flag to true, so one differing field is enough. A
            // null cached value never equals the field's text, even when the field is empty.
            isChanged = !(mFirstNameET?.editableText.toString().equals(it.first_name))
            if(mLastNameET?.editableText.toString() != it.last_name)
                isChanged = true

            if(mEmailET?.editableText.toString() != it.email)
                isChanged = true

            // The field shows the stored number without its first two characters. For example,
            // cached "60123456789" is shown as "123456789", and "60" + "123456789" matches again,
            // so the number is unchanged.
            if("60" + mMobileET?.editableText != it.mobile_number)
                isChanged = true

            // An empty password field never counts as a change. Text under 8 characters also does
            // not count here, so typing "abc" alone keeps the save button hidden.
            if(!StringUtil.isNullOrEmpty(mPasswordET?.editableText.toString())){
                if(mPasswordET?.editableText.toString().length >= 8){
                    isChanged = true
                }
            }

            return isChanged
        }

        return false
    }

    // Returns true when any input is missing or invalid
    private fun hasInvalidInput() : Boolean{

        // True means something is missing or invalid and the save button stays
        // hidden. An empty email counts as invalid here.
        var isInvalid = false;

        // The email result sets the starting value. The checks below only ever set it to true, so
        // an invalid email stays invalid.
        isInvalid = if(!StringUtil.isNullOrEmpty(mEmailET?.editableText.toString())) !StringUtil.isValidEmail(mEmailET?.editableText.toString()) else true
        if(!StringUtil.isNullOrEmpty(mFirstNameET?.editableText.toString())){
            if(!StringUtil.isNullOrEmpty(mLastNameET?.editableText.toString())){
                if(!StringUtil.isNullOrEmpty(mMobileET?.editableText.toString())){
                    // The mobile field must hold 8 to 10 characters, with 10 set by its length
                    // filter. For example, "1234567" has 7 characters and marks the input invalid.
                    if(mMobileET?.editableText.toString().length >= 8){
                        // The password is optional. If it is filled in, it needs at least 8
                        // characters, and 16 is the cap set by its filter.
                        if(!StringUtil.isNullOrEmpty(mPasswordET?.editableText.toString())){
                            if(mPasswordET?.editableText.toString().length < 8){
                                isInvalid = true
                            }
                        }
                    }else{
                        isInvalid = true
                    }
                }else{
                    isInvalid = true
                }
            }else{
                isInvalid = true
            }
        }else{
            isInvalid = true
        }

        return isInvalid
    }


    private fun requestEditProfile(){
        // The listener's callbacks drive the progress dialog. onLoading shows it, and both
        // onSuccess and onFailure dismiss it before anything else.
        val req = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
                (mContext as BaseActivity?)!!.showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                (mContext as BaseActivity?)!!.dismissProgressDialog()
                // Gson returns null for a null body, and then the let block is skipped without a
                // dialog.
                val respond = Gson().fromJson(response, Response::class.java)
                respond?.let {
                    if(it.success!!){
                        // The analytics event is sent only when the server reports success.
                        sendEvent(getString(R.string.ga_category_settings), getString(R.string.ga_event_edited_profile), requireContext())
                        // The result is set on the host activity, so whatever started that
                        // activity can tell that the profile was saved.
                        mContext?.setResult(Activity.RESULT_OK)
                        // The profile returned by the server replaces the cached user, so later
                        // screens and hasProfileChanged compare against the saved values.
                        CacheManagerUtil.saveUser(mContext!!, it.profile)
                        // The error-reporting user is refreshed from the returned profile,
                        // matching the newly cached values.
                        Bugsnag.setUser(it.profile?.id, it.profile?.email, it.profile?.fullName)
                        (mContext as BaseActivity?)!!.promptSingleButtonDialog(mContext!!, "Profile Updated", "We have successfully updated your profile!", {
                            // The screen closes only after the user confirms the success dialog.
                            onBackPressed(mContext!!)
                            (mContext as BaseActivity?)!!.dismissSingleButtonDialog()
                        }, getString(R.string.OK))
                    }else{
                        (mContext as BaseActivity?)!!.promptSingleButtonDialog(mContext!!, getString(R.string.dialog_uh_oh), handleErrorRespond(mContext!!, it), {
                            (mContext as BaseActivity?)!!.dismissSingleButtonDialog()
                        }, getString(R.string.OK))
                    }
                }
            }

            override fun onFailure(response: String?) {
                (mContext as BaseActivity?)!!.dismissProgressDialog()
                if(response != null){
                    // An error body that Gson cannot parse shows the generic error instead; the
                    // progress dialog is dismissed first either way.
                    try {
                        val respond = Gson().fromJson(response, Response::class.java)
                        (mContext as BaseActivity?)!!.promptSingleButtonDialog(mContext!!, "Update Fail", handleErrorRespond(mContext!!, respond), {
                            (mContext as BaseActivity?)!!.dismissSingleButtonDialog()
                        }, getString(R.string.OK))
                    } catch (e: Exception) {
                        // showHandledError receives the raw body when it cannot be parsed as a
                        // Response.
                        showHandledError(mContext!!, response)
                    }
                }
            }

        })
        // The edit-profile string resource is a format that takes the base API URL as its
        // argument.
        val url = requireContext().getString(R.string.api_edit_profile, requireContext().getString(R.string.api_base_url))
        // mUser already holds the edited fields from the save click, so it is the body of the
        // token-authenticated POST.
        req.callApiRequest(mContext!!, RequestController.POSTRequestWithToken(mContext!!, url, mUser))
    }

    private fun initializeComponent() {

        toolbarSecondaryBtn = mView?.findViewById(R.id.textView_secondary_btn)
        toolbarSecondaryBtn?.text = getString(R.string.save)
        toolbarSecondaryBtn?.visibility = View.VISIBLE
        // The save button starts hidden. afterTextChanged is the only place that shows it again.
        ViewUtil.hideButton(mContext!!, toolbarSecondaryBtn!!)


        mFirstNameET = mView?.findViewById(R.id.editText_first_name)
        mLastNameET = mView?.findViewById(R.id.editText_last_name)
        mMobileET = mView?.findViewById(R.id.editText_mobile)
        mEmailET = mView?.findViewById(R.id.editText_email)
        mPasswordET = mView?.findViewById(R.id.editText_password)
        mPasswordTV = mView?.findViewById(R.id.passwordTV)
        mDeleteAccountTV = mView?.findViewById(R.id.textView_delete_account_button)
        mProfileLL = mView?.findViewById(R.id.linearLayout_profile)

        // Only the password field gets the focus listener, so onFocusChange handles only its hint.
        mPasswordET?.onFocusChangeListener = this
        mPasswordET?.transformationMethod = PasswordTransformationMethod.getInstance()

        mFirstNameET?.addTextChangedListener(this)
        mLastNameET?.addTextChangedListener(this)
        mMobileET?.addTextChangedListener(this)
        mEmailET?.addTextChangedListener(this)
        mPasswordET?.addTextChangedListener(this)

        // Setting filters replaces any filters from the layout, so these length caps are the only
        // filters on these fields.
        mPasswordET?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(16))
        mFirstNameET?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(30))
        mLastNameET?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(30))
        // Ten characters is the cap; hasInvalidInput requires at least 8.
        mMobileET?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(10))

        // mUser is changed here before the request is sent, whether or not the request later
        // succeeds.
        toolbarSecondaryBtn?.setOnClickListener {
            mUser?.last_name = mLastNameET?.editableText.toString()
            mUser?.first_name = mFirstNameET?.editableText.toString()
            // StringUtil.getCorrectMobileNumber turns the typed digits into the stored form, which
            // hasProfileChanged assumes starts with "60".
            mUser?.mobile_number = StringUtil.getCorrectMobileNumber(mMobileET?.editableText.toString())
            mUser?.email = mEmailET?.editableText.toString()
            // An empty password field sends an empty string.
            mUser?.password = mPasswordET?.editableText.toString()

            requestEditProfile()
        }

        // The dialog is not cancelable. The first lambda is the positive action and the second is
        // the cancel action, and both dismiss the dialog first.
        mDeleteAccountTV?.setOnClickListener {
            (requireContext() as BaseActivity).promptDoubleButtonDialogWithoutCancelable(
                mContext!!,
                getString(R.string.delete_account_prompt_title),
                {
                    (mContext as BaseActivity).dismissDoubleButtonDialog()
                    // Deletion happens in RequestDeleteAccountActivity. This fragment only opens
                    // it, using the enter animation.
                    startActivity(Intent(mContext!!, RequestDeleteAccountActivity::class.java))
                    requireActivity().overridePendingTransition(R.anim.enter, R.anim.mu_no_anim)
                },
                {
                    (mContext as BaseActivity).dismissDoubleButtonDialog()
                },
                getString(R.string.delete_account_prompt_positive), getString(R.string.cancel), null, getString(R.string.delete_account_prompt_desc), false, false, 0, null
            )
        }
    }

    /**
     * While the password field has focus its hint is empty. Otherwise the masked placeholder
     * stands in for the stored password.
     */
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (view == mPasswordET && hasFocus){
            mPasswordET?.hint = ""
        }else{
            mPasswordET?.hint = "********"
        }
    }

    /**
     * Required by TextWatcher but unused. All handling happens after the text changes.
     */
    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
    }

    /**
     * Runs on every edit of the watched fields: names, mobile, email and password.
     */
    override fun afterTextChanged(editable: Editable) {

        // The save button is shown only when a change exists and every input passes. Any other
        // state hides it.
        if(hasProfileChanged()){
            // Users with a facebook_uid lose the password label and field once they make their
            // first change.
            if(!StringUtil.isNullOrEmpty(mUser?.facebook_uid)){
                mPasswordTV?.visibility = View.GONE
                mPasswordET?.visibility = View.GONE
            }
            if(hasInvalidInput()){
                ViewUtil.hideButton(mContext!!, toolbarSecondaryBtn!!)
            }else{
                ViewUtil.showButton(mContext!!, toolbarSecondaryBtn!!)
            }
        }else{
            ViewUtil.hideButton(mContext!!, toolbarSecondaryBtn!!)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast requires a FragmentActivity host. Later casts to BaseActivity narrow this
        // further.
        mContext = context as FragmentActivity
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the reference on detach means any later callback that uses mContext!! will
        // fail.
        mContext = null
    }

    override fun onResume() {
        super.onResume()
        // A screen view is reported to analytics each time the fragment resumes.
        sendScreen(mContext!!, requireContext().getString(R.string.ga_screen_settings))
    }
}
