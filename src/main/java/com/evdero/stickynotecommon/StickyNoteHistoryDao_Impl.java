/*
 * Runs the history table's SQL behind the DAO interface. Inserts and deletes use statements
 * prepared once in the constructor and run inside a transaction on the shared RoomDatabase.
 * getTextsNotIn builds its query on every call, because its placeholder count follows the size of
 * the list passed in.
 */
package com.evdero.stickynotecommon;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class StickyNoteHistoryDao_Impl implements StickyNoteHistoryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfStickyNoteHistory;

  private final SharedSQLiteStatement __deleteStatementOnDeleteOlderThan_1;

  private final SharedSQLiteStatement __deleteStatementOnDeleteByText_1;

  public StickyNoteHistoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE on the text primary key means saving a text again overwrites its old
    // timestamp. For example, inserting "milk" at 100 and then at 200 leaves one row with 200.
    this.__insertionAdapterOfStickyNoteHistory = new EntityInsertionAdapter<StickyNoteHistory>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `sticky_note_history`(`text`,`timestamp`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StickyNoteHistory value) {
        // Placeholder 1 takes the text and placeholder 2 the timestamp, in the column order of the
        // query.
        if (value.getText() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getText());
        }
        stmt.bindLong(2, value.getTimestamp());
      }
    };
    // A SharedSQLiteStatement compiles its query once and hands the same statement out again when
    // it is free, so every acquire must be paired with a release.
    this.__deleteStatementOnDeleteOlderThan_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM sticky_note_history WHERE timestamp <= ?";
        return _query;
      }
    };
    this.__deleteStatementOnDeleteByText_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM sticky_note_history WHERE text IS ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(StickyNoteHistory stickyNoteHistory) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfStickyNoteHistory.insert(stickyNoteHistory);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteOlderThan(long olderThan) {
    // Returns the number of rows removed. The bound time is inclusive, so a row stamped exactly at
    // olderThan is deleted too.
    final SupportSQLiteStatement _stmt = __deleteStatementOnDeleteOlderThan_1.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, olderThan);
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // The statement is released after the transaction ends, inside finally, so the next call can
      // reuse it even if the delete throws.
      __deleteStatementOnDeleteOlderThan_1.release(_stmt);
    }
  }

  @Override
  public List<String> getTextsNotIn(List<String> exclude) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT text FROM sticky_note_history WHERE text NOT IN (");
    // exclude must not be null, and its size sets the number of placeholders. For example, three
    // items give NOT IN (?,?,?), bound to indexes 1 to 3 by the loop below.
    final int _inputSize = exclude.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY timestamp DESC");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : exclude) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // The cursor count only presizes the list. Rows arrive newest first because of the ORDER BY.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item_1;
        _item_1 = _cursor.getString(0);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // The cursor is closed and the query object released for reuse even when reading fails.
      _cursor.close();
      _statement.release();
    }
  }
}
