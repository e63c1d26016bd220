// Stand-in for the Tooltip library (com.fenchtose.tooltip): only the members this app calls.
package com.fenchtose.tooltip

/**
 * How a tooltip appears: [type] is one of the constants below (any other value fades), lasting
 * [duration] ms. With [animateDismiss] the same animation plays backwards when it is dismissed.
 */
class TooltipAnimation(val type: Int, val duration: Int, val animateDismiss: Boolean = false) {
    companion object {
        const val NONE = 0
        const val FADE = 1
        const val SCALE = 2
        const val SCALE_AND_FADE = 4
    }
}
