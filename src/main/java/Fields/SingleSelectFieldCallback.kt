package Fields

// Default selection callback that does nothing
object SingleSelectFieldCallback : (String, Int) -> Unit {
    /**
     * Ignores value and position, so a selection triggers nothing.
     */
    override fun invoke(value: String, position: Int) {

    }
}
