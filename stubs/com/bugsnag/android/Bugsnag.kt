// Stand-in for the Bugsnag crash reporter (com.bugsnag:bugsnag-android): keeps the user that crash
// reports would name; it sends nothing, as there is no Bugsnag service here.
package com.bugsnag.android

object Bugsnag {
    private var user: List<String?> = listOf(null, null, null)

    @JvmStatic
    fun setUser(id: String?, email: String?, name: String?) {
        user = listOf(id, email, name)
    }
}
