// Stand-in for the OneSignal push SDK 4.x (com.onesignal:OneSignal): keeps the push subscription
// state; no push service is reachable here, so no OneSignal notification is ever posted.
package com.onesignal

object OneSignal {
    private var pushDisabled = false

    @JvmStatic
    fun disablePush(disable: Boolean) {
        pushDisabled = disable
    }

    /** Removes the notifications OneSignal posted; this stand-in posts none, so there are none. */
    @JvmStatic
    fun clearOneSignalNotifications() {
    }
}
