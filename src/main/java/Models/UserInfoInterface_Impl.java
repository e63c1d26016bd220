/*
 * Maps UserInfoModel objects to and from rows of the user_info table. The constructor builds three
 * statement adapters over the shared RoomDatabase: insert, delete by userId, and full-row update
 * by userId. Each adapter's bind copies the model's getters into numbered placeholders, and
 * insertUser, delete and updateUser run them inside a transaction. getUser and getUserById read
 * rows through a cursor and rebuild a model by passing fifteen column values to the UserInfoModel
 * constructor. The placeholder order in the SQL, the bind order and the constructor argument order
 * must stay aligned.
 */
package Models;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UserInfoInterface_Impl implements UserInfoInterface {
  // The database object that AppDatabase_Impl passes in; it supplies transactions and query
  // execution for every method here.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfUserInfoModel;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfUserInfoModel;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfUserInfoModel;

  public UserInfoInterface_Impl(RoomDatabase __db) {
    this.__db = __db;
    // With INSERT OR ABORT, inserting a model whose userId already exists violates the primary key
    // and aborts the statement with an error instead of replacing the row.
    this.__insertionAdapterOfUserInfoModel = new EntityInsertionAdapter<UserInfoModel>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `user_info`(`userId`,`user_name`,`user_key`,`user_email`,`user_mobile`,`user_language`,`user_image`,`user_last_ip`,`user_last_login_at`,`user_push_token`,`user_create_at`,`user_layout`,`user_token`,`daycare_code`,`mobile_support_email`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserInfoModel value) {
        // Positions 1 to 15 follow the column list in createQuery, and each getter binds NULL when
        // its value is absent. userId is the table's only INTEGER primary key, so binding NULL
        // there lets SQLite assign the next rowid as the id.
        if (value.getUserId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getUserId());
        }
        if (value.getUserName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUserName());
        }
        if (value.getUserKey() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUserKey());
        }
        if (value.getUserEmail() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUserEmail());
        }
        if (value.getUserMobile() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUserMobile());
        }
        if (value.getUserLanguage() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUserLanguage());
        }
        if (value.getUserImage() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUserImage());
        }
        if (value.getUserLastIP() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getUserLastIP());
        }
        if (value.getUserLastLoginAt() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getUserLastLoginAt());
        }
        if (value.getUserPushToken() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getUserPushToken());
        }
        if (value.getUserCreatAt() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getUserCreatAt());
        }
        // Position 12 is the user_layout column, filled from getUserJobTitle; the read methods map
        // user_layout back into the same constructor slot.
        if (value.getUserJobTitle() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getUserJobTitle());
        }
        if (value.getUserToken() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getUserToken());
        }
        if (value.getDaycareCode() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getDaycareCode());
        }
        // Position 15, mobile_support_email, is filled from getAdminSupportEmail.
        if (value.getAdminSupportEmail() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getAdminSupportEmail());
        }
      }
    };
    // Rows are matched on userId only, so the other fields of the passed model are ignored. A null
    // userId binds NULL, and "userId = NULL" matches no row, so nothing is deleted.
    this.__deletionAdapterOfUserInfoModel = new EntityDeletionOrUpdateAdapter<UserInfoModel>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `user_info` WHERE `userId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserInfoModel value) {
        if (value.getUserId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getUserId());
        }
      }
    };
    // Every column is rewritten, including userId itself. OR ABORT turns a constraint failure into
    // an aborted statement and an error.
    this.__updateAdapterOfUserInfoModel = new EntityDeletionOrUpdateAdapter<UserInfoModel>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `user_info` SET `userId` = ?,`user_name` = ?,`user_key` = ?,`user_email` = ?,`user_mobile` = ?,`user_language` = ?,`user_image` = ?,`user_last_ip` = ?,`user_last_login_at` = ?,`user_push_token` = ?,`user_create_at` = ?,`user_layout` = ?,`user_token` = ?,`daycare_code` = ?,`mobile_support_email` = ? WHERE `userId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserInfoModel value) {
        if (value.getUserId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getUserId());
        }
        if (value.getUserName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUserName());
        }
        if (value.getUserKey() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUserKey());
        }
        if (value.getUserEmail() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUserEmail());
        }
        if (value.getUserMobile() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUserMobile());
        }
        if (value.getUserLanguage() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUserLanguage());
        }
        if (value.getUserImage() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUserImage());
        }
        if (value.getUserLastIP() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getUserLastIP());
        }
        if (value.getUserLastLoginAt() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getUserLastLoginAt());
        }
        if (value.getUserPushToken() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getUserPushToken());
        }
        if (value.getUserCreatAt() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getUserCreatAt());
        }
        if (value.getUserJobTitle() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getUserJobTitle());
        }
        if (value.getUserToken() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getUserToken());
        }
        if (value.getDaycareCode() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getDaycareCode());
        }
        if (value.getAdminSupportEmail() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getAdminSupportEmail());
        }
        // Placeholder 16 is the WHERE key. Because it holds the same id as position 1, the update
        // can only touch the row that already has that id and leaves its key unchanged. A null id
        // matches nothing.
        if (value.getUserId() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, value.getUserId());
        }
      }
    };
  }

  @Override
  public void insertUser(UserInfoModel... users) {
    // The whole varargs array is written inside one transaction, so all rows land or none do. For
    // example, if the second of three users repeats an existing userId, the abort also rolls back
    // the first.
    __db.beginTransaction();
    try {
      __insertionAdapterOfUserInfoModel.insert(users);
      // The transaction is marked successful only after the adapter returns. endTransaction in
      // finally commits if it was marked and rolls back otherwise.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(UserInfoModel user) {
    __db.beginTransaction();
    try {
      // The affected-row count from handle is discarded, so deleting a user that is not stored
      // finishes without any signal.
      __deletionAdapterOfUserInfoModel.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateUser(UserInfoModel usersInfo) {
    __db.beginTransaction();
    try {
      // As with delete, a model whose userId matches no row updates nothing and raises no error.
      __updateAdapterOfUserInfoModel.handle(usersInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public UserInfoModel getUser() {
    // There is no WHERE or ORDER BY clause. With several rows, the result is whichever row the
    // cursor yields first, and an empty table yields null.
    final String _sql = "SELECT * FROM user_info";
    // The statement takes zero bind arguments, and the pooled statement is handed back in finally
    // through release.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once before any row is read. getColumnIndexOrThrow
      // throws if the result lacks one of these names.
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
      final int _cursorIndexOfUserName = _cursor.getColumnIndexOrThrow("user_name");
      final int _cursorIndexOfUserKey = _cursor.getColumnIndexOrThrow("user_key");
      final int _cursorIndexOfUserEmail = _cursor.getColumnIndexOrThrow("user_email");
      final int _cursorIndexOfUserMobile = _cursor.getColumnIndexOrThrow("user_mobile");
      final int _cursorIndexOfUserLanguage = _cursor.getColumnIndexOrThrow("user_language");
      final int _cursorIndexOfUserImage = _cursor.getColumnIndexOrThrow("user_image");
      final int _cursorIndexOfUserLastIP = _cursor.getColumnIndexOrThrow("user_last_ip");
      final int _cursorIndexOfUserLastLoginAt = _cursor.getColumnIndexOrThrow("user_last_login_at");
      final int _cursorIndexOfUserPushToken = _cursor.getColumnIndexOrThrow("user_push_token");
      final int _cursorIndexOfUserCreatAt = _cursor.getColumnIndexOrThrow("user_create_at");
      final int _cursorIndexOfUserJobTitle = _cursor.getColumnIndexOrThrow("user_layout");
      final int _cursorIndexOfUserToken = _cursor.getColumnIndexOrThrow("user_token");
      final int _cursorIndexOfDaycareCode = _cursor.getColumnIndexOrThrow("daycare_code");
      final int _cursorIndexOfAdminSupportEmail = _cursor.getColumnIndexOrThrow("mobile_support_email");
      final UserInfoModel _result;
      if(_cursor.moveToFirst()) {
        final Integer _tmpUserId;
        // userId is read into an Integer, so a NULL column stays null instead of becoming 0. The
        // text columns rely on getString to yield null for NULL values.
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
        }
        final String _tmpUserName;
        _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        final String _tmpUserKey;
        _tmpUserKey = _cursor.getString(_cursorIndexOfUserKey);
        final String _tmpUserEmail;
        _tmpUserEmail = _cursor.getString(_cursorIndexOfUserEmail);
        final String _tmpUserMobile;
        _tmpUserMobile = _cursor.getString(_cursorIndexOfUserMobile);
        final String _tmpUserLanguage;
        _tmpUserLanguage = _cursor.getString(_cursorIndexOfUserLanguage);
        final String _tmpUserImage;
        _tmpUserImage = _cursor.getString(_cursorIndexOfUserImage);
        final String _tmpUserLastIP;
        _tmpUserLastIP = _cursor.getString(_cursorIndexOfUserLastIP);
        final String _tmpUserLastLoginAt;
        _tmpUserLastLoginAt = _cursor.getString(_cursorIndexOfUserLastLoginAt);
        final String _tmpUserPushToken;
        _tmpUserPushToken = _cursor.getString(_cursorIndexOfUserPushToken);
        final String _tmpUserCreatAt;
        _tmpUserCreatAt = _cursor.getString(_cursorIndexOfUserCreatAt);
        final String _tmpUserJobTitle;
        _tmpUserJobTitle = _cursor.getString(_cursorIndexOfUserJobTitle);
        final String _tmpUserToken;
        _tmpUserToken = _cursor.getString(_cursorIndexOfUserToken);
        final String _tmpDaycareCode;
        _tmpDaycareCode = _cursor.getString(_cursorIndexOfDaycareCode);
        final String _tmpAdminSupportEmail;
        _tmpAdminSupportEmail = _cursor.getString(_cursorIndexOfAdminSupportEmail);
        // Argument order must match the UserInfoModel constructor. For example, _tmpUserJobTitle,
        // read from user_layout, goes twelfth and _tmpAdminSupportEmail goes last.
        _result = new UserInfoModel(_tmpUserId,_tmpUserName,_tmpUserKey,_tmpUserEmail,_tmpUserMobile,_tmpUserLanguage,_tmpUserImage,_tmpUserLastIP,_tmpUserLastLoginAt,_tmpUserPushToken,_tmpUserCreatAt,_tmpUserJobTitle,_tmpUserToken,_tmpDaycareCode,_tmpAdminSupportEmail);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released even when reading a column throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public UserInfoModel getUserById(int id) {
    // Uses the same column mapping as getUser but filters on the primary key, so at most one row
    // comes back, and an unknown id yields null.
    final String _sql = "SELECT * FROM user_info where userId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int id is widened to long to fill the single placeholder at index 1.
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
      final int _cursorIndexOfUserName = _cursor.getColumnIndexOrThrow("user_name");
      final int _cursorIndexOfUserKey = _cursor.getColumnIndexOrThrow("user_key");
      final int _cursorIndexOfUserEmail = _cursor.getColumnIndexOrThrow("user_email");
      final int _cursorIndexOfUserMobile = _cursor.getColumnIndexOrThrow("user_mobile");
      final int _cursorIndexOfUserLanguage = _cursor.getColumnIndexOrThrow("user_language");
      final int _cursorIndexOfUserImage = _cursor.getColumnIndexOrThrow("user_image");
      final int _cursorIndexOfUserLastIP = _cursor.getColumnIndexOrThrow("user_last_ip");
      final int _cursorIndexOfUserLastLoginAt = _cursor.getColumnIndexOrThrow("user_last_login_at");
      final int _cursorIndexOfUserPushToken = _cursor.getColumnIndexOrThrow("user_push_token");
      final int _cursorIndexOfUserCreatAt = _cursor.getColumnIndexOrThrow("user_create_at");
      final int _cursorIndexOfUserJobTitle = _cursor.getColumnIndexOrThrow("user_layout");
      final int _cursorIndexOfUserToken = _cursor.getColumnIndexOrThrow("user_token");
      final int _cursorIndexOfDaycareCode = _cursor.getColumnIndexOrThrow("daycare_code");
      final int _cursorIndexOfAdminSupportEmail = _cursor.getColumnIndexOrThrow("mobile_support_email");
      final UserInfoModel _result;
      if(_cursor.moveToFirst()) {
        final Integer _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
        }
        final String _tmpUserName;
        _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        final String _tmpUserKey;
        _tmpUserKey = _cursor.getString(_cursorIndexOfUserKey);
        final String _tmpUserEmail;
        _tmpUserEmail = _cursor.getString(_cursorIndexOfUserEmail);
        final String _tmpUserMobile;
        _tmpUserMobile = _cursor.getString(_cursorIndexOfUserMobile);
        final String _tmpUserLanguage;
        _tmpUserLanguage = _cursor.getString(_cursorIndexOfUserLanguage);
        final String _tmpUserImage;
        _tmpUserImage = _cursor.getString(_cursorIndexOfUserImage);
        final String _tmpUserLastIP;
        _tmpUserLastIP = _cursor.getString(_cursorIndexOfUserLastIP);
        final String _tmpUserLastLoginAt;
        _tmpUserLastLoginAt = _cursor.getString(_cursorIndexOfUserLastLoginAt);
        final String _tmpUserPushToken;
        _tmpUserPushToken = _cursor.getString(_cursorIndexOfUserPushToken);
        final String _tmpUserCreatAt;
        _tmpUserCreatAt = _cursor.getString(_cursorIndexOfUserCreatAt);
        final String _tmpUserJobTitle;
        _tmpUserJobTitle = _cursor.getString(_cursorIndexOfUserJobTitle);
        final String _tmpUserToken;
        _tmpUserToken = _cursor.getString(_cursorIndexOfUserToken);
        final String _tmpDaycareCode;
        _tmpDaycareCode = _cursor.getString(_cursorIndexOfDaycareCode);
        final String _tmpAdminSupportEmail;
        _tmpAdminSupportEmail = _cursor.getString(_cursorIndexOfAdminSupportEmail);
        _result = new UserInfoModel(_tmpUserId,_tmpUserName,_tmpUserKey,_tmpUserEmail,_tmpUserMobile,_tmpUserLanguage,_tmpUserImage,_tmpUserLastIP,_tmpUserLastLoginAt,_tmpUserPushToken,_tmpUserCreatAt,_tmpUserJobTitle,_tmpUserToken,_tmpDaycareCode,_tmpAdminSupportEmail);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
