// Stand-ins for the Facebook SDK's FacebookException and FacebookAuthorizationException
// (com.facebook.android:facebook-core).
package com.facebook

open class FacebookException(message: String?) : RuntimeException(message)

class FacebookAuthorizationException(message: String?) : FacebookException(message)
