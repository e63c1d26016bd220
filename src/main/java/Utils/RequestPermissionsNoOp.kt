package Utils

/**
 * Shared do-nothing callback for permission outcomes that need no reaction.
 */
object RequestPermissionsNoOp : () -> Unit {
    override fun invoke() {

    }

}
