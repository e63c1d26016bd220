/*
 * Holds a child's non-null id and name, plus an optional image and gender.
 */
package Models

class CustomViewModel(var childId: Int, var childName: String, var childImage: String?, var childGender: String?)
