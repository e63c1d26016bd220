/*
 * Shared no-argument action that does nothing when invoked.
 */
package Utils

object NoOpAction: () -> Unit {
  override fun invoke() {}
}
