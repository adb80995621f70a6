/*
 * Concrete Room database for UsersTable. createOpenHelper wraps a RoomOpenHelper delegate that
 * creates, drops, validates and opens the schema at version 1, and hands it to the configured
 * SQLite helper factory. The delegate's onOpen stores the open database and starts the
 * invalidation tracker, which createInvalidationTracker builds to watch UsersTable. clearAllTables
 * empties the table inside a transaction and then compacts the file. getUserDao builds one
 * UserDaoImpl per database instance on first use and shares it across threads.
 */
package kh.fishingslot.casino.database.users;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DataAccessUser_Impl extends DataAccessUser {
  // Cached DAO, volatile so that the unlocked read in getUserDao sees a fully published instance
  // from another thread.
  private volatile UserDao _userDao;

  @Override
  protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The version number given here, and the first identity string passed after the delegate, are
    // what RoomOpenHelper checks against the opened file to decide whether to create, migrate or
    // reject it.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // userId is a nullable INTEGER PRIMARY KEY, so in SQLite it aliases the rowid and a NULL
        // insert gets an assigned id. All other columns are nullable TEXT.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `UsersTable` (`userId` INTEGER, `nickName` TEXT, `avatar` TEXT, `userName` TEXT, `password` TEXT, `dateSave` TEXT, PRIMARY KEY(`userId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,"
            + "identity_hash TEXT)");
        // Records the schema identity under the fixed row id 42. It must equal the identity string
        // passed to RoomOpenHelper below, or the opened file is treated as mismatched.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ce461d72d2c3d19598461429adcde7ea')");
      }

      @Override
      public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Runs only during destructive migration. Registered callbacks are told afterward so they
        // can react to the lost data.
        _db.execSQL("DROP TABLE IF EXISTS `UsersTable`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // The handle is stored before the tracker is set up and before callbacks run, so anything
        // they trigger can already use the database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Builds the expected shape of UsersTable, with userId at primary-key position 1 and the
        // other columns at 0, then compares it with what TableInfo.read finds in the file. Any
        // difference in name, type, nullability or key position fails validation, and the message
        // includes both descriptions.
        final HashMap<String, TableInfo.Column> _columnsUsersTable = new HashMap<String, TableInfo.Column>(6);
        _columnsUsersTable.put("userId", new TableInfo.Column("userId", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUsersTable.put("nickName", new TableInfo.Column("nickName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUsersTable.put("avatar", new TableInfo.Column("avatar", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUsersTable.put("userName", new TableInfo.Column("userName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUsersTable.put("password", new TableInfo.Column("password", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUsersTable.put("dateSave", new TableInfo.Column("dateSave", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUsersTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUsersTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUsersTable = new TableInfo("UsersTable", _columnsUsersTable, _foreignKeysUsersTable, _indicesUsersTable);
        final TableInfo _existingUsersTable = TableInfo.read(_db, "UsersTable");
        if (! _infoUsersTable.equals(_existingUsersTable)) {
          return new RoomOpenHelper.ValidationResult(false, "UsersTable(kh.fishingslot.casino.database.users.User).\n"
                  + " Expected:\n" + _infoUsersTable + "\n"
                  + " Found:\n" + _existingUsersTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      @Override
      public void onPostMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
      }
    }, "ce461d72d2c3d19598461429adcde7ea", "099bff2e1409ff84e59e5abc560c1399");
    // The open helper is registered as the SQLite callback, so create, upgrade and open events
    // from the factory's helper reach the delegate above.
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(config.context);
    _sqliteConfigBuilder.name(config.name);
    _sqliteConfigBuilder.callback(_openHelper);
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    final androidx.sqlite.db.SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Deleting and vacuuming block the calling thread, so a call from the main thread throws
    // before any work is done.
    super.assertNotMainThread();
    final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `UsersTable`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs after endTransaction so the deletions move from the WAL into the main
      // file before VACUUM reclaims space. VACUUM is skipped while an outer transaction is still
      // open, because SQLite refuses it inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so the tracker observes only UsersTable directly.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "UsersTable");
  }

  @Override
  public UserDao getUserDao() {
    // Double-checked locking: once the DAO exists, the fast path skips the lock. The second null
    // check under the lock stops two threads from each creating one.
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDaoImpl(this);
        }
        return _userDao;
      }
    }
  }
}
