/*
 * Invoking it does nothing; it fills a success-callback slot where no action is wanted.
 */
package Utils

object RequestPermissionsSuccessNoOp : () -> Unit {
    override fun invoke() {

    }

}
