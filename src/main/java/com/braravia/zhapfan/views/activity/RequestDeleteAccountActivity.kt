/*
 * Lets the user ask the server to delete their account after typing a confirmation word. setupUI
 * wires a text watcher that shows the toolbar Confirm button only while the field equals the
 * delete_account_delete string. The button calls requestDeleteAccount, which sends an
 * authenticated DELETE. Success shows a dialog whose OK leaves the screen, and failure shows the
 * server's message or a generic error.
 */
package com.braravia.zhapfan.views.activity

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import androidx.core.content.ContextCompat

import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.ViewUtil
import com.braravia.zhapfan.helpers.widget.CircularStdBoldTextView
import com.braravia.zhapfan.helpers.widget.CircularStdBookEditText
import com.braravia.zhapfan.viewmodels.model.ErrorResponse
import com.braravia.zhapfan.viewmodels.okhttp.ApiClient
import com.braravia.zhapfan.viewmodels.okhttp.RequestController
import com.google.gson.Gson

import qiu.niorgai.StatusBarCompat

class RequestDeleteAccountActivity : BaseActivity() {
    private var deleteAccountET: CircularStdBookEditText? = null
    /**
     * Confirm button in the toolbar layout; it starts hidden and is shown or hidden by the text
     * watcher.
     */
    private var toolbarSecondaryBtn : CircularStdBoldTextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.color_status_bar), 1)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_delete_account)
        setupUI()
    }

    private fun setupUI() {

        setupToolBar(this, findViewById(android.R.id.content), true, false, false, "", getString(R.string.delete_account_prompt_title)) {
            onBackPressed()
        }

        toolbarSecondaryBtn = findViewById(R.id.textView_secondary_btn)
        toolbarSecondaryBtn?.text = getString(R.string.confirm)
        toolbarSecondaryBtn?.visibility = View.VISIBLE
        // The !! requires the toolbar layout to contain textView_secondary_btn. The button starts
        // hidden, so nothing can be sent before the word is typed.
        ViewUtil.hideButton(this, toolbarSecondaryBtn!!)

        deleteAccountET = findViewById(R.id.proceed_delete_account_et)
        // plus copies the existing filters into a new array with AllCaps appended, so filters
        // declared in the layout stay in force and every typed letter becomes upper case.
        deleteAccountET?.filters = deleteAccountET?.filters?.plus(InputFilter.AllCaps())

        deleteAccountET?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                if (charSequence.isNotEmpty()) {
                    // The comparison is exact and case-sensitive on the already uppercased text,
                    // so any extra space or character keeps the button hidden.
                    if (charSequence.toString() == getString(R.string.delete_account_delete)) {
                        ViewUtil.showBlueButton(this@RequestDeleteAccountActivity, toolbarSecondaryBtn!!)
                    } else {
                        //hide button
                        ViewUtil.hideBlueButton(this@RequestDeleteAccountActivity, toolbarSecondaryBtn!!)
                    }
                } else {
                    //hide button
                    ViewUtil.hideBlueButton(this@RequestDeleteAccountActivity, toolbarSecondaryBtn!!)
                }
            }

            override fun afterTextChanged(editable: Editable) {}
        })

        toolbarSecondaryBtn?.setOnClickListener {
            /*
                API request here
                show progress dialog
             */
            requestDeleteAccount()
        }
    }

    private fun requestDeleteAccount() {
        // The request has no body and goes to the api_delete_account path under the base URL, with
        // the token added by DELETERequestWithToken.
        ApiClient(object : ApiClient.onResponseListener {
            override fun onLoading() {
                showNonCancelableProgressDialogWithCustomMessage("")
            }

            override fun onSuccess(response: String?) {
                dismissProgressDialog()
                promptSingleButtonDialog(this@RequestDeleteAccountActivity,
                    getString(R.string.delete_account_successful_prompt_title),
                    getString(R.string.delete_account_successful_prompt_desc),
                    {
                        // Dismisses the dialog first, then goes back through the overridden
                        // onBackPressed so the exit animation plays.
                        dismissSingleButtonDialog()
                        onBackPressed()
                    },
                    getString(R.string.OK))
            }

            override fun onFailure(response: String?) {
                dismissProgressDialog()
                // If the error body cannot be parsed as ErrorResponse, the exception is caught and
                // the generic error is shown instead.
                try {
                    // Gson returns null for a null or empty body, so reading message then throws
                    // and the catch branch shows the generic error.
                    val errorResponse = Gson().fromJson(response, ErrorResponse::class.java)
                    promptSingleButtonDialog(this@RequestDeleteAccountActivity, getString(R.string.dialog_uh_oh), errorResponse.message, {
                        dismissSingleButtonDialog()
                    }, getString(R.string.OK))
                } catch (e: Exception) {
                    promptSingleButtonDialog(this@RequestDeleteAccountActivity, getString(R.string.dialog_uh_oh), getString(R.string.error_desc), {
                        dismissSingleButtonDialog()
                    }, getString(R.string.OK))
                }
            }
        }).callApiRequest(this, RequestController.DELETERequestWithToken(this,
            getString(R.string.api_delete_account, getString(R.string.api_base_url)),
            null))
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0, R.anim.exit)
    }
}
