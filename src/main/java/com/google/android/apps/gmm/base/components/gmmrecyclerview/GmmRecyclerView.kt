/*
 * A RecyclerView subclass that changes touch interception, scrolling and layout hooks. Scroll
 * calls go through scrollNestedFirst, which lets a nested-scrolling parent take part of the
 * distance before the list scrolls the rest. While item touch listeners are registered,
 * interception uses only the base logic; otherwise, moves that run mostly across a single-axis
 * list's scroll direction are not intercepted. Layout requests and attaching call k.a after the
 * base work, and measure and layout run inside the closeable from k.b.
 */
package com.google.android.apps.gmm.base.components.gmmrecyclerview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.navigation.internal.ads.k
import com.google.android.libraries.navigation.internal.aed.j
import com.google.android.libraries.navigation.internal.ot.ah
import com.google.android.libraries.navigation.internal.ot.dg
import com.google.android.libraries.navigation.internal.ot.n
import com.google.android.libraries.navigation.internal.oy.f
import com.google.android.libraries.navigation.internal.oy.g
import com.google.android.libraries.navigation.internal.oy.m
import kotlin.jvm.JvmStatic
import kotlin.math.abs

open class GmmRecyclerView(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : RecyclerView(context, attrs, defStyleAttr) {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    // Position of the last ACTION_DOWN seen by onInterceptTouchEvent.
    private var downX = 0f
    private var downY = 0f
    // Item touch listeners currently added to this view.
    private val itemTouchListeners = mutableListOf<OnItemTouchListener>()

    init {
        // This assignment goes through the setItemAnimator override below, so the list starts with
        // no item animations.
        itemAnimator = null
    }

    // Offers the scroll to a nested-scrolling parent first, then runs [function] with what is left.
    private fun scrollNestedFirst(dx: Int, dy: Int, function: (Int, Int) -> Unit) {
        var x = dx
        var y = dy
        var nested = false
        // A nested scroll is started only when no parent is already attached and one accepts the
        // moving axes. For example, dy=30 with the parent consuming 10 leaves function(0, 20);
        // otherwise the full distance goes straight to function.
        if (!ViewCompat.hasNestedScrollingParent(this) &&
            ViewCompat.startNestedScroll(
                this,
                (if (x != 0) ViewCompat.SCROLL_AXIS_HORIZONTAL else 0) or
                    (if (y != 0) ViewCompat.SCROLL_AXIS_VERTICAL else 0)
            )
        ) {
            val consumed = intArrayOf(0, 0)
            ViewCompat.dispatchNestedPreScroll(this, x, y, consumed, null)
            x -= consumed[0]
            y -= consumed[1]
            nested = true
        }
        function(x, y)
        // Only the nested scroll that this call started is stopped, and only after the scroll
        // itself has run.
        if (nested) {
            ViewCompat.stopNestedScroll(this)
        }
    }

    final override fun addOnItemTouchListener(listener: OnItemTouchListener) {
        super.addOnItemTouchListener(listener)
        // Duplicates are kept, and removeOnItemTouchListener drops one entry per call.
        // Interception falls back to the base logic while any entry remains.
        itemTouchListeners += listener
    }

    final override fun forceLayout() {
        super.forceLayout()
        k.a(this)
    }

    final override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        k.a(this)
    }

    final override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (itemTouchListeners.isNotEmpty()) {
            return super.onInterceptTouchEvent(event)
        }
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                super.onInterceptTouchEvent(event)
            }
            MotionEvent.ACTION_MOVE -> {
                val horizontal = layoutManager?.run {
                    canScrollHorizontally() && !canScrollVertically()
                } ?: false
                val vertical = layoutManager?.run {
                    !canScrollHorizontally() && canScrollVertically()
                } ?: false
                // Take a horizontal-only list with a down at (100,100) and a move to (110,140):
                // dx=10 is less than dy=40, so the move is not intercepted. Lists that scroll both
                // ways or neither set neither flag and always use the base logic.
                val dx = abs(downX - event.x)
                val dy = abs(downY - event.y)
                // A move mostly across the only scroll axis is left to other views.
                if (horizontal && dx < dy || vertical && dx > dy) {
                    false
                } else {
                    super.onInterceptTouchEvent(event)
                }
            }
            else -> super.onInterceptTouchEvent(event)
        }
    }

    final override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // use closes the object from k.b even if the base layout throws.
        k.b(this).use {
            super.onLayout(changed, left, top, right, bottom)
        }
    }

    final override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        k.b(this).use {
            super.onMeasure(widthSpec, heightSpec)
        }
    }

    final override fun removeOnItemTouchListener(listener: OnItemTouchListener) {
        itemTouchListeners -= listener
        super.removeOnItemTouchListener(listener)
    }

    final override fun requestLayout() {
        super.requestLayout()
        k.a(this)
    }

    final override fun scrollBy(dx: Int, dy: Int) {
        scrollNestedFirst(dx, dy) { x, y -> super.scrollBy(x, y) }
    }

    final override fun setItemAnimator(animator: ItemAnimator?) {
        // A DefaultItemAnimator is logged and replaced by null. Any other animator, or null, is
        // passed through unchanged.
        if (animator is DefaultItemAnimator) {
            logger.e(com.google.android.libraries.navigation.internal.zw.a.a).I(1)
                .u("Do not pass an instance of `DefaultItemAnimator` to `setItemAnimator`. See b/380192164")
            super.setItemAnimator(null)
        } else {
            super.setItemAnimator(animator)
        }
    }

    final override fun smoothScrollBy(dx: Int, dy: Int) {
        scrollNestedFirst(dx, dy) { x, y -> super.smoothScrollBy(x, y) }
    }

    companion object {
        private val logger: j = j.d("com.google.android.apps.gmm.base.components.gmmrecyclerview.GmmRecyclerView")

        @JvmStatic
        fun c(layoutItems: dg, vararg args: m): g {
            // Builds a g from a fixed layout value, a one-element property array passed through
            // ai.a, and the items wrapped by n and ah.Y. It then applies every args entry through
            // e before returning it.
            val layout = com.google.android.libraries.navigation.internal.h.a.a
            val properties = arrayOf<Any>(1)
            com.google.android.libraries.navigation.internal.ot.ai.a(properties)
            val constraint: g = f(
                layout,
                com.google.android.libraries.navigation.internal.pa.g.c(
                    com.google.android.libraries.navigation.internal.pa.e(properties)
                ),
                ah.Y(n(layoutItems))
            )
            constraint.e(*args)
            return constraint
        }
    }
}
