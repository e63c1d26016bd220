/*
 * Pairs a request group's string id with its name, both non-null.
 */
package Models

class RequestGroupModel(var requestGroupId: String, var requestGroupName: String)
