/*
 * Wraps a cancel callback as a function object that forwards each invocation.
 */
package Utils

class ChildrenCancelAction(
  private val onCancelDialog: () -> Unit
): () -> Unit {
  override fun invoke() = onCancelDialog()
}
