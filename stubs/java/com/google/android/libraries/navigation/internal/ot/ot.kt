// Stand-ins for the navigation SDK's internal layout items: plain holders of what they are given.
package com.google.android.libraries.navigation.internal.ot

class dg(val items: List<Any>)

class n(val items: dg)

class ah(val list: n) {
    companion object {
        @JvmStatic
        fun Y(n: n) = ah(n)
    }
}

object ai {
    @JvmStatic
    fun a(properties: Array<Any>) = properties
}
