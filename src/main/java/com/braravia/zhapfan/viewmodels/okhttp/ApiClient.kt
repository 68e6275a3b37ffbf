/*
 * Runs HTTP requests on a background OkHttp client and reports each outcome through the
 * onResponseListener interface. Every client uses 10-second connect, read and write timeouts and
 * BASIC logging. callApiRequest calls onLoading, sets the shared SingletonUtil isRequesting flag
 * and enqueues the call. Both callbacks clear that flag before doing anything else. They then hand
 * the result to the listener on the UI thread by casting the context to BaseActivity, so the
 * caller must pass a BaseActivity. cancelRequest cancels every call on this instance's dispatcher.
 */
package com.braravia.zhapfan.viewmodels.okhttp

import android.content.Context
import com.braravia.zhapfan.R
import com.braravia.zhapfan.helpers.util.NetworkUtil
import com.braravia.zhapfan.helpers.util.SingletonUtil
import com.braravia.zhapfan.views.activity.BaseActivity
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

class ApiClient(val responseListener: onResponseListener?) {

    /**
     * Each ApiClient owns its own OkHttpClient, so cancelRequest reaches only calls started
     * through this instance.
     */
    private var client: OkHttpClient? = null

    init {
        // client is always null when init runs, so this block always builds a new client.
        client?: run{
            val interceptor = HttpLoggingInterceptor()
            // BASIC level logs only the request line and the response code, so neither the
            // Authorization header set by RequestController nor any body reaches the log.
            interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC)

            client = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .addInterceptor(interceptor)
                    .build()
        }
    }

    /**
     * onSuccess receives the body text of a 2xx reply. onFailure receives either a body, a timeout
     * message or null.
     */
    interface onResponseListener {
        fun onSuccess(response: String?)
        fun onFailure(response: String?)
        fun onLoading()
    }

    /**
     * When responseListener is null, nothing is sent and the isRequesting flag is not touched.
     */
    fun callApiRequest(context: Context?, request: Request?) {
        responseListener?.let {
            it.onLoading()
            val singletonUtil = SingletonUtil.getInstance()
            singletonUtil?.isRequesting = true
            request?.let { req ->
                client?.let { client ->
                    val call = client.newCall(req)
                    call.enqueue(object : Callback {
                        // OkHttp calls this on a background thread for connection errors, timeouts
                        // and cancelled calls. The dialog shown depends on whether the device
                        // currently has a network connection.
                        override fun onFailure(call: Call, e: IOException) {
                            val singletonUtil = SingletonUtil.getInstance()
                            singletonUtil?.isRequesting = false
                            // With a null context the flag is still cleared, but the listener
                            // never hears about the failure.
                            context?: return
                            val baseAct = (context as BaseActivity)
                            baseAct.runOnUiThread {
                                if (!NetworkUtil.isNetworkConnected(context)) {
                                    baseAct.dismissProgressDialog()
                                    baseAct.promptSingleButtonDialog(context, baseAct.resources.getString(R.string.dialog_title_no_internet), baseAct.resources.getString(R.string.dialog_desc_no_internet),
                                            { baseAct.dismissSingleButtonDialog() }, baseAct.getString(R.string.OK))
                                } else {
                                    baseAct.promptSingleButtonDialog(context, baseAct.resources.getString(R.string.error), baseAct.resources.getString(R.string.error_desc),
                                            { baseAct.dismissSingleButtonDialog() }, baseAct.getString(R.string.OK))
                                }
                                // Runs after either dialog, so the listener gets onFailure(null)
                                // for every transport-level failure.
                                responseListener?.onFailure(null)
                            }
                        }

                        override fun onResponse(call: Call, response: Response) {
                            val singletonUtil = SingletonUtil.getInstance()
                            singletonUtil?.isRequesting = false
                            context?: return
                            if (response.isSuccessful) {
                                // string() reads and consumes the body, so it is called here on
                                // the background thread before posting the result to the UI
                                // thread.
                                val responseStr = response.body?.string()
                                (context as BaseActivity).runOnUiThread { responseListener?.onSuccess(responseStr) }
                            } else if (response.code == 500) {
                                val responseStr = response.body?.string()
                                (context as BaseActivity).runOnUiThread {
                                    responseListener?.onFailure(responseStr)
                                }
                            } else if(response.code == 504) {
                                // This branch never reads the body, so the response is closed
                                // explicitly to release the connection.
                                response.close()
                                val baseAct = context as BaseActivity
                                baseAct.runOnUiThread {
                                    responseListener?.onFailure(baseAct.getString(R.string.connection_timeout))
                                }
                            } else {
                                // Any other non-2xx code, for example 404, passes its raw body to
                                // onFailure, the same as the 500 branch.
                                val responseStr = response.body?.string()
                                (context as BaseActivity).runOnUiThread {
                                    responseListener?.onFailure(responseStr)
                                }
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * Cancelled calls end in the onFailure callback above, so the dialogs and onFailure(null)
     * still follow.
     */
    fun cancelRequest() {
        client?.let { client ->
            client.dispatcher?.let { dispatcher ->
                dispatcher.cancelAll()
            }
        }
    }
}
