/*
 * Turns a release over a compound drawable into a callback: on ACTION_UP with a listener set,
 * onTouchEvent matches the touch point against the strip each drawable occupies next to the
 * padding, reports the side, then changes the action to ACTION_CANCEL before passing the event to
 * TextInputEditText.
 */
package CustomComponent

import Utils.DrawableClickListener
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.google.android.material.textfield.TextInputEditText

/**
 * An edit text that reports taps on its compound drawables, e.g. the clear icon on the right.
 */
class CustomEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = com.google.android.material.R.attr.editTextStyle) :
    TextInputEditText(context, attrs, defStyle) {

    private var drawableClickListener: DrawableClickListener? = null

    fun setDrawableClickListener(listener: DrawableClickListener) {
        drawableClickListener = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val listener = drawableClickListener
        if (listener != null && event.action == MotionEvent.ACTION_UP) {
            val x = event.x.toInt()
            val y = event.y.toInt()
            val (left, top, right, bottom) = compoundDrawables
            val target = when {
                // Sides are tried right, left, top, bottom, so a corner touch inside two strips
                // reports the first. Example: width 500, paddingRight 16 and a drawable 48 wide
                // give a hit for x of 436 or more.
                right != null && x >= width - paddingRight - right.bounds.width() -> DrawableClickListener.DrawablePosition.RIGHT
                left != null && x <= paddingLeft + left.bounds.width() -> DrawableClickListener.DrawablePosition.LEFT
                top != null && y <= paddingTop + top.bounds.height() -> DrawableClickListener.DrawablePosition.TOP
                bottom != null && y >= height - paddingBottom - bottom.bounds.height() -> DrawableClickListener.DrawablePosition.BOTTOM
                else -> null
            }
            if (target != null) {
                listener.onClick(target)
                // The superclass then sees a cancel rather than a release.
                event.action = MotionEvent.ACTION_CANCEL
            }
        }
        return super.onTouchEvent(event)
    }
}
