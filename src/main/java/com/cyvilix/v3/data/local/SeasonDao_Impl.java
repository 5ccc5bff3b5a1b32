/*
 * Stores and reads SeasonEntity rows in the seasons table through one RoomDatabase. upsertAll
 * writes a whole list through one reusable insert adapter inside a single transaction.
 * observeBySeries returns a flow that runs its bound query again whenever the seasons table
 * changes and turns each cursor row into a SeasonEntity.
 */
package com.cyvilix.v3.data.local;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Room DAO for the `seasons` table, in the shape of Room's Java code generation.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SeasonDao_Impl implements SeasonDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<SeasonEntity> insertionAdapterOfSeasonEntity;

  public SeasonDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfSeasonEntity = new EntityInsertionAdapter<SeasonEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means a row that collides with an existing key deletes the old row and
        // inserts this one. A repeated fetch therefore overwrites its seasons instead of failing.
        return "INSERT OR REPLACE INTO `seasons` (`id`,`seriesId`,`playlistId`,`seasonNumber`,`name`,`cover`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SeasonEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindLong(2, entity.getSeriesId());
        statement.bindString(3, entity.getPlaylistId());
        statement.bindLong(4, entity.getSeasonNumber());
        // name and cover are the nullable columns and are written as SQL NULL when absent;
        // positions follow the column list above.
        if (entity.getName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getName());
        }
        if (entity.getCover() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getCover());
        }
      }
    };
  }

  @Override
  public Flow<List<SeasonEntity>> observeBySeries(final int seriesId, final String playlistId) {
    final String _sql = "SELECT * FROM seasons WHERE seriesId = ? AND playlistId = ? ORDER BY seasonNumber";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // seriesId fills the first placeholder and playlistId the second, matching their order in the
    // WHERE clause.
    _statement.bindLong(_argIndex, seriesId);
    _argIndex = 2;
    _statement.bindString(_argIndex, playlistId);
    // Room watches the whole seasons table, so a write for any series also runs this query again
    // and re-emits the list.
    return CoroutinesRoom.createFlow(db, false, new String[] {"seasons"}, new Callable<List<SeasonEntity>>() {
      @Override
      @NonNull
      public List<SeasonEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesId");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistId");
          final int _cursorIndexOfSeasonNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "seasonNumber");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
          final List<SeasonEntity> _result = new ArrayList<SeasonEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SeasonEntity _item;
            // name and cover come back null for NULL cells. Rows arrive in ascending seasonNumber,
            // which becomes the order of the returned list.
            _item = new SeasonEntity(_cursor.getString(_cursorIndexOfId),_cursor.getInt(_cursorIndexOfSeriesId),_cursor.getString(_cursorIndexOfPlaylistId),_cursor.getInt(_cursorIndexOfSeasonNumber),_cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName),_cursor.isNull(_cursorIndexOfCover) ? null : _cursor.getString(_cursorIndexOfCover));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement is bound once and reused by every re-run, so it returns to the pool only
      // when the callable is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object upsertAll(final List<SeasonEntity> rows, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // Inserts the rows in list order inside the transaction, so either all of them are kept
          // or none are. Two entries with the same key leave only the later one, and an empty list
          // changes nothing.
          insertionAdapterOfSeasonEntity.insert(rows);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  // Empty because every column is a String or Int that binds directly.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
