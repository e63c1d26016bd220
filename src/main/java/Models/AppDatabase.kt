/*
 * Room database whose userDao gives access to the UserInfoInterface operations.
 */
package Models

import androidx.room.RoomDatabase

abstract class AppDatabase : RoomDatabase() {
    abstract fun userDao(): UserInfoInterface
}
