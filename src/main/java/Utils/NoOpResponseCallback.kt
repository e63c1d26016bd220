/*
 * Shared response callback that ignores the Fuel response it receives.
 */
package Utils

import com.github.kittinunf.fuel.core.Response

object NoOpResponseCallback: (Response) -> Unit {
  override fun invoke(res: Response) = Unit
}
