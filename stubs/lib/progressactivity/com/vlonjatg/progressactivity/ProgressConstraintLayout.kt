// Stand-in for the ProgressActivity library (com.vlonjatg.progressactivity): only the members this app calls.
package com.vlonjatg.progressactivity

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * ConstraintLayout that switches between its own children (the content) and a state view it adds
 * itself: an icon with title and description for the empty state, or a description for an error. While a state view shows, the content children are GONE; [showContent] removes the
 * state view and gives each child back the visibility it had before.
 */
class ProgressConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var stateView: View? = null
    private val hiddenContent = LinkedHashMap<View, Int>()

    fun showContent() {
        removeStateView()
        for ((child, visibility) in hiddenContent) {
            child.visibility = visibility
        }
        hiddenContent.clear()
    }

    fun showEmpty(icon: Int, title: String?, description: String?) {
        setStateView(messageView(icon, title, description))
    }

    /** Error state with the [description] text only: no icon or title. */
    fun showError(description: String?) {
        setStateView(messageView(0, null, description))
    }

    private fun setStateView(view: View) {
        removeStateView()
        hideContent()
        view.id = View.generateViewId()
        val params = ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT).apply {
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        }
        stateView = view
        addView(view, params)
    }

    private fun removeStateView() {
        stateView?.let { removeView(it) }
        stateView = null
    }

    private fun hideContent() {
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            // A child already hidden by an earlier state keeps the visibility saved back then.
            if (hiddenContent.containsKey(child)) continue
            hiddenContent[child] = child.visibility
            child.visibility = GONE
        }
    }

    private fun messageView(icon: Int, title: String?, description: String?): View {
        val column = newColumn()
        if (icon != 0) {
            val size = dp(96)
            column.addView(ImageView(context).apply {
                setImageResource(icon)
                scaleType = ImageView.ScaleType.FIT_CENTER
                adjustViewBounds = true
            }, LinearLayout.LayoutParams(size, size))
        }
        if (!title.isNullOrEmpty()) {
            column.addView(textView(title, 18f).apply { setTypeface(typeface, Typeface.BOLD) })
        }
        if (!description.isNullOrEmpty()) {
            column.addView(textView(description, 14f))
        }
        return column
    }

    private fun newColumn(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val padding = dp(24)
        setPadding(padding, padding, padding, padding)
    }

    private fun textView(value: String, sizeSp: Float): TextView = TextView(context).apply {
        text = value
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        val top = dp(8)
        setPadding(0, top, 0, 0)
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
