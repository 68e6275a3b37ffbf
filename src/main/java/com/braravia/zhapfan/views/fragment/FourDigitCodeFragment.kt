/*
 * Screen where the user enters a four-digit SMS verification code, one digit per EditText, and
 * then submits it. The fragment is the text watcher, key listener, focus listener and click
 * listener for all four boxes. Because of this, afterTextChanged uses whoHasFocus, which
 * onFocusChange keeps current, to know which box changed. Typing a digit stores it in code and
 * moves focus forward, delete on an empty box moves focus back, and filling the fourth box reveals
 * the hidden submit button. Submitting joins the digits into finalCode, saves it on the cached
 * user and posts that user to the verification endpoint, going on to sign-up when the reply's
 * message is OK.
 */
package com.braravia.zhapfan.views.fragment

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.helpers.util.ViewUtil
import com.braravia.zhapfan.viewmodels.model.Response
import com.braravia.zhapfan.viewmodels.model.User
import com.braravia.zhapfan.viewmodels.okhttp.ApiClient
import com.braravia.zhapfan.viewmodels.okhttp.RequestController
import com.braravia.zhapfan.views.activity.BaseActivity
import com.bugsnag.android.Bugsnag
import com.google.gson.Gson

class FourDigitCodeFragment :
    BaseFragment(), View.OnClickListener,
    View.OnFocusChangeListener, TextWatcher, View.OnKeyListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach; onCreateView and the listeners
     * dereference it with !!, so they must only run while the fragment is attached.
     */
    private var mContext: FragmentActivity? = null
    private var mView: View? = null

    // Verification four digit code
    private var titleTV: TextView? = null
    private var code1ET: EditText? = null
    private var code2ET: EditText? = null
    private var code3ET: EditText? = null
    private var code4ET: EditText? = null
    private var mSubmitTV: TextView? = null
    private var resendCodeTV: TextView? = null
    /**
     * Numeric form of the joined digits, set by setCode just before onClick copies it into the
     * user's verify_code.
     */
    private var finalCode = 0


    /**
     * User read from the cache when the view is created; onClick writes verify_code onto it and
     * saves it back to the cache.
     */
    private var mUser: User? = null

    /**
     * Holds one digit per box, filled in box order by afterTextChanged; an entry is null while
     * its box is empty.
     */
    var code = arrayOfNulls<String>(4)
    /**
     * Box number 1 to 4 that last reported a focus change; it starts at 1 for the first box and
     * tells afterTextChanged which box to read.
     */
    private var whoHasFocus = 1


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_four_digit_code, container, false)
        setupToolBar(
            mContext!!, mView!!, true, false, false, "",
            "One last step!"
        ) { onBackPressed(mContext!!) }
        mUser = CacheManagerUtil.getUser(mContext!!)
        // initializeComponent must run before setTitle, because setTitle writes into titleTV,
        // which is looked up there.
        initializeComponent()
        setTitle()
        return mView
    }

    /**
     * Posts the cached user to the verification submit URL. On success the JSON reply is parsed as
     * Response, and sign-up is requested only when its message is exactly OK; any other message,
     * or a reply that parses to null, just closes the progress dialog. On failure with a non-null
     * body an error dialog is shown, and any exception raised while showing it is ignored.
     */
    private fun requestVerificationSuccess() {
        val apiClient = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
                (mContext as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                (mContext as BaseActivity).dismissProgressDialog()
                val responseBody = Gson().fromJson(response, Response::class.java)
                if (responseBody != null) {
                    val message = responseBody.message
                    if (message == "OK") {
                        requestSignUp(mContext!!)
                    }
                }
            }

            override fun onFailure(response: String?) {
                (mContext as BaseActivity).dismissProgressDialog()
                response?.let {
                    try {
                        (mContext as BaseActivity).promptSingleButtonDialog(
                            mContext,
                            getString(R.string.dialog_uh_oh),
                            requireContext().getString(R.string.api_mobile_verification_fail),
                            { view: View ->
                                (mContext as BaseActivity).dismissSingleButtonDialog()
                            },
                            getString(R.string.OK)
                        )
                    } catch (e: Exception) {
                        //no act
                    }
                }
            }
        })
        // The body is the user read from the cache at call time, so it carries the verify_code
        // that onClick saved just before.
        apiClient.callApiRequest(
            mContext,
            RequestController.POSTRequest(
                requireContext().getString(
                    R.string.api_mobile_verification_submit,
                    requireContext().getString(
                        R.string.api_base_url
                    )
                ),
                CacheManagerUtil.getUser(
                    mContext!!
                )
            )
        )
    }

    private fun setTitle() {
        // The phone number comes from the cached user; if there is no user, the word null appears
        // in the text.
        titleTV?.text =
            StringBuilder().append("We've sent a verification code to +")
                .append(CacheManagerUtil.getUser(mContext!!)?.mobile_number).append(" via SMS.")
                .toString()
    }

    /*
     * Join the four entered digits into the final numeric code.
     */
    private fun setCode() {
        val sb = StringBuilder()
        for (s in code) {
            sb.append(s)
        }
        val totalCode = sb.toString()
        // Example: code holding "1", "2", "3", "4" joins to "1234", which gives finalCode 1234.
        // Only called after onClick has checked that no slot is null.
        finalCode = Integer.valueOf(totalCode)
    }

    /*
     * Initialize all variables related to four digit code view components
     */
    private fun initializeComponent() {
        titleTV = mView?.findViewById(R.id.titleText)
        code1ET = mView?.findViewById(R.id.code1)
        code2ET = mView?.findViewById(R.id.code2)
        code3ET = mView?.findViewById(R.id.code3)
        code4ET = mView?.findViewById(R.id.code4)
        mSubmitTV = mView?.findViewById(R.id.textView_submit_button)
        resendCodeTV = mView?.findViewById(R.id.resendCode)
        code1ET?.let { showKeyboard(mContext!!, it) }
        setListners()
    }

    /*
     Set listener to view components.
     */
    private fun setListners() {
        code1ET?.addTextChangedListener(this)
        code2ET?.addTextChangedListener(this)
        code3ET?.addTextChangedListener(this)
        code4ET?.addTextChangedListener(this)
        code1ET?.setOnKeyListener(this)
        code2ET?.setOnKeyListener(this)
        code3ET?.setOnKeyListener(this)
        code4ET?.setOnKeyListener(this)
        // Submit starts hidden; afterTextChanged shows it once the fourth box has text.
        mSubmitTV?.let { ViewUtil.hideButton(mContext, it) }
        code1ET?.onFocusChangeListener = this
        code2ET?.onFocusChangeListener = this
        code3ET?.onFocusChangeListener = this
        code4ET?.onFocusChangeListener = this
        mSubmitTV?.setOnClickListener(this)
        resendCodeTV?.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        if (view === mSubmitTV) {
            // Nothing is submitted while a box has no digit yet.
            if (code.contains(null)) return
            // The code must be saved to the cache before the request, because
            // requestVerificationSuccess sends the cached user rather than mUser.
            setCode()
            mUser?.verify_code = finalCode
            CacheManagerUtil.saveUser(mContext!!, mUser)
            // Tags later Bugsnag error reports with this user's id, email and full name.
            Bugsnag.setUser(
                mUser?.id,
                mUser?.email,
                mUser?.fullName
            )
            requestVerificationSuccess()
        } else if (view === resendCodeTV) {
            // Resend asks the server for a new code and leaves the digits already entered in
            // place.
            requestVerificationCode(mContext!!)
        }
    }

    /*
     * Get focus edit text for auto jumping.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // Runs when a box gains focus and when it loses focus alike, since hasFocus is not
        // checked.
        when (v.id) {
            R.id.code1 -> {
                whoHasFocus = 1
            }
            R.id.code2 -> {
                whoHasFocus = 2
            }
            R.id.code3 -> {
                whoHasFocus = 3
            }
            R.id.code4 -> {
                whoHasFocus = 4
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    /*
     * Auto jump edit text
     */
    override fun afterTextChanged(s: Editable) {
        // The same watcher is shared by all four boxes, so it acts on the box recorded in
        // whoHasFocus rather than on the changed Editable. Clearing a box also empties its slot in
        // code.
        when (whoHasFocus) {
            // Example: typing 7 in box 1 stores "7" in code[0] and focuses box 2, whose focus
            // callback then sets whoHasFocus to 2 for the next digit.
            1 -> {
                if (code1ET?.text.toString().isNotEmpty()) {
                    code[0] = code1ET?.text.toString()
                    code2ET?.requestFocus()
                } else {
                    code[0] = null
                }
            }
            2 -> {
                if (code2ET?.text.toString().isNotEmpty()) {
                    code[1] = code2ET?.text.toString()
                    code3ET?.requestFocus()
                } else {
                    code[1] = null
                }
            }
            3 -> {
                if (code3ET?.text.toString().isNotEmpty()) {
                    code[2] = code3ET?.text.toString()
                    code4ET?.requestFocus()
                } else {
                    code[2] = null
                }
            }
            4 -> {
                if (code4ET?.text.toString().isNotEmpty()) {
                    code[3] = code4ET?.text.toString()
                    hideKeyboard(mContext!!)
                    // Reached only once the fourth box has text; earlier boxes may still be empty,
                    // which onClick checks.
                    ViewUtil.showButton(mContext, mSubmitTV!!)
                } else {
                    code[3] = null
                }
            }
        }
    }

    /**
     * Pressing delete in an already empty box 2, 3 or 4 moves focus back one box; box 1 has no
     * earlier box. Returning false leaves the key to the EditText's normal handling as well.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                when (v.id) {
                    R.id.code2 -> {
                        if (code2ET?.text.toString().isEmpty()) {
                            code1ET?.requestFocus()
                        }
                    }
                    R.id.code3 -> {
                        if (code3ET?.text.toString().isEmpty()) {
                            code2ET?.requestFocus()
                        }
                    }
                    R.id.code4 -> {
                        if (code4ET?.text.toString().isEmpty()) {
                            code3ET?.requestFocus()
                        }
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            requestSignUp(mContext!!)
                        }
                    }
                }
            }
        }
        return false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the host is not a FragmentActivity; other code in this class also
        // casts it to BaseActivity.
        mContext = context as FragmentActivity
    }

    override fun onDetach() {
        super.onDetach()
        mContext = null
    }
}
