/*
 * Holds one task's fields, all nullable and mutable, with no logic.
 */
package Models

class TaskModel(
    var taskId: Int?,
    var taskSubject: String?,
    var taskStatus: String?,
    var taskType: String?,
    var taskPriority: String?,
    var taskDate: String?,
    var taskDescription: String?
)
