package Utils

/**
 * Told which compound drawable of a CustomEditText was tapped.
 */
interface DrawableClickListener {
    enum class DrawablePosition { TOP, BOTTOM, LEFT, RIGHT }

    fun onClick(target: DrawablePosition)
}
