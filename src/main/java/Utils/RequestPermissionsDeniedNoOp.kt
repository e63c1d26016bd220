package Utils

/**
 * Do-nothing callback for a denial, interchangeable with RequestPermissionsSuccessNoOp wherever a
 * () -> Unit fits.
 */
object RequestPermissionsDeniedNoOp : () -> Unit {
    override fun invoke() {

    }

}
