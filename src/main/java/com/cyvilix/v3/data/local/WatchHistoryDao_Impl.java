/*
 * Implements WatchHistoryDao against a RoomDatabase. The constructor builds one insertion adapter
 * that binds the nine columns of a WatchHistoryEntity into an INSERT OR REPLACE, and upsert runs
 * that adapter inside a write transaction on Room's coroutine executor. observeRecent binds the
 * playlist id and limit once, then hands a Callable to CoroutinesRoom.createFlow, which reruns it
 * each time watch_history is invalidated and maps each cursor row back into an entity.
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
 * Room DAO for the `watch_history` table, in the shape of Room's Java code generation.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class WatchHistoryDao_Impl implements WatchHistoryDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<WatchHistoryEntity> insertionAdapterOfWatchHistoryEntity;

  public WatchHistoryDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    // The adapter compiles the statement from createQuery and calls bind for each entity it
    // inserts; this one adapter serves every upsert.
    this.insertionAdapterOfWatchHistoryEntity = new EntityInsertionAdapter<WatchHistoryEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE lets a row with the same type, streamId and playlistId overwrite the old one,
        // so watching again updates position and watchedAt instead of failing on the key.
        return "INSERT OR REPLACE INTO `watch_history` (`type`,`streamId`,`playlistId`,`title`,`imageUrl`,`secondaryTitle`,`positionMs`,`durationMs`,`watchedAt`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WatchHistoryEntity entity) {
        // Placeholders are 1-based and follow the column order of the INSERT; type, streamId,
        // playlistId and title are non-null Strings, so they are bound directly.
        statement.bindString(1, entity.getType());
        statement.bindString(2, entity.getStreamId());
        statement.bindString(3, entity.getPlaylistId());
        statement.bindString(4, entity.getTitle());
        // imageUrl and secondaryTitle are nullable, so a null is bound with bindNull rather than
        // passed to bindString.
        if (entity.getImageUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getImageUrl());
        }
        if (entity.getSecondaryTitle() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getSecondaryTitle());
        }
        // positionMs, durationMs and watchedAt are longs and are stored as SQLite integers.
        statement.bindLong(7, entity.getPositionMs());
        statement.bindLong(8, entity.getDurationMs());
        statement.bindLong(9, entity.getWatchedAt());
      }
    };
  }

  @Override
  public Flow<List<WatchHistoryEntity>> observeRecent(final String playlistId, final int limit) {
    final String _sql = "SELECT * FROM watch_history WHERE playlistId = ? ORDER BY watchedAt DESC LIMIT ?";
    // The statement stays bound for the Flow's whole life because the Callable reruns it on each
    // invalidation; it goes back to Room's pool only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, playlistId);
    _argIndex = 2;
    // Example: a limit of 20 binds as the integer 20 and yields at most 20 rows; a limit of 0
    // yields none, and in SQLite a negative limit means no limit.
    _statement.bindLong(_argIndex, limit);
    // false runs the read without a transaction; the table name array tells Room which
    // invalidations rerun call().
    return CoroutinesRoom.createFlow(db, false, new String[] {"watch_history"}, new Callable<List<WatchHistoryEntity>>() {
      @Override
      @NonNull
      public List<WatchHistoryEntity> call() throws Exception {
        // Each emission opens a fresh cursor on the same bound statement.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Columns are looked up by name, so the mapping does not rely on the column order of
          // SELECT *; a missing column throws.
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "streamId");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistId");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfSecondaryTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "secondaryTitle");
          final int _cursorIndexOfPositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "positionMs");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          final int _cursorIndexOfWatchedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "watchedAt");
          // getCount presizes the list; no matching rows emits an empty list, not null.
          final List<WatchHistoryEntity> _result = new ArrayList<WatchHistoryEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WatchHistoryEntity _item;
            // Arguments follow WatchHistoryEntity's parameter order; the two nullable columns are
            // checked with isNull first, and the rest are read as stored.
            _item = new WatchHistoryEntity(_cursor.getString(_cursorIndexOfType),_cursor.getString(_cursorIndexOfStreamId),_cursor.getString(_cursorIndexOfPlaylistId),_cursor.getString(_cursorIndexOfTitle),_cursor.isNull(_cursorIndexOfImageUrl) ? null : _cursor.getString(_cursorIndexOfImageUrl),_cursor.isNull(_cursorIndexOfSecondaryTitle) ? null : _cursor.getString(_cursorIndexOfSecondaryTitle),_cursor.getLong(_cursorIndexOfPositionMs),_cursor.getLong(_cursorIndexOfDurationMs),_cursor.getLong(_cursorIndexOfWatchedAt));
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even when mapping a row throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled statement only once the Callable, and with it the Flow, is garbage
        // collected.
        _statement.release();
      }
    });
  }

  @Override
  public Object upsert(final WatchHistoryEntity entry, final Continuation<? super Unit> $completion) {
    // true runs the write in a transaction context; execute suspends the caller until call() has
    // finished on Room's executor.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Without setTransactionSuccessful the insert is rolled back when endTransaction runs.
        db.beginTransaction();
        try {
          insertionAdapterOfWatchHistoryEntity.insert(entry);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // endTransaction runs even when the insert throws, so the exception reaches the caller
          // after the rollback.
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No TypeConverters are needed: every column is a String or a long.
    return Collections.emptyList();
  }
}
