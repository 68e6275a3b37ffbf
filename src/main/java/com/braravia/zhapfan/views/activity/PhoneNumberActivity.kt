/*
 * Collects a phone number after earlier steps have filled the SingletonUtil instance, then posts
 * it with the stored names and sub id to complete registration. The text watcher shows the Next
 * button only for 9 or 10 digits and writes the combined number into the singleton, and
 * appleUserRegister later reads it back from there. A successful response is parsed into two
 * profile models and cached with the auth token before the user is sent to DashboardActivity. A
 * failure only closes the progress dialog.
 */
package com.braravia.zhapfan.views.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.braravia.zhapfan.helpers.util.SingletonUtil
import com.braravia.zhapfan.helpers.util.StringUtil
import com.braravia.zhapfan.viewmodels.model.AppleResponse
import com.braravia.zhapfan.viewmodels.model.AppleUser
import com.braravia.zhapfan.viewmodels.model.Response
import com.braravia.zhapfan.viewmodels.okhttp.ApiClient
import com.braravia.zhapfan.viewmodels.okhttp.RequestController
import com.bugsnag.android.Bugsnag
import com.google.gson.Gson

class PhoneNumberActivity : BaseActivity() {

    private lateinit var toolbarTitle: String
    private lateinit var title: String
    private lateinit var description: String

    private var mTitleTV: TextView? = null
    private var mTermTV: TextView? = null
    private var mSubmitTV: TextView? = null
    private var mDescTV: TextView? = null
    private var mEditText: EditText? = null
    private var mMobileTV: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_number)

        toolbarTitle = "What’s your number?"
        title = "We’ll let you know when your order has arrived at the pickup location."
        description = "Absolutely no spam, we promise."

        // The toolbar has no action button or search, and its back arrow runs the normal back
        // navigation.
        setupToolBar(this, findViewById(android.R.id.content), true, enableButton = false, enableSearch = false, searchText = "", toolbarTitle = toolbarTitle) {
            onBackPressed()
        }

        mTitleTV = findViewById(R.id.textView_sub_title)
        mDescTV = findViewById(R.id.textView_description)
        mMobileTV = findViewById(R.id.textView_mobile)
        mTermTV = findViewById(R.id.textView_term)
        mEditText = findViewById(R.id.editText_single)
        mSubmitTV = findViewById(R.id.textView_submit_button)

        // The mobile TextView holds the prefix that is joined to the typed digits, so it is made
        // visible here, and the field accepts digits only.
        mMobileTV?.visibility = View.VISIBLE
        mEditText?.inputType = InputType.TYPE_CLASS_NUMBER
        mSubmitTV?.text = "Next"
        mTitleTV?.text = title
        mDescTV?.text = description

        mEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Only 9 or 10 characters count as a complete number; any other length hides the
                // submit button again.
                if (mEditText?.editableText.toString().length in 9..10) {
                    mSubmitTV?.visibility = View.VISIBLE
                    // For example, a prefix of "+1" and input "5551234567" are stored as
                    // "15551234567", because the prefix and digits are joined and every plus sign
                    // is removed.
                    SingletonUtil.getInstance()?.applephoneNum = (mMobileTV?.text.toString() + mEditText?.text).replace("+", "")
                } else {
                    mSubmitTV?.visibility = View.GONE
                }
            }

            override fun afterTextChanged(s: Editable) {}

        })

        mSubmitTV?.setOnClickListener {
            appleUserRegister()
        }
    }

    /**
     * Gathers the sign-in data that earlier screens left in the singleton and sends it with the
     * number as POST parameters. Nothing is sent when appleSignInAuthId is null or empty.
     */
    private fun appleUserRegister(){
        val authToken = SingletonUtil.getInstance()?.appleSignInAuthId
        val fName = SingletonUtil.getInstance()?.appleFirstName
        val lName = SingletonUtil.getInstance()?.appleLastName
        val subId = SingletonUtil.getInstance()?.appleSubID
        val phone = SingletonUtil.getInstance()?.applephoneNum



        if (!StringUtil.isNullOrEmpty(authToken)) {


            val params = HashMap<String, String>()
            params["first_name"] = fName.toString()
            params["last_name"] = lName.toString()
            params["mobile_number"] = phone.toString()
            params["apple_sub_id"] = subId.toString()

            // Posts to the api_post_apple_registration_complete path formatted with the base URL.
            // A non-cancelable progress dialog shows while the request loads, and both outcomes
            // dismiss it.
            ApiClient(object : ApiClient.onResponseListener {
                override fun onLoading() {
                    showNonCancelableProgressDialogWithCustomMessage("")
                }

                override fun onSuccess(response: String?) {
                    dismissProgressDialog()
                    // The same body is parsed twice. The AppleResponse profile is cached by
                    // saveUserApple, and the Response profile is cached by saveUser and reported
                    // to Bugsnag.
                    val body = Gson().fromJson(response, AppleResponse::class.java)
                    val newBody = Gson().fromJson(response, Response::class.java)
                    val mAppleuser = AppleUser()
                    mAppleuser?.email = body.profile?.email
                    mAppleuser?.apple_sub_id = body.profile?.apple_sub_id
                    CacheManagerUtil.saveUserApple(this@PhoneNumberActivity, body.profile)
                    CacheManagerUtil.saveUser(this@PhoneNumberActivity, newBody.profile)
                    Bugsnag.setUser(newBody.profile?.id, newBody.profile?.email, newBody.profile?.fullName)
                    // Caches the token as the session token, then writes phone and token back so
                    // the singleton still holds them after this screen finishes.
                    CacheManagerUtil.saveToken(this@PhoneNumberActivity, authToken)
                    SingletonUtil.getInstance()?.applephoneNum = phone.toString()
                    SingletonUtil.getInstance()?.appleSignInAuthId = authToken.toString()

                    // The dashboard receives FROM_ACTIVITY set to A, and finish removes this
                    // screen from the back stack so back does not return to number entry.
                    val intent = Intent(this@PhoneNumberActivity, DashboardActivity::class.java)
                    intent.putExtra("FROM_ACTIVITY", "A")
                    startActivity(intent)
                    finish()
                }

                override fun onFailure(response: String?) {
                    dismissProgressDialog()
                }
            }).callApiRequest(
                this@PhoneNumberActivity,
                RequestController.POSTRequest(
                    getString(
                        R.string.api_post_apple_registration_complete,
                        getString(R.string.api_base_url)
                    ),
                    params
                )
            )
        }
    }
}
