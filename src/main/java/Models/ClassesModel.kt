/*
 * Holds one class's id, name, image and student count, all nullable.
 */
package Models

class ClassesModel(var classId: Int?, var className: String?, var classImage: String?, var classStudentCount: Int?)
