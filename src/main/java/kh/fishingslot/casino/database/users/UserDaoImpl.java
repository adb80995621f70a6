/*
 * Runs the users table's SQL against a Room database. The constructor prepares three statement
 * adapters, one per kind of write, each binding a User's fields to SQL placeholders by position.
 * insert, delete and update each run their adapter inside their own transaction. getAll and
 * findById run read queries through DBUtil.query, map each row back into a User, and always close
 * the cursor and release the pooled query. Every method blocks the calling thread.
 */
package kh.fishingslot.casino.database.users;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UserDaoImpl implements UserDao {
  // Database used for transactions and queries; the three adapters are bound to the same instance.
  private final RoomDatabase __db;

  private final androidx.room.EntityInsertionAdapter<User> __insertionAdapterOfUser;

  private final androidx.room.EntityDeletionOrUpdateAdapter<User> __deletionAdapterOfUser;

  private final androidx.room.EntityDeletionOrUpdateAdapter<User> __updateAdapterOfUser;

  public UserDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUser = new androidx.room.EntityInsertionAdapter<User>(__db) {
      @Override
      public String createQuery() {
        // Because of OR IGNORE, inserting a user whose userId already exists leaves the stored row
        // unchanged and raises no error. A null userId gets a fresh rowid.
        return "INSERT OR IGNORE INTO `UsersTable` (`userId`,`nickName`,`avatar`,`userName`,`password`,`dateSave`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        // Placeholder indexes are 1-based and follow the column order of the INSERT, userId 1
        // through dateSave 6. Each null field is bound as SQL NULL, since the typed bind calls
        // need a value.
        if (value.userId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.userId);
        }
        if (value.nickName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.nickName);
        }
        if (value.avatar == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.avatar);
        }
        if (value.userName == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.userName);
        }
        if (value.password == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.password);
        }
        if (value.dateSave == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.dateSave);
        }
      }
    };
    this.__deletionAdapterOfUser = new androidx.room.EntityDeletionOrUpdateAdapter<User>(__db) {
      @Override
      public String createQuery() {
        // Only the key is bound, so the User's other fields do not affect which row is removed. A
        // User with a null userId matches nothing, because = NULL is never true in SQL.
        return "DELETE FROM `UsersTable` WHERE `userId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        if (value.userId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.userId);
        }
      }
    };
    this.__updateAdapterOfUser = new androidx.room.EntityDeletionOrUpdateAdapter<User>(__db) {
      @Override
      public String createQuery() {
        // Rewrites every column of the row whose userId equals the seventh placeholder. OR ABORT
        // makes a constraint failure roll back this statement and throw.
        return "UPDATE OR ABORT `UsersTable` SET `userId` = ?,`nickName` = ?,`avatar` = ?,`userName` = ?,`password` = ?,`dateSave` = ? WHERE `userId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        if (value.userId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.userId);
        }
        if (value.nickName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.nickName);
        }
        if (value.avatar == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.avatar);
        }
        if (value.userName == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.userName);
        }
        if (value.password == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.password);
        }
        if (value.dateSave == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.dateSave);
        }
        // Placeholder 7 is the WHERE key, bound from the same userId as placeholder 1, so an
        // update never moves a row to another key.
        if (value.userId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.userId);
        }
      }
    };
  }

  @Override
  public void insert(User user) {
    // Each write gets its own transaction. If the adapter throws, setTransactionSuccessful is
    // skipped and endTransaction in finally rolls the change back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfUser.insert(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(User user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the DELETE for this one user. Having no matching row is not an error.
      __deletionAdapterOfUser.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(User user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the UPDATE. If no row has this userId, nothing changes and no error is raised.
      __updateAdapterOfUser.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<User> getAll() {
    final String _sql = "SELECT * FROM UsersTable";
    // Pooled query with zero arguments. It is released in finally so it returns to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The cursor is read directly rather than copied, and no cancellation signal is passed.
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up once by name, so the loop does not depend on the column order
      // of SELECT *. A missing column throws IllegalArgumentException.
      final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfNickName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "nickName");
      final int _cursorIndexOfAvatar = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfUserName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
      final int _cursorIndexOfPassword = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "password");
      final int _cursorIndexOfDateSave = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "dateSave");
      // Sized to the row count up front. An empty table gives an empty list, never null.
      final List<User> _result = new ArrayList<User>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _tmpUserId;
        // userId is checked for NULL because getLong would return 0. Text columns need no check,
        // since getString already returns null for NULL.
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
        }
        final String _tmpNickName;
        _tmpNickName = _cursor.getString(_cursorIndexOfNickName);
        final String _tmpAvatar;
        _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        final String _tmpUserName;
        _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        final String _tmpPassword;
        _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
        final String _tmpDateSave;
        _tmpDateSave = _cursor.getString(_cursorIndexOfDateSave);
        _result.add(new User(_tmpUserId,_tmpNickName,_tmpAvatar,_tmpUserName,_tmpPassword,_tmpDateSave));
      }
      return _result;
    } finally {
      // Runs whether mapping succeeds or throws, so neither the cursor nor the pooled statement is
      // left open.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public User findById(Long userId) {
    // A Long argument carries no wildcard characters, so LIKE matches the row whose userId text
    // equals the number's text; for example, id 12 matches userId 12. A null id matches nothing.
    final String _sql = "SELECT * FROM UsersTable WHERE userId LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, userId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfNickName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "nickName");
      final int _cursorIndexOfAvatar = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfUserName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
      final int _cursorIndexOfPassword = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "password");
      final int _cursorIndexOfDateSave = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "dateSave");
      final User _result;
      // Only the first row is read. Because userId is the primary key, at most one row matches,
      // and no match returns null.
      if (_cursor.moveToFirst()) {
        final Long _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
        }
        final String _tmpNickName;
        _tmpNickName = _cursor.getString(_cursorIndexOfNickName);
        final String _tmpAvatar;
        _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        final String _tmpUserName;
        _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        final String _tmpPassword;
        _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
        final String _tmpDateSave;
        _tmpDateSave = _cursor.getString(_cursorIndexOfDateSave);
        _result = new User(_tmpUserId,_tmpNickName,_tmpAvatar,_tmpUserName,_tmpPassword,_tmpDateSave);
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
