// Stand-in for the Tooltip library (com.fenchtose.tooltip): only the members this app calls.
package com.fenchtose.tooltip

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import kotlin.math.max
import kotlin.math.min

/**
 * A bubble holding a content view, shown in a popup window next to an anchor view with a
 * pointer towards it. A tap on the bubble or anywhere outside it dismisses it.
 */
class Tooltip private constructor(
    private val context: Context,
    private val anchor: View,
    private val content: View,
    private val root: ViewGroup?,
    private val tip: Tip?,
    private val autoAdjust: Boolean,
    private val animation: TooltipAnimation?
) {

    private var popup: PopupWindow? = null

    val isShowing: Boolean
        get() = popup?.isShowing == true

    fun show() {
        if (isShowing || anchor.windowToken == null) return
        (content.parent as? ViewGroup)?.removeView(content)
        val bubble = Bubble(context, tip)
        bubble.addView(
            content,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        bubble.setOnClickListener { dismiss() }

        // Bounds: the root view given with into(), else the anchor's window, in screen pixels.
        val boundsView = root ?: anchor.rootView
        val boundsOrigin = IntArray(2).also { boundsView.getLocationOnScreen(it) }
        val bounds = Rect(
            boundsOrigin[0],
            boundsOrigin[1],
            boundsOrigin[0] + boundsView.width,
            boundsOrigin[1] + boundsView.height
        )
        val anchorOrigin = IntArray(2).also { anchor.getLocationOnScreen(it) }
        val anchorTop = anchorOrigin[1]
        val anchorBottom = anchorTop + anchor.height
        val anchorCenterX = anchorOrigin[0] + anchor.width / 2

        bubble.setPointer(true, 0f)
        bubble.measure(
            View.MeasureSpec.makeMeasureSpec(max(bounds.width(), 1), View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val width = bubble.measuredWidth
        val height = bubble.measuredHeight

        // Below the anchor, unless autoAdjust finds more room above it.
        val spaceBelow = bounds.bottom - anchorBottom
        val spaceAbove = anchorTop - bounds.top
        val below = !autoAdjust || spaceBelow >= height || spaceBelow >= spaceAbove
        val y = if (below) anchorBottom else anchorTop - height
        var x = anchorCenterX - width / 2
        if (autoAdjust) x = max(bounds.left, min(x, bounds.right - width))
        bubble.setPointer(below, (anchorCenterX - x).toFloat())

        // The bubble shows in its own PopupWindow here, whereas the library's tooltip is itself a
        // view that it adds into the root view given with into(); here that root only bounds the
        // placement.
        val window = PopupWindow(bubble, width, height, false).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            isOutsideTouchable = true
            animationStyle = 0
        }
        popup = window
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y)
        animate(bubble, below, entering = true, then = null)
    }

    fun dismiss() {
        val window = popup ?: return
        popup = null
        val bubble = window.contentView
        if (animation != null && animation.animateDismiss && bubble != null && window.isShowing) {
            animate(bubble, (bubble as? Bubble)?.pointsUp ?: true, entering = false) { window.dismiss() }
        } else {
            window.dismiss()
        }
    }

    private fun animate(view: View, fromTop: Boolean, entering: Boolean, then: (() -> Unit)?) {
        val spec = animation
        if (spec == null || spec.type == TooltipAnimation.NONE) {
            then?.invoke()
            return
        }
        val fade = spec.type != TooltipAnimation.SCALE
        val scale = spec.type == TooltipAnimation.SCALE || spec.type == TooltipAnimation.SCALE_AND_FADE
        // Grows from (and shrinks towards) the pointer.
        view.pivotX = (view as? Bubble)?.pointerX ?: (view.measuredWidth / 2f)
        view.pivotY = if (fromTop) 0f else view.measuredHeight.toFloat()
        if (entering) {
            if (fade) view.alpha = 0f
            if (scale) {
                view.scaleX = 0f
                view.scaleY = 0f
            }
        }
        val target = if (entering) 1f else 0f
        val animator = view.animate().setDuration(spec.duration.toLong())
        if (fade) animator.alpha(target)
        if (scale) animator.scaleX(target).scaleY(target)
        animator.withEndAction { then?.invoke() }.start()
    }

    class Builder(private val context: Context) {
        private var anchor: View? = null
        private var content: View? = null
        private var root: ViewGroup? = null
        private var tip: Tip? = null
        private var autoAdjust = false
        private var animation: TooltipAnimation? = null

        fun anchor(view: View): Builder = apply { anchor = view }

        fun content(view: View): Builder = apply { content = view }

        /** The view whose area the tooltip is kept inside (with autoAdjust). */
        fun into(root: ViewGroup): Builder = apply { this.root = root }

        fun withTip(tip: Tip): Builder = apply { this.tip = tip }

        /** Lets the tooltip flip above the anchor and shift sideways to stay inside the root view. */
        fun autoAdjust(autoAdjust: Boolean): Builder = apply { this.autoAdjust = autoAdjust }

        fun animate(animation: TooltipAnimation): Builder = apply { this.animation = animation }

        fun show(): Tooltip {
            val tooltip = Tooltip(
                context,
                checkNotNull(anchor) { "Tooltip needs an anchor view" },
                checkNotNull(content) { "Tooltip needs a content view" },
                root,
                tip,
                autoAdjust,
                animation
            )
            tooltip.show()
            return tooltip
        }
    }

    /**
     * Look of the bubble: a pointer [width] x [height] px (a height of 0 or less makes it half as
     * tall as it is wide), the bubble [color] and its corner [radius] in px.
     */
    class Tip(val width: Int, val height: Int, val color: Int, val radius: Int)

    private class Bubble(context: Context, tip: Tip?) : FrameLayout(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = tip?.color ?: DEFAULT_COLOR }
        private val path = Path()
        private val radius = max(tip?.radius ?: 0, 0).toFloat()
        private val pointerWidth = max(tip?.width ?: 0, 0)
        private val pointerHeight = when {
            tip == null -> 0
            tip.height > 0 -> tip.height
            else -> pointerWidth / 2
        }

        var pointsUp = true
            private set
        var pointerX = 0f
            private set

        init {
            setWillNotDraw(false)
        }

        fun setPointer(up: Boolean, x: Float) {
            pointsUp = up
            pointerX = x
            setPadding(0, if (up) pointerHeight else 0, 0, if (up) 0 else pointerHeight)
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            val top = if (pointsUp) pointerHeight.toFloat() else 0f
            val bottom = height - if (pointsUp) 0f else pointerHeight.toFloat()
            canvas.drawRoundRect(0f, top, width.toFloat(), bottom, radius, radius, paint)
            if (pointerWidth > 0 && pointerHeight > 0) {
                val half = pointerWidth / 2f
                val x = max(radius + half, min(pointerX, width - radius - half))
                path.reset()
                if (pointsUp) {
                    path.moveTo(x - half, top)
                    path.lineTo(x, 0f)
                    path.lineTo(x + half, top)
                } else {
                    path.moveTo(x - half, bottom)
                    path.lineTo(x, height.toFloat())
                    path.lineTo(x + half, bottom)
                }
                path.close()
                canvas.drawPath(path, paint)
            }
            super.onDraw(canvas)
        }

        companion object {
            private const val DEFAULT_COLOR = Color.DKGRAY
        }
    }
}
