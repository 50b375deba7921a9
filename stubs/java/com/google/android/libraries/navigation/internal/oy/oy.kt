// Stand-ins for the navigation SDK's internal layout builder: plain holders of what they are given.
package com.google.android.libraries.navigation.internal.oy

interface m

open class g {
    val args = mutableListOf<m>()

    fun e(vararg m: m) {
        args += m
    }
}

class f(
    val layout: com.google.android.libraries.navigation.internal.h.a,
    val properties: com.google.android.libraries.navigation.internal.pa.g,
    val items: com.google.android.libraries.navigation.internal.ot.ah
) : g()
