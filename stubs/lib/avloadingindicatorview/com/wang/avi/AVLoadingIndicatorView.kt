// Stand-in for the AVLoadingIndicatorView library (com.wang.avi): only the members this app calls.
package com.wang.avi

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/**
 * Loading indicator: a solid circle in the theme's accent colour that pulses while shown.
 * [show] and [hide] switch it between VISIBLE and GONE.
 */
class AVLoadingIndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * The colour always comes from the theme's accent, or grey if unresolved, and attrs are not
     * read. The library's view instead takes its indicator and colour from XML attributes.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = accentColor(context)
    }

    private val defaultSize = (DEFAULT_SIZE_DP * resources.displayMetrics.density).toInt()

    /**
     * Switches visibility at once. The library's view delays show and keeps the indicator up for a
     * minimum time before hide.
     */
    fun show() {
        visibility = VISIBLE
    }

    fun hide() {
        visibility = GONE
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize(defaultSize + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(defaultSize + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom
        if (contentWidth <= 0 || contentHeight <= 0) return
        // One pulse per period: the radius swings between 60% and 100% of the available room.
        val phase = (SystemClock.uptimeMillis() % PULSE_MILLIS).toFloat() / PULSE_MILLIS
        val scale = 0.8f + 0.2f * sin(2 * PI * phase).toFloat()
        val radius = min(contentWidth, contentHeight) / 2f * scale
        canvas.drawCircle(
            paddingLeft + contentWidth / 2f,
            paddingTop + contentHeight / 2f,
            radius,
            paint
        )
        if (isShown) postInvalidateOnAnimation()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (isShown) postInvalidateOnAnimation()
    }

    private companion object {
        const val DEFAULT_SIZE_DP = 48
        const val PULSE_MILLIS = 1000L

        fun accentColor(context: Context): Int {
            val value = TypedValue()
            if (!context.theme.resolveAttribute(android.R.attr.colorAccent, value, true)) return Color.GRAY
            return when {
                value.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT -> value.data
                value.resourceId != 0 -> ContextCompat.getColor(context, value.resourceId)
                else -> Color.GRAY
            }
        }
    }
}
