/*
 * Tests three behaviours of GmmRecyclerView: which drags it intercepts, that it refuses a
 * DefaultItemAnimator with a logged warning, and what its static c returns.
 */
package ai.talmerix.gpsprobe

import android.util.Log
import android.view.MotionEvent
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.apps.gmm.base.components.gmmrecyclerview.GmmRecyclerView
import com.google.android.libraries.navigation.internal.ot.dg
import com.google.android.libraries.navigation.internal.oy.f
import com.google.android.libraries.navigation.internal.oy.m
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GmmRecyclerViewTest {
    /**
     * A LinearLayoutManager scrolls vertically by default, so vertical is the view's only scroll
     * axis.
     */
    private val view = GmmRecyclerView(RuntimeEnvironment.getApplication(), null).apply {
        layoutManager = LinearLayoutManager(context)
    }

    private fun intercepts(action: Int, x: Float, y: Float) =
        view.onInterceptTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    @Test
    fun aMoveAcrossItsOnlyScrollAxisIsLeftToOtherViews() {
        // The down event is never intercepted. A move of 200 across and 40 down is left to other
        // views; 40 across and 200 down is taken.
        assertFalse(intercepts(MotionEvent.ACTION_DOWN, 0f, 0f))
        assertFalse(intercepts(MotionEvent.ACTION_MOVE, 200f, 40f))
        assertTrue(intercepts(MotionEvent.ACTION_MOVE, 40f, 200f))
    }

    @Test
    fun aDefaultItemAnimatorIsRefusedWithAWarning() {
        view.itemAnimator = DefaultItemAnimator()
        // The setter leaves the animator null instead of storing it, and logs a warning under the
        // view's tag.
        assertNull(view.itemAnimator)
        assertTrue(ShadowLog.getLogsForTag("GmmRecyclerView").any { it.type == Log.WARN })
    }

    @Test
    fun cBuildsItsLayoutFromItemsAndArgs() {
        val items = dg(listOf("row"))
        val arg = object : m {}
        // The result cast to f must hold the very same dg instance and a list with exactly the one
        // argument.
        val built = GmmRecyclerView.c(items, arg) as f
        assertSame(items, built.items.list.items)
        assertEquals(listOf(arg), built.args)
    }
}
