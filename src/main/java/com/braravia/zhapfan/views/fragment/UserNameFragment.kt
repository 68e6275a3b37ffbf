/*
 * Collects a first and last name, keeps the submit control visible only while both fields hold
 * text, then writes the names onto the cached user and opens the next step. onCreateView sets up
 * the toolbar and calls initializeComponent, which wires this fragment in as the click, key and
 * text listener for the fields. Either a submit click or an Enter press with both fields filled
 * leads to goToNextPage. The activity reference is set in onAttach and cleared in onDetach, so the
 * non-null assertions assume the fragment is attached.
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
import androidx.fragment.app.FragmentActivity
import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.helpers.util.StringUtil
import com.braravia.zhapfan.helpers.util.ViewUtil
import com.braravia.zhapfan.viewmodels.model.User
import com.bugsnag.android.Bugsnag

class UserNameFragment : BaseFragment(), View.OnClickListener, TextWatcher, View.OnKeyListener {

    private var mView: View? = null
    private var mContext: FragmentActivity? = null
    private var mFirstNameET: EditText? = null
    private var mLastNameET: EditText? = null
    private var mSubmitTV: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_username, container, false)
        // The toolbar's back action is routed to onBackPressed with the attached activity.
        setupToolBar(mContext!!, mView!!, true, false, false, "", "What’s your name?" ) {
            onBackPressed(mContext!!)
        }
        initializeComponent()
        return mView
    }

    private fun initializeComponent() {
        mFirstNameET = mView?.findViewById(R.id.editText_first_name)
        mLastNameET = mView?.findViewById(R.id.editText_last_name)
        mSubmitTV = mView?.findViewById(R.id.textView_submit_button)

        if (mFirstNameET != null) {
            showKeyboard(mContext!!, mFirstNameET!!)
        }
        // LengthFilter truncates any typed or pasted input to at most 30 characters per field.
        mFirstNameET?.filters = arrayOf(InputFilter.LengthFilter(30))
        mLastNameET?.filters = arrayOf(InputFilter.LengthFilter(30))
        mSubmitTV?.setOnClickListener(this)
        mFirstNameET?.setOnKeyListener(this)
        mLastNameET?.setOnKeyListener(this)
        mFirstNameET?.addTextChangedListener(this)
        mLastNameET?.addTextChangedListener(this)
        // The IME "next" action on the first name moves focus to the last name and returns true to
        // consume it; any other action returns false so default handling still runs.
        mFirstNameET?.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_NEXT -> {
                    mLastNameET?.requestFocus()
                    true
                }
                else -> false
            }
        }
        // Both fields start empty, so the submit control starts hidden until onTextChanged sees
        // text in both.
        ViewUtil.hideButton(mContext, mSubmitTV!!)
    }

    override fun onClick(view: View) {
        goToNextPage()
    }

    private fun goToNextPage() {
        // If getUser returns null, the safe calls skip both assignments, saveUser is passed null
        // and Bugsnag receives null identity fields.
        var user: User? = CacheManagerUtil.getUser(mContext!!)
        user?.first_name = mFirstNameET?.editableText?.toString()
        user?.last_name = mLastNameET?.editableText?.toString()
        CacheManagerUtil.saveUser(mContext!!, user)

        // Crash reports are tagged with the identity of the user that was just saved.
        Bugsnag.setUser(user?.id, user?.email, user?.fullName)

        // Because tag is nullable, a fragment without a tag passes the string "null" here.
        openLoginNewFragmentPage(SingleLineEditTextFragment.newInstance("MOBILE"), tag.toString())
    }

    override fun afterTextChanged(editable: Editable) { }

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) { }

    /**
     * Both fields share this watcher, so every edit re-checks both; for example, first "Ann" with
     * last "" hides the button, and typing "B" into last shows it.
     */
    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        if (!StringUtil.isNullOrEmpty(mFirstNameET?.editableText?.toString())
            && !StringUtil.isNullOrEmpty(mLastNameET?.editableText?.toString())) {
            ViewUtil.showButton(mContext, mSubmitTV!!)
        } else {
            ViewUtil.hideButton(mContext, mSubmitTV!!)
        }
    }

    // The key event is never consumed, so other handlers still receive it
    override fun onKey(view: View, keyCode: Int, keyEvent: KeyEvent): Boolean {
        // Only ACTION_DOWN is handled, so one Enter press acts once and not again on key release.
        if (keyEvent.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_ENTER -> {
                    if (!StringUtil.isNullOrEmpty(mFirstNameET!!.editableText.toString())
                        && !StringUtil.isNullOrEmpty(mLastNameET!!.editableText.toString())) {
                        goToNextPage()
                    } else {
                        // If either field is empty, Enter only closes the keyboard and the user
                        // stays on this screen.
                        hideKeyboard(mContext!!)
                    }
                    return false
                }
            }
        }
        return false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host is not a FragmentActivity.
        mContext = context as FragmentActivity
    }

    override fun onDetach() {
        super.onDetach()
        // After detach mContext is null, so any later call that asserts it non-null would throw.
        mContext = null
    }

}
