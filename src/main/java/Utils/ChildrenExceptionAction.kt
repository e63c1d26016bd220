/*
 * Wraps an exception callback as a function object that forwards each invocation.
 */
package Utils

class ChildrenExceptionAction(
  private val onException: () -> Unit
): () -> Unit {
  override fun invoke() = onException()
}
