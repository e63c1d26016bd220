/*
 * Shared cancel action that does nothing when invoked.
 */
package Utils

object NoOpCancelAction: () -> Unit {
  override fun invoke() {}
}
