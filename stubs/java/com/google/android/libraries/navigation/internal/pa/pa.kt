// Stand-ins for the navigation SDK's internal layout properties: plain holders of what they are given.
package com.google.android.libraries.navigation.internal.pa

class e(val properties: Array<Any>)

class g(val properties: e) {
    companion object {
        @JvmStatic
        fun c(e: e) = g(e)
    }
}
