/*
 * Stores and reads live streams per playlist, implementing LiveStreamDao on a RoomDatabase. Writes
 * use an insertion adapter that replaces clashing rows and a shared DELETE that clears one
 * playlist, and each call commits in its own transaction. A deleteByPlaylist followed by upsertAll
 * is therefore two commits, not one. Reads acquire a RoomSQLiteQuery per call, map cursor rows to
 * LiveStreamEntity by column name and release the statement in finally. getWithCategory adds the
 * category name from live_categories through a LEFT JOIN on category id and playlist id, inside a
 * transaction.
 */
package com.cyvilix.v3.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room DAO for the `live_streams` table, in the shape of Room's Java code generation.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LiveStreamDao_Impl implements LiveStreamDao {
  // Shared by every method; the adapter and the delete statement below are built against it once
  // in the constructor.
  private final RoomDatabase db;

  private final EntityInsertionAdapter<LiveStreamEntity> insertionAdapterOfLiveStreamEntity;
  private final SharedSQLiteStatement preparedStmtOfDeleteByPlaylist;

  public LiveStreamDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfLiveStreamEntity = new EntityInsertionAdapter<LiveStreamEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE lets upsertAll overwrite a stored stream that conflicts on a key instead of
        // failing, so reloading a playlist updates rows in place.
        return "INSERT OR REPLACE INTO `live_streams` (`streamId`,`name`,`streamIcon`,`epgChannelId`,`categoryId`,`sortIndex`,`playlistId`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LiveStreamEntity entity) {
        statement.bindLong(1, entity.getStreamId());
        statement.bindString(2, entity.getName());
        // streamIcon, epgChannelId and categoryId may be null and are bound as SQL NULL, while
        // name and playlistId are bound as strings directly.
        if (entity.getStreamIcon() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getStreamIcon());
        }
        if (entity.getEpgChannelId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getEpgChannelId());
        }
        if (entity.getCategoryId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getCategoryId());
        }
        // Indices 1 to 7 follow the column order in createQuery, with playlistId last.
        statement.bindLong(6, entity.getSortIndex());
        statement.bindString(7, entity.getPlaylistId());
      }
    };
    this.preparedStmtOfDeleteByPlaylist = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every stream of one playlist and leaves other playlists' rows untouched.
        final String _query = "DELETE FROM live_streams WHERE playlistId = ?";
        return _query;
      }
    };
  }

  @Override
  public Object getWithCategory(final String playlistId,
      final Continuation<? super List<LiveStreamWithCategory>> $completion) {
    // The LEFT JOIN keeps streams whose categoryId is null or has no category row, and gives those
    // a NULL categoryName. Matching playlistId as well stops a shared category id from taking
    // another playlist's name, so stream category "5" in playlist A joins only category ("5", A).
    final String _sql = "\n"
            + "        SELECT ls.*, lc.name AS categoryName\n"
            + "        FROM live_streams ls\n"
            + "        LEFT JOIN live_categories lc ON ls.categoryId = lc.categoryId AND ls.playlistId = lc.playlistId\n"
            + "        WHERE ls.playlistId = ?\n"
            + "        ORDER BY ls.name ASC\n"
            + "    ";
    // The one placeholder filters live_streams by playlist; the join condition ties each category
    // to its stream's own playlist.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, playlistId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Unlike the other reads, inTransaction is true here and the body opens a transaction itself,
    // so the whole join is read within one transaction.
    return CoroutinesRoom.execute(db, true, _cancellationSignal, new Callable<List<LiveStreamWithCategory>>() {
      @Override
      @NonNull
      public List<LiveStreamWithCategory> call() throws Exception {
        db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(db, _statement, false, null);
          try {
            final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "streamId");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfStreamIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "streamIcon");
            final int _cursorIndexOfEpgChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "epgChannelId");
            final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
            final int _cursorIndexOfSortIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "sortIndex");
            final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistId");
            // categoryName is the alias from the SELECT, not a live_streams column, so renaming
            // the alias in the SQL makes this lookup throw.
            final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
            final List<LiveStreamWithCategory> _result = new ArrayList<LiveStreamWithCategory>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final LiveStreamWithCategory _item;
              final LiveStreamEntity _tmpStream;
              // Nullable columns are checked with isNull first so SQL NULL reaches the entity as
              // null; streamId and sortIndex are read as int.
              _tmpStream = new LiveStreamEntity(_cursor.getInt(_cursorIndexOfStreamId),_cursor.getString(_cursorIndexOfName),_cursor.isNull(_cursorIndexOfStreamIcon) ? null : _cursor.getString(_cursorIndexOfStreamIcon),_cursor.isNull(_cursorIndexOfEpgChannelId) ? null : _cursor.getString(_cursorIndexOfEpgChannelId),_cursor.isNull(_cursorIndexOfCategoryId) ? null : _cursor.getString(_cursorIndexOfCategoryId),_cursor.getInt(_cursorIndexOfSortIndex),_cursor.getString(_cursorIndexOfPlaylistId));
              final String _tmpCategoryName;
              _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
              // Each row becomes the stream entity paired with its joined category name.
              _item = new LiveStreamWithCategory(_tmpStream,_tmpCategoryName);
              _result.add(_item);
            }
            // Marked successful only after every row is mapped, so a mapping failure ends the
            // transaction without success.
            db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
            _statement.release();
          }
        } finally {
          // Ends the transaction on both the normal and the exception path, after the cursor and
          // statement are freed.
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object upsertAll(final List<LiveStreamEntity> rows, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // The whole list is inserted in one transaction: a failure on any row rolls back every
          // row of this call, and an empty list writes nothing.
          insertionAdapterOfLiveStreamEntity.insert(rows);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteByPlaylist(final String playlistId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Borrow the shared DELETE and bind the playlist id before the transaction opens.
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteByPlaylist.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, playlistId);
        try {
          db.beginTransaction();
          try {
            // A playlist with no stored streams deletes zero rows and still commits.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          // Returned in the outer finally so a failing delete does not keep hold of the shared
          // statement.
          preparedStmtOfDeleteByPlaylist.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object countForPlaylist(final String playlistId,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM live_streams WHERE playlistId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, playlistId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) yields one row, 0 when the playlist has no streams; the else branch only
          // guards a cursor without rows.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object findById(final int streamId, final String playlistId,
      final Continuation<? super LiveStreamEntity> $completion) {
    // Matches the stream id within one playlist, so the same id in another playlist is not
    // returned; LIMIT 1 stops at the first hit.
    final String _sql = "SELECT * FROM live_streams WHERE streamId = ? AND playlistId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, streamId);
    _argIndex = 2;
    _statement.bindString(_argIndex, playlistId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<LiveStreamEntity>() {
      @Override
      @Nullable
      public LiveStreamEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "streamId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfStreamIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "streamIcon");
          final int _cursorIndexOfEpgChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "epgChannelId");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
          final int _cursorIndexOfSortIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "sortIndex");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistId");
          final LiveStreamEntity _result;
          if (_cursor.moveToFirst()) {
            _result = new LiveStreamEntity(_cursor.getInt(_cursorIndexOfStreamId),_cursor.getString(_cursorIndexOfName),_cursor.isNull(_cursorIndexOfStreamIcon) ? null : _cursor.getString(_cursorIndexOfStreamIcon),_cursor.isNull(_cursorIndexOfEpgChannelId) ? null : _cursor.getString(_cursorIndexOfEpgChannelId),_cursor.isNull(_cursorIndexOfCategoryId) ? null : _cursor.getString(_cursorIndexOfCategoryId),_cursor.getInt(_cursorIndexOfSortIndex),_cursor.getString(_cursorIndexOfPlaylistId));
          } else {
            // No match resumes the caller with null instead of throwing.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Columns map to int, String or null directly, so no converters are registered.
    return Collections.emptyList();
  }
}
