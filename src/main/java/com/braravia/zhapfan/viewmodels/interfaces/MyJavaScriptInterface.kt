/*
 * Exposes showHTML to WebView JavaScript, which prints the passed HTML to standard output.
 */
package com.braravia.zhapfan.viewmodels.interfaces

import android.webkit.JavascriptInterface

class MyJavaScriptInterface {
    @JavascriptInterface
    fun showHTML(html: String?) {
        println(html)
    }
}
