/*
 * Builds the OkHttp Request objects that ApiClient sends. The POST and DELETE builders serialise
 * any object to a JSON body with Gson. The "WithToken" variants add a Bearer Authorization header,
 * reading the token from CacheManagerUtil each time a request is built.
 */
package com.braravia.zhapfan.viewmodels.okhttp

import android.content.Context
import com.braravia.zhapfan.helpers.util.CacheManagerUtil
import com.google.gson.Gson
import kotlin.jvm.JvmStatic
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object RequestController {

    /**
     * This string is a well-formed media type, so the result is non-null and every JSON body
     * carries this content type.
     */
    private val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()
    private val gson = Gson()

    @JvmStatic
    fun GETRequest(urlLink: String): Request {
        return Request.Builder().url(urlLink).build()
    }

    @JvmStatic
    fun GETRequestWithToken(context: Context, urlLink: String): Request {
        // The token is read at build time, so a request built before the token changes keeps the
        // old one.
        return Request.Builder().url(urlLink).header("Authorization", "Bearer " + CacheManagerUtil.getToken(context)).build()
    }

    @JvmStatic
    fun POSTRequest(urlLink: String, jsonBody: Any?): Request {
        // Gson turns a null jsonBody into the literal text null, so the body is never empty.
        val json = gson.toJson(jsonBody)
        val body = json.toRequestBody(JSON)
        return Request.Builder().url(urlLink).post(body).build()
    }

    @JvmStatic
    fun POSTRequestWithToken(context: Context, urlLink: String, jsonBody: Any?): Request {
        val json = gson.toJson(jsonBody)
        val body = json.toRequestBody(JSON)
        return Request.Builder().url(urlLink).post(body).header("Authorization", "Bearer " + CacheManagerUtil.getToken(context)).build()
    }

    @JvmStatic
    fun DELETERequestWithToken(context: Context, urlLink: String, jsonBody: Any?): Request {
        val json = gson.toJson(jsonBody)
        val body = json.toRequestBody(JSON)
        return Request.Builder().url(urlLink).delete(body).header("Authorization", "Bearer " + CacheManagerUtil.getToken(context)).build()
    }
}
