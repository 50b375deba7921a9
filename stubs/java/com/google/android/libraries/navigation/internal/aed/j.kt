// Stand-in for the navigation SDK's internal logger: writes through android.util.Log under its name.
package com.google.android.libraries.navigation.internal.aed

import android.util.Log
import com.google.android.libraries.navigation.internal.zw.a

class j private constructor(val name: String) {

    fun e(level: a) = Api(level)

    inner class Api(val level: a) {
        fun I(skip: Int) = this

        fun u(message: String) {
            Log.println(level.priority, name.substringAfterLast('.'), message)
        }
    }

    companion object {
        @JvmStatic
        fun d(name: String) = j(name)
    }
}
