/*
 * Builds the SQLite helper for a database with one table, user_info, and hands out the single
 * data-access object for that table. createOpenHelper gives RoomOpenHelper a delegate whose
 * callbacks create, drop and check the schema. Its onOpen stores the opened database and starts
 * change tracking. createInvalidationTracker names user_info as the only watched table.
 * clearAllTables empties that table inside a transaction, and userDao lazily creates one
 * UserInfoInterface_Impl bound to this database.
 */
package Models;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile so that the unlocked first read in userDao sees an instance fully assigned by another
  // thread under the lock.
  private volatile UserInfoInterface _userInfoInterface;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate is built for schema version 1. The first of the two strings passed after it is
    // the same value that createAllTables writes into room_master_table, and RoomOpenHelper
    // compares it with what an existing database holds.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `user_info` (`userId` INTEGER, `user_name` TEXT, `user_key` TEXT, `user_email` TEXT, `user_mobile` TEXT, `user_language` TEXT, `user_image` TEXT, `user_last_ip` TEXT, `user_last_login_at` TEXT, `user_push_token` TEXT, `user_create_at` TEXT, `user_layout` TEXT, `user_token` TEXT, `daycare_code` TEXT, `mobile_support_email` TEXT, PRIMARY KEY(`userId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row id 42 holds the identity string, and INSERT OR REPLACE keeps a single row even when
        // this runs against a database that already has one.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"e15e19b1ca9c997fbe378cc09e11e9a6\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only user_info is dropped, so room_master_table and its stored identity survive.
        _db.execSQL("DROP TABLE IF EXISTS `user_info`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is kept in mDatabase, and tracking of user_info changes is set up before
        // any registered callback receives the database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected shape is 15 nullable columns, with userId alone at primary-key position 1, no
        // foreign keys and no indices. Any difference from what TableInfo.read finds on disk, such
        // as a missing column or a changed type, throws here after a migration.
        final HashMap<String, TableInfo.Column> _columnsUserInfo = new HashMap<String, TableInfo.Column>(15);
        _columnsUserInfo.put("userId", new TableInfo.Column("userId", "INTEGER", false, 1));
        _columnsUserInfo.put("user_name", new TableInfo.Column("user_name", "TEXT", false, 0));
        _columnsUserInfo.put("user_key", new TableInfo.Column("user_key", "TEXT", false, 0));
        _columnsUserInfo.put("user_email", new TableInfo.Column("user_email", "TEXT", false, 0));
        _columnsUserInfo.put("user_mobile", new TableInfo.Column("user_mobile", "TEXT", false, 0));
        _columnsUserInfo.put("user_language", new TableInfo.Column("user_language", "TEXT", false, 0));
        _columnsUserInfo.put("user_image", new TableInfo.Column("user_image", "TEXT", false, 0));
        _columnsUserInfo.put("user_last_ip", new TableInfo.Column("user_last_ip", "TEXT", false, 0));
        _columnsUserInfo.put("user_last_login_at", new TableInfo.Column("user_last_login_at", "TEXT", false, 0));
        _columnsUserInfo.put("user_push_token", new TableInfo.Column("user_push_token", "TEXT", false, 0));
        _columnsUserInfo.put("user_create_at", new TableInfo.Column("user_create_at", "TEXT", false, 0));
        _columnsUserInfo.put("user_layout", new TableInfo.Column("user_layout", "TEXT", false, 0));
        _columnsUserInfo.put("user_token", new TableInfo.Column("user_token", "TEXT", false, 0));
        _columnsUserInfo.put("daycare_code", new TableInfo.Column("daycare_code", "TEXT", false, 0));
        _columnsUserInfo.put("mobile_support_email", new TableInfo.Column("mobile_support_email", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUserInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUserInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUserInfo = new TableInfo("user_info", _columnsUserInfo, _foreignKeysUserInfo, _indicesUserInfo);
        final TableInfo _existingUserInfo = TableInfo.read(_db, "user_info");
        if (!_infoUserInfo.equals(_existingUserInfo)) {
          throw new IllegalStateException("Migration didn't properly handle user_info(Models.UserInfoModel).\n"
                  + " Expected:\n" + _infoUserInfo + "\n"
                  + " Found:\n" + _existingUserInfo);
        }
      }
    }, "e15e19b1ca9c997fbe378cc09e11e9a6", "3f6d9e6afe4367322cd4b27459d3470a");
    // The file name and context come from the configuration, and the configured factory chooses
    // the concrete SQLite implementation that backs the helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only user_info is registered, so observers hear only about changes to that table.
    return new InvalidationTracker(this, "user_info");
  }

  @Override
  public void clearAllTables() {
    // Fails fast on the main thread, since the delete, checkpoint and VACUUM below all block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `user_info`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The full checkpoint and the VACUUM run in finally even if the delete failed. VACUUM is
      // skipped while an outer transaction is still open, because SQLite refuses VACUUM inside a
      // transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public UserInfoInterface userDao() {
    // The fast path returns the cached object without locking. The second null check inside the
    // lock stops two racing threads from each creating their own instance.
    if (_userInfoInterface != null) {
      return _userInfoInterface;
    } else {
      synchronized(this) {
        if(_userInfoInterface == null) {
          _userInfoInterface = new UserInfoInterface_Impl(this);
        }
        return _userInfoInterface;
      }
    }
  }
}
