package Models

/**
 * Gender and absenceDate default to "", so callers may omit both.
 */
class StudentsModel(var studentId: Int?, var studentFullName: String?, var studentImage: String?, var studentGender: String? ="", var absenceDate : String? = "")
