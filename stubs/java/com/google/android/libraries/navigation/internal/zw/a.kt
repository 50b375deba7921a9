// Stand-in for the navigation SDK's internal log level.
package com.google.android.libraries.navigation.internal.zw

import android.util.Log

enum class a(val priority: Int) { a(Log.WARN) }
