/*
 * Defines the SQLite schema behind the sticky note database and hands out its DAO.
 * createOpenHelper wires a RoomOpenHelper delegate that creates, drops and checks the single
 * sticky_note_history table, while createInvalidationTracker tells Room which table to watch for
 * changes. clearAllTables empties that table inside a transaction. stickyNoteHistoryDao lazily
 * builds one DAO bound to this database and then reuses it.
 */
package com.evdero.stickynotecommon;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public final class StickyNoteDatabase_Impl extends StickyNoteDatabase {
  private volatile StickyNoteHistoryDao _stickyNoteHistoryDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 is the schema version. Room checks the two strings after the delegate against the row
    // kept in room_master_table when the file is opened, so a schema that no longer matches the
    // stored hash fails to open rather than being read with the wrong layout.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // text is the primary key, so each distinct text has at most one row; both columns reject
        // NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `sticky_note_history` (`text` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`text`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema hash under a fixed row id so later opens have something to compare
        // against.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"548ca27fde3211c46ac5f4107c17208d\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `sticky_note_history`");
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
        // mDatabase and the invalidation tracker are set up before the registered callbacks run,
        // so those callbacks see an initialised database.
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
        // Builds the expected shape of sticky_note_history so it can be compared with what the
        // file really holds after a migration. The last Column argument is the primary-key
        // position: text is 1, as the sole key column, and timestamp is 0, as it is not in the
        // key.
        final HashMap<String, TableInfo.Column> _columnsStickyNoteHistory = new HashMap<String, TableInfo.Column>(2);
        _columnsStickyNoteHistory.put("text", new TableInfo.Column("text", "TEXT", true, 1));
        _columnsStickyNoteHistory.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStickyNoteHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStickyNoteHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStickyNoteHistory = new TableInfo("sticky_note_history", _columnsStickyNoteHistory, _foreignKeysStickyNoteHistory, _indicesStickyNoteHistory);
        final TableInfo _existingStickyNoteHistory = TableInfo.read(_db, "sticky_note_history");
        // Any difference in columns, types, nullability, key, foreign keys or indices stops the
        // open, and the message shows both the expected and the found description.
        if (! _infoStickyNoteHistory.equals(_existingStickyNoteHistory)) {
          throw new IllegalStateException("Migration didn't properly handle sticky_note_history(com.evdero.stickynotecommon.StickyNoteHistory).\n"
                  + " Expected:\n" + _infoStickyNoteHistory + "\n"
                  + " Found:\n" + _existingStickyNoteHistory);
        }
      }
    }, "548ca27fde3211c46ac5f4107c17208d", "563229c792f5579eeabda56da268df65");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Observers registered with Room are notified when sticky_note_history changes.
    return new InvalidationTracker(this, "sticky_note_history");
  }

  @Override
  public void clearAllTables() {
    // Every table's rows go in one transaction; the schema stays.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `sticky_note_history`");
      // Without this call, endTransaction rolls the delete back, for example when execSQL throws.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public StickyNoteHistoryDao stickyNoteHistoryDao() {
    // The volatile field lets this fast path skip the lock once the DAO exists. The second check
    // inside the lock stops two threads from each creating a DAO.
    if (_stickyNoteHistoryDao != null) {
      return _stickyNoteHistoryDao;
    } else {
      synchronized(this) {
        if(_stickyNoteHistoryDao == null) {
          _stickyNoteHistoryDao = new StickyNoteHistoryDao_Impl(this);
        }
        return _stickyNoteHistoryDao;
      }
    }
  }
}
