/*
 * Declares insert, lookup, update and delete operations over UserInfoModel records.
 */
package Models

interface UserInfoInterface {
    fun insertUser(vararg users: UserInfoModel?)

    fun getUser(): UserInfoModel?

    fun getUserById(userID: Int): UserInfoModel?

    fun updateUser(user: UserInfoModel?)

    fun delete(user: UserInfoModel?)
}
