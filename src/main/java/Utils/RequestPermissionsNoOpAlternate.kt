package Utils

/**
 * Second do-nothing callback, interchangeable with RequestPermissionsNoOp wherever a () -> Unit
 * fits.
 */
object RequestPermissionsNoOpAlternate : () -> Unit {
    override fun invoke() {

    }

}
