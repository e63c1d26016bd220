package Models

/**
 * Gender and absenceDate default to "", so callers may omit both. For an absence, studentId is the
 * absence record's id and childId the absent child's.
 */
class StudentsModel(var studentId: Int?, var studentFullName: String?, var studentImage: String?, var studentGender: String? ="", var absenceDate : String? = "", var childId: Int? = null)
