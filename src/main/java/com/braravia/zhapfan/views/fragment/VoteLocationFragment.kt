/*
 * Shows a form where the user suggests a building name and posts it as a location vote. onAttach
 * stores the host activity, and onCreateView inflates the layout and calls initializeComponent,
 * which relabels the fields, prefills the email from the cached user and wires the listeners.
 * Typing in either field shows or hides the submit button depending on whether the building name
 * is empty. The button or the keyboard's done action calls requestVoteSubmit, which shows a
 * progress dialog, posts the name, and on success shows a dialog whose OK pops back several
 * screens.
 */
package com.braravia.zhapfan.views.fragment

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.helpers.util.StringUtil
import com.braravia.zhapfan.helpers.util.ViewUtil
import com.braravia.zhapfan.viewmodels.model.VotedLocation
import com.braravia.zhapfan.viewmodels.okhttp.ApiClient
import com.braravia.zhapfan.viewmodels.okhttp.RequestController
import com.braravia.zhapfan.views.activity.BaseActivity

class VoteLocationFragment : BaseFragment(), View.OnClickListener, TextWatcher,
    View.OnKeyListener {

    /**
     * Read from the arguments on every access, and 0 when there are no arguments or no such key.
     */
    private val mFrom: Int get() = arguments?.getInt("from") ?: 0
    private var mView: View? = null
    /**
     * Set in onAttach and cleared in onDetach, so the non-null assertions below hold only while
     * the fragment is attached.
     */
    private var mContext: FragmentActivity? = null

    private var mBuildingNameET: EditText? = null
    private var mEmailET: EditText? = null
    private var mSubmitTV: TextView? = null
    private var mHintsTV: TextView? = null
    private var mLabel1TV: TextView? = null
    private var mLabel2TV: TextView? = null

    companion object {
        /**
         * The from value decides how many screens the success dialog pops: one more when it is 1.
         */
        fun newInstance(from: Int): Fragment {
            val fragment = VoteLocationFragment()
            // mFrom is kept in the arguments, so a recreated fragment keeps it.
            fragment.arguments = Bundle().apply { putInt("from", from) }
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout's first-name and last-name views are reused here for the building name and
        // the email.
        mView = inflater.inflate(R.layout.fragment_username, container, false)

        // mContext is already set here because onAttach runs before onCreateView.
        setupToolBar(mContext!!, mView!!, true, false, false, "", "Suggest A Location",
            View.OnClickListener {
                onBackPressed(mContext!!)
            })
        initializeComponent()

        return mView
    }

    private fun initializeComponent() {
        mBuildingNameET = mView?.findViewById(R.id.editText_first_name)
        mEmailET = mView?.findViewById(R.id.editText_last_name)
        mSubmitTV = mView?.findViewById(R.id.textView_submit_button)
        mHintsTV = mView?.findViewById(R.id.textView_hints)
        mLabel1TV = mView?.findViewById(R.id.textView_label_1)
        mLabel2TV = mView?.findViewById(R.id.textView_label_2)

        showKeyboard(mContext!!, mBuildingNameET!!)

        mHintsTV?.visibility = View.VISIBLE

        mLabel1TV?.text = "Building name"
        mLabel2TV?.text = "Keep me updated"
        mSubmitTV?.text = "SUBMIT"
        mBuildingNameET?.hint = "e.g. Menara Mesiniaga"
        mEmailET?.hint = "Enter your email"
        // The email field is prefilled only when a cached user exists and has a non-empty email.
        if (CacheManagerUtil.getUser(mContext!!) != null && !StringUtil.isNullOrEmpty(CacheManagerUtil.getUser(mContext!!)?.email)) {
            mEmailET?.setText(CacheManagerUtil.getUser(mContext!!)?.email)
        }

        // Both fields accept at most 30 characters.
        mBuildingNameET?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(30))
        mEmailET?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(30))

        mSubmitTV?.setOnClickListener(this)
        mEmailET?.setOnKeyListener(this)
        // The button starts hidden because the building name starts empty, and onTextChanged shows
        // it once text appears.
        ViewUtil.hideButton(mContext, mSubmitTV!!)

        mBuildingNameET?.addTextChangedListener(this)
        mEmailET?.addTextChangedListener(this)

        // The email field and its label are hidden, so the prefilled email stays out of sight, and
        // the request below sends only the building name.
        mEmailET?.visibility = View.GONE
        mLabel2TV?.visibility = View.GONE

        // With the action set to done, the keyboard's action key reaches the DONE branch below
        // rather than NEXT.
        mBuildingNameET?.imeOptions = EditorInfo.IME_ACTION_DONE
        mBuildingNameET?.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_NEXT -> {
                    mEmailET?.requestFocus()
                    return@OnEditorActionListener true
                }
                EditorInfo.IME_ACTION_DONE -> {
                    hideKeyboard(mContext!!)
                    mBuildingNameET?.clearFocus()
                    // As with the hidden submit button, an empty building name is not sent.
                    if (!StringUtil.isNullOrEmpty(mBuildingNameET?.editableText.toString())) requestVoteSubmit()
                    return@OnEditorActionListener true
                }
                else -> false
            }
        })
    }

    /**
     * Every listener callback casts mContext to BaseActivity, so the host activity must be one.
     */
    private fun requestVoteSubmit() {
        val client = ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
                (mContext as BaseActivity).showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                (mContext as BaseActivity).dismissProgressDialog()
                (mContext as BaseActivity).promptSingleButtonDialog(
                    mContext,
                    getString(R.string.dialog_vote_location_title),
                    getString(R.string.dialog_vote_location_message),
                    { _ ->
                        (mContext as BaseActivity).dismissSingleButtonDialog()
                        hideKeyboard(mContext!!)
                        // With mFrom equal to 1 this makes four back presses in all; otherwise it
                        // makes three.
                        if (mFrom == 1) {
                            onBackPressed(mContext!!)
                        }

                        onBackPressed(mContext!!)
                        onBackPressed(mContext!!)
                        onBackPressed(mContext!!)
                    },
                    getString(R.string.OK)
                )

            }

            // On failure only the progress dialog is dismissed, so the form keeps its text and can
            // be sent again.
            override fun onFailure(response: String?) {
                (mContext as BaseActivity).dismissProgressDialog()
            }

        })

        // The request body carries only the building name text.
        val request = VotedLocation(mBuildingNameET?.editableText.toString())

        client.callApiRequest(
            mContext, RequestController.POSTRequest(
                requireContext().getString(
                    R.string.api_vote_suggestion_submit, requireContext().getString(
                        R.string.api_base_url
                    )
                ), request
            )
        )
    }

    override fun onClick(v: View) {
        when (v) {
            mSubmitTV -> {
                requestVoteSubmit()
            }
        }
    }

    override fun afterTextChanged(s: Editable) {
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // The watcher is added to both fields, but only the building name decides whether the
        // button shows, so typing an email changes nothing.
        if (StringUtil.isNullOrEmpty(mBuildingNameET?.editableText.toString())) {
            ViewUtil.hideButton(mContext, mSubmitTV!!)
        } else {
            ViewUtil.showButton(mContext, mSubmitTV!!)
        }
    }

    override fun onAttach(context : Context) {
        super.onAttach(context)
        mContext = context as FragmentActivity
    }

    override fun onDetach() {
        super.onDetach()
        mContext = null
    }

    /**
     * Set on the email field; it returns false so the key event still goes on to default handling.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                // Enter only hides the keyboard, and only when the building name is empty; it
                // never submits.
                KeyEvent.KEYCODE_ENTER -> if (StringUtil.isNullOrEmpty(mBuildingNameET?.editableText.toString())) {
                    hideKeyboard(mContext!!)
                }
            }
        }
        return false
    }
}
