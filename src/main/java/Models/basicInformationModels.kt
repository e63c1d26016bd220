package Models

/**
 * One row of a child's or parent's basic information: icon, title and value.
 */
class basicInformationModels(var image: Int, var title: String, var value: String)
