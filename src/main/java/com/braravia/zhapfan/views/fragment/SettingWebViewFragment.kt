/*
 * Shows a web page in a WebView with an animated progress bar and reads an Apple sign-in result
 * from a success page. newInstance puts the URL and title into the arguments, and onCreateView
 * builds the toolbar, finds the views, then calls setupWebView to configure and load the page.
 * HomeClient finishes the progress animation on each page load. When the loaded URL matches the
 * start URL's host, port and success path, it pulls the page HTML through JavaScript and parses it
 * as JSON. The values go into SingletonUtil before the fragment goes back, opening
 * PhoneNumberActivity when registration is incomplete.
 */
package com.braravia.zhapfan.views.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.ProgressBarAnimationUtil
import com.braravia.zhapfan.helpers.util.SingletonUtil
import com.braravia.zhapfan.viewmodels.interfaces.MyJavaScriptInterface
import com.braravia.zhapfan.views.activity.BaseActivity
import com.braravia.zhapfan.views.activity.PhoneNumberActivity

import org.json.JSONException
import org.json.JSONObject

@Suppress("PrivatePropertyName")
class SettingWebViewFragment : BaseFragment() {
    /**
     * Read from the arguments on every access, so both are null for an instance built without
     * newInstance.
     */
    private val mUrl: String? get() = arguments?.getString("url")
    private val mTitle: String? get() = arguments?.getString("title")
    /**
     * Set in onAttach and cleared in onDetach; the !! uses below rely on being between those two
     * calls.
     */
    private var mContext: FragmentActivity? = null
    private  var mWebView: WebView? = null
    private var mCountdownTimerTV : TextView? = null
    private var mView : View? = null
    /**
     * Starts true and is only ever set to false in this class, so the first in-page navigation
     * hides the bar for the fragment's remaining lifetime.
     */
    private var showProgressBar = true
    var progressBar: ProgressBar? = null
        /**
         * Public; this class only sets it to true, in the branch where registration is complete.
         */
        var isAppleSignInSuccess = false



    companion object {
        @JvmStatic
        fun newInstance(url: String?, title: String?): Fragment {
            val fragment = SettingWebViewFragment()
            // Kept in the arguments, so they are restored when the system recreates the fragment.
            fragment.arguments = Bundle().apply { putString("url", url); putString("title", title) }

            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mView = inflater.inflate(R.layout.fragment_webview, container, false)
        // The back action forwards to the activity's own back handling; mContext is non-null here
        // because onAttach runs before onCreateView.
        setupToolBar(mContext!!, mView!!, true, false, false, "", mTitle) {
            mContext?.onBackPressed()
        }
        // Must run before setupWebView, which dereferences progressBar with !! and configures
        // mWebView.
        initializeComponent()
        setupWebView()
        return mView
    }

    private inner class HomeClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // Any navigation inside the page sets showProgressBar to false, after which
            // onProgressChanged keeps the progress bar hidden. Returning false lets the WebView
            // load the URL itself.
            showProgressBar = false
            return false
        }

