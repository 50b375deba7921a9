// Stand-in for the navigation SDK's internal layout tracing helper.
package com.google.android.libraries.navigation.internal.ads

import android.os.Trace
import android.view.View
import java.io.Closeable

object k {
    /** Told of a layout change; there is nothing to record here. */
    @JvmStatic
    fun a(view: View) = Unit

    /** Opens a trace section named after the view's class; close() ends it. */
    @JvmStatic
    fun b(view: View): Closeable {
        Trace.beginSection(view.javaClass.simpleName)
        return Closeable { Trace.endSection() }
    }
}
