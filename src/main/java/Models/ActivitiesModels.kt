/*
 * Holds one activity record in either of two shapes, chosen by the constructor: a child's logged
 * activity with child details, notes, time and summary, or an activity type tied to a class with
 * its field definitions. Properties that a constructor does not set keep their defaults of 0,
 * empty string or null.
 */
package Models

import org.json.JSONArray

class ActivitiesModels {
    //region - Properties
    var activitiesId: Int? = 0
    var activitiesType: String? = ""
    var childName: String? = ""
    var childImage: String? = ""
    var typeImage: String? = ""
    var activityImage: String? = ""
    var notes: String? = ""
    var activitiesTime: String? = ""
    var gender: String? = ""
    var summary: String? = ""
    var activitiesDate: String? = ""
    var classId: Int? = 0
    var activityTypeId : Int? = 0
    /**
     * Only the second constructor sets this; otherwise it stays null.
     */
    var activityFields : JSONArray? = null
    //endregion

    constructor(activitiesId: Int?, activityTypeId : Int?,activitiesType: String?, childName: String?, childImage: String?, typeImage: String?, activityImage: String?, notes: String?, activitiesTime: String?, gender: String?, summary: String?, activitiesDate: String?) {
        this.activitiesId = activitiesId
        this.activityTypeId = activityTypeId
        this.activitiesType = activitiesType
        this.childName = childName
        this.childImage = childImage
        this.typeImage = typeImage
        this.activityImage = activityImage
        this.notes = notes
        this.activitiesTime = activitiesTime
        this.gender = gender
        this.summary = summary
        this.activitiesDate = activitiesDate
    }

    /**
     * Leaves the child, notes, time, gender, summary and date properties at empty strings.
     */
    constructor(activitiesId: Int?, activitiesType: String?, activityImage: String?, classId : Int?, activityFields : JSONArray?, activityTypeId : Int?) {
        this.activitiesId = activitiesId
        this.activitiesType = activitiesType
        this.activityImage = activityImage
        this.classId = classId
        this.activityFields = activityFields
        this.activityTypeId = activityTypeId
    }
}
