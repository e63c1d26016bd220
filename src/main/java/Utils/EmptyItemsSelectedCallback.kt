/*
 * Selection callback that ignores both the indices and the ID list it receives.
 */
package Utils

object EmptyItemsSelectedCallback: (IntArray, ArrayList<Int>) -> Unit {
  override fun invoke(indices: IntArray, ids: ArrayList<Int>) {}
}
