/*
 * Holds a news item's id, title, notes and image, each nullable.
 */
package Models

class NewsModel( var newsId: Int?,  var newsTitle: String?,  var newsNotes: String?,  var newsImage: String?) {
}
