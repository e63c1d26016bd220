/*
 * Holds one single-select option; description defaults to empty and avatar to "no-image".
 */
package Models

class SingleSelectCustomModel(var id: Int, var title: String, var description: String = "", var avatar: String? = "no-image")