        /**
         * Same behaviour for the request-based overload, which newer Android versions call instead
         * of the string one.
         */
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            showProgressBar = false
            return false
        }

        override fun onPageStarted(view: WebView?, url: String?, favIcon: Bitmap?) {
            super.onPageStarted(view, url, favIcon)
        }


        override fun onPageFinished(view: WebView?, url: String?) {

            // Takes the bar from 80 to 100 over 500 ms and hides it when the animation ends. This
            // runs on every finished page, including intermediate redirects, and is skipped when
            // progressBar is null.
            progressBar?.let {
                ProgressBarAnimationUtil(
                    it,
                    80f,
                    100f
                )
            }?.let { progressBarAnimationUtil ->
                progressBarAnimationUtil.animationListener = object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {}

                    override fun onAnimationEnd(animation: Animation?) {
                        progressBar?.visibility = View.INVISIBLE
                    }

                    override fun onAnimationRepeat(animation: Animation?) {}

                }
                progressBarAnimationUtil.duration = 500
                progressBar?.startAnimation(progressBarAnimationUtil)
            }

            //Apple sign-in success page: read the JSON result from the page's HTML
            if (url != null && isSignInResultPage(url) && view != null) {
                view.evaluateJavascript("(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();") {
                    // The result may arrive after the user has left this page.
                    if (!isAdded) return@evaluateJavascript
                    // The evaluateJavascript result is a JSON-encoded string literal, so quotes
                    // inside the HTML arrive escaped; this keeps only the text from the first "{"
                    // to the last "}". A page without such a span gives "", which fails as JSON.
                    val escapedJson = if (it.indexOf("{") in 0..it.lastIndexOf("}")) it.substring(it.indexOf("{"), it.lastIndexOf("}") + 1) else ""
                    // The pattern matches one backslash, so escaped quotes become plain ones. For
                    // example, {\"token\":\"a\"} turns into {"token":"a"}.
                    val regex = "\\\\".toRegex()
                    val jsonText = escapedJson.replace(regex, "")
                    try {
                        // A missing key or a missing "profile" object throws JSONException, which
                        // goes to the dialog in the catch block.
                        val json = JSONObject(jsonText)
                        //Value decode
                        val authIDToken = json.getString("token")
                        val firstName = json.getJSONObject("profile").getString("first_name")
                        val lastName = json.getJSONObject("profile").getString("last_name")
                        val appleSubID = json.getJSONObject("profile").getString("apple_sub_id")
                        val phoneNumber = json.getJSONObject("profile").getString("mobile_number")
                        // Read as a string, so a JSON boolean false also yields "false"; any other
                        // value takes the else branch.
                        val registrationComplete = json.getString("registration_complete")

                        //Store Value
                        SingletonUtil.getInstance()?.appleSignInAuthId = authIDToken
                        SingletonUtil.getInstance()?.appleFirstName = firstName
                        SingletonUtil.getInstance()?.appleLastName = lastName
                        SingletonUtil.getInstance()?.appleSubID = appleSubID

                        // For example, "registration_complete": false hides the page, goes back
                        // and opens PhoneNumberActivity to collect a phone number, so
                        // applephoneNum is not set on this path.
                        if (registrationComplete=="false"){
                            mWebView?.visibility = View.GONE
                            // mContext is set here, as the callback returns early once detached.
                            onBackPressed(mContext!!)
                            startActivity(Intent(context, PhoneNumberActivity::class.java))
                        }else{
                            mWebView?.visibility = View.GONE
                            // The phone number is stored only when registration is already
                            // complete.
                            SingletonUtil.getInstance()?.applephoneNum = phoneNumber
                            isAppleSignInSuccess = true
                            SingletonUtil.getInstance()?.appleSignInAuthId = authIDToken
                            onBackPressed(mContext!!)
                        }

                    } catch (e: JSONException) {
                        // Shows a single-button error dialog whose OK button dismisses it, which
                        // requires the host to be a BaseActivity.
                        e.printStackTrace()
                        (mContext as BaseActivity).promptSingleButtonDialog(mContext, getString(R.string.error), getString(R.string.error_desc), {
                            (mContext as BaseActivity).dismissSingleButtonDialog()
                        }, getString(R.string.OK))
                    }
                }

            }

        }
    }

    private fun isSignInResultPage(url: String): Boolean {
        val page = Uri.parse(url)
        // Returns false when there is no start URL or when the start URL has no host.
        val start = Uri.parse(mUrl ?: return false)
        val startHost = start.host ?: return false
        val schemeMatches = page.scheme.equals(start.scheme, ignoreCase = true) ||
                page.scheme.equals("https", ignoreCase = true)
        return schemeMatches &&
                startHost.equals(page.host, ignoreCase = true) &&
                page.port == start.port &&
                page.path?.contains("/apple-login/success") == true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException for a host that is not a FragmentActivity. The keyboard height
        // adjustment stays on until onDetach turns it off.
        mContext = context as FragmentActivity
        (mContext as BaseActivity).enableKeyboardAdjustHeight()
    }

    override fun onDetach() {
        (mContext as BaseActivity).disableKeyboardAdjustHeight()
        mContext = null
        super.onDetach()
    }

    private fun setupWebView() {
        // The first animation takes the bar from 0 to 80 over 5000 ms; onPageFinished continues
        // from 80 to 100.
        val progressBarAnimationUtil = ProgressBarAnimationUtil(
            progressBar!!,
            0f,
            80f
        )
        mWebView?.visibility = View.VISIBLE
        mWebView?.settings?.builtInZoomControls = false
        // Needed for the page's own scripts and for the evaluateJavascript call that extracts the
        // sign-in JSON.
        mWebView?.settings?.javaScriptEnabled = true
        mWebView?.settings?.allowContentAccess = true
        mWebView?.settings?.pluginState = WebSettings.PluginState.ON
        // Page scripts can reach MyJavaScriptInterface as the global object HtmlViewer.
        mWebView?.addJavascriptInterface(MyJavaScriptInterface(), "HtmlViewer")
        progressBarAnimationUtil.duration = 5000
        progressBar?.startAnimation(progressBarAnimationUtil)
        mWebView?.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Shows the bar again while a load is under 80 percent, unless in-page navigation
                // has already set showProgressBar to false.
                if (newProgress < 80) {
                    progressBar?.visibility = View.VISIBLE
                }
                if (!showProgressBar) {
                    progressBar?.visibility = View.INVISIBLE
                }
            }
        }
        mWebView?.webViewClient = HomeClient()
        // Throws if the fragment was created without a URL argument.
        mWebView?.loadUrl(mUrl!!)
    }


    /*
   * ------------------------------------------------------#
   *  Initialize Component
   * ------------------------------------------------------#
   * */
    private fun initializeComponent(){
        // IDs come from fragment_webview; any missing one leaves its field null, and a null
        // progressBar fails in setupWebView.
        mWebView = mView?.findViewById(R.id.webview)
        mCountdownTimerTV = mView?.findViewById(R.id.textView_count_down)
        progressBar = mView?.findViewById(R.id.simpleProgressBar)
    }

}
