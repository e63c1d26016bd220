/*
 * Holds a notification's id, title, description, date, type and related entity id.
 */
package Models

class NotifcationModel( var notificationId: Int?,  var notificationTitle: String?,  var notificationDescription: String?, var notificationDate: String?,  var notificationType: String?,  var notificationEntityID: Int?) {
}
