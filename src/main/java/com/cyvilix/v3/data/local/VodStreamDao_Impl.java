/*
 * Runs the VodStreamDao queries for the vod_streams table against one RoomDatabase. Writes either
 * insert a list of VodStreamEntity rows in one transaction through a reusable insert adapter, or
 * delete a playlist's rows with a shared prepared statement. Reads acquire a pooled
 * RoomSQLiteQuery, bind arguments in placeholder order, run it with a cancellation signal and
 * build VodStreamEntity objects. The two joined queries wrap each entity with its category name.
 * Each read closes its cursor and returns its query to the pool in finally, so the statement is
 * released even when reading throws.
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
 * Room DAO for the `vod_streams` table, in the shape of Room's Java code generation.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class VodStreamDao_Impl implements VodStreamDao {
  private final RoomDatabase db;

  // Binds the eleven columns in the order of the INSERT list, and its compiled statement is reused
  // across upsertAll calls.
  private final EntityInsertionAdapter<VodStreamEntity> insertionAdapterOfVodStreamEntity;
  // Cached delete statement shared across deleteByPlaylist calls through acquire and release.
  private final SharedSQLiteStatement preparedStmtOfDeleteByPlaylist;

  public VodStreamDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfVodStreamEntity = new EntityInsertionAdapter<VodStreamEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means a row that collides with an existing key deletes the stored row and
        // inserts this one, so importing the same streams again overwrites them instead of
        // failing.
        return "INSERT OR REPLACE INTO `vod_streams` (`streamId`,`name`,`streamIcon`,`categoryId`,`containerExtension`,`rating`,`added`,`plot`,`backdropPath`,`sortIndex`,`playlistId`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final VodStreamEntity entity) {
        // Positions 1 to 11 must match the column list above. streamId, added and sortIndex bind
        // as integers; name and playlistId bind as text.
        statement.bindLong(1, entity.getStreamId());
        statement.bindString(2, entity.getName());
        // Each nullable text field gets bindNull when it is null, so the cell reads back as null.
        if (entity.getStreamIcon() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getStreamIcon());
        }
        if (entity.getCategoryId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getCategoryId());
        }
        if (entity.getContainerExtension() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getContainerExtension());
        }
        if (entity.getRating() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getRating());
        }
        // added is a long, so bindLong stores it whole; recentlyAdded sorts on this column.
        statement.bindLong(7, entity.getAdded());
        if (entity.getPlot() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getPlot());
        }
        if (entity.getBackdropPath() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getBackdropPath());
        }
        statement.bindLong(10, entity.getSortIndex());
        statement.bindString(11, entity.getPlaylistId());
      }
    };
    this.preparedStmtOfDeleteByPlaylist = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM vod_streams WHERE playlistId = ?";
        return _query;
      }
    };
  }

  // Lists a playlist's streams in sortIndex order, each paired with its category name.
  @Override
  public Object getWithCategory(final String playlistId,
      final Continuation<? super List<VodStreamWithCategory>> $completion) {
    final String _sql = "\n"
            + "        SELECT vod_streams.*, category.name AS categoryName\n"
            + "        FROM vod_streams\n"
            + "        JOIN category ON vod_streams.categoryId = category.id\n"
            + "                     AND vod_streams.playlistId = category.playlistId\n"
            + "                     AND category.type = 'vod'\n"
            + "        WHERE vod_streams.playlistId = ?\n"
            + "        ORDER BY vod_streams.sortIndex\n"
            + "        ";
    // The SQL has one placeholder, so the pooled query is acquired with an argument count of 1 and
    // playlistId is bound at position 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, playlistId);
    // Cancelling the calling coroutine uses this signal to cancel the SQLite query while it runs.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false makes this a plain read outside a transaction; the coroutine suspends until call
    // returns the list.
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<VodStreamWithCategory>>() {
      @Override
      @NonNull
      public List<VodStreamWithCategory> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Indexes are found by name, so the column order of vod_streams.* does not matter.
          // Because category contributes only its aliased name, "name" resolves to the stream's
          // own column.
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "streamId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfStreamIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "streamIcon");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
          final int _cursorIndexOfContainerExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "containerExtension");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
          final int _cursorIndexOfPlot = CursorUtil.getColumnIndexOrThrow(_cursor, "plot");
          final int _cursorIndexOfBackdropPath = CursorUtil.getColumnIndexOrThrow(_cursor, "backdropPath");
          final int _cursorIndexOfSortIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "sortIndex");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistId");
          // This reads the alias from the SELECT; a query without that alias would make this
          // lookup throw.
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
          final List<VodStreamWithCategory> _result = new ArrayList<VodStreamWithCategory>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VodStreamWithCategory _item;
            final VodStreamEntity _tmpStream;
            // Arguments follow VodStreamEntity's constructor order. NULL cells in nullable columns
            // become null, and added is read as a long.
            _tmpStream = new VodStreamEntity(_cursor.getInt(_cursorIndexOfStreamId),_cursor.getString(_cursorIndexOfName),_cursor.isNull(_cursorIndexOfStreamIcon) ? null : _cursor.getString(_cursorIndexOfStreamIcon),_cursor.isNull(_cursorIndexOfCategoryId) ? null : _cursor.getString(_cursorIndexOfCategoryId),_cursor.isNull(_cursorIndexOfContainerExtension) ? null : _cursor.getString(_cursorIndexOfContainerExtension),_cursor.isNull(_cursorIndexOfRating) ? null : _cursor.getString(_cursorIndexOfRating),_cursor.getLong(_cursorIndexOfAdded),_cursor.isNull(_cursorIndexOfPlot) ? null : _cursor.getString(_cursorIndexOfPlot),_cursor.isNull(_cursorIndexOfBackdropPath) ? null : _cursor.getString(_cursorIndexOfBackdropPath),_cursor.getInt(_cursorIndexOfSortIndex),_cursor.getString(_cursorIndexOfPlaylistId));
            final String _tmpCategoryName;
            // The inner join guarantees a matching category row, and this value is that row's
            // name.
            _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            _item = new VodStreamWithCategory(_tmpStream,_tmpCategoryName);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released right after its single read so the pooled query can be reused.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Same join as getWithCategory, ordered newest first by added and cut to limit rows.
  @Override
  public Object recentlyAdded(final String playlistId, final int limit,
      final Continuation<? super List<VodStreamWithCategory>> $completion) {
    final String _sql = "\n"
            + "        SELECT vod_streams.*, category.name AS categoryName\n"
            + "        FROM vod_streams\n"
            + "        JOIN category ON vod_streams.categoryId = category.id\n"
            + "                     AND vod_streams.playlistId = category.playlistId\n"
            + "                     AND category.type = 'vod'\n"
            + "        WHERE vod_streams.playlistId = ?\n"
            + "        ORDER BY vod_streams.added DESC\n"
            + "        LIMIT ?\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, playlistId);
    _argIndex = 2;
    // limit is bound as an integer; e.g. 10 returns at most the ten rows with the largest added.
    // SQLite treats a negative limit as no limit.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<VodStreamWithCategory>>() {
      @Override
      @NonNull
      public List<VodStreamWithCategory> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "streamId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfStreamIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "streamIcon");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
          final int _cursorIndexOfContainerExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "containerExtension");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
          final int _cursorIndexOfPlot = CursorUtil.getColumnIndexOrThrow(_cursor, "plot");
          final int _cursorIndexOfBackdropPath = CursorUtil.getColumnIndexOrThrow(_cursor, "backdropPath");
          final int _cursorIndexOfSortIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "sortIndex");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistId");
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
          final List<VodStreamWithCategory> _result = new ArrayList<VodStreamWithCategory>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VodStreamWithCategory _item;
            final VodStreamEntity _tmpStream;
            // Rows are mapped exactly as in getWithCategory; only the order and the row count
            // differ.
            _tmpStream = new VodStreamEntity(_cursor.getInt(_cursorIndexOfStreamId),_cursor.getString(_cursorIndexOfName),_cursor.isNull(_cursorIndexOfStreamIcon) ? null : _cursor.getString(_cursorIndexOfStreamIcon),_cursor.isNull(_cursorIndexOfCategoryId) ? null : _cursor.getString(_cursorIndexOfCategoryId),_cursor.isNull(_cursorIndexOfContainerExtension) ? null : _cursor.getString(_cursorIndexOfContainerExtension),_cursor.isNull(_cursorIndexOfRating) ? null : _cursor.getString(_cursorIndexOfRating),_cursor.getLong(_cursorIndexOfAdded),_cursor.isNull(_cursorIndexOfPlot) ? null : _cursor.getString(_cursorIndexOfPlot),_cursor.isNull(_cursorIndexOfBackdropPath) ? null : _cursor.getString(_cursorIndexOfBackdropPath),_cursor.getInt(_cursorIndexOfSortIndex),_cursor.getString(_cursorIndexOfPlaylistId));
            final String _tmpCategoryName;
            _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            _item = new VodStreamWithCategory(_tmpStream,_tmpCategoryName);
            _result.add(_item);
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
  public Object upsertAll(final List<VodStreamEntity> rows, final Continuation<? super Unit> $completion) {
    // true runs the work as a transaction, so either every row of the list is kept or none is.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // Inserts each entity in list order on the same compiled statement. Within one list, a
          // later row with the same key replaces an earlier one, and an empty list changes
          // nothing.
          insertionAdapterOfVodStreamEntity.insert(rows);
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
        // Acquired and bound before the transaction opens; the outer finally returns it for reuse
        // even if the delete throws.
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteByPlaylist.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, playlistId);
        try {
          db.beginTransaction();
          try {
            // Removes every row of the playlist; a playlist with no rows deletes zero rows without
            // error.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          preparedStmtOfDeleteByPlaylist.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object findById(final int streamId, final String playlistId,
      final Continuation<? super VodStreamEntity> $completion) {
    final String _sql = "SELECT * FROM vod_streams WHERE streamId = ? AND playlistId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // streamId binds as an integer to the first placeholder and playlistId as text to the second,
    // matching the WHERE order.
    _statement.bindLong(_argIndex, streamId);
    _argIndex = 2;
    _statement.bindString(_argIndex, playlistId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<VodStreamEntity>() {
      @Override
      @Nullable
      public VodStreamEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // No categoryName index is read here, because this query selects only vod_streams
          // columns.
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "streamId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfStreamIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "streamIcon");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
          final int _cursorIndexOfContainerExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "containerExtension");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "added");
          final int _cursorIndexOfPlot = CursorUtil.getColumnIndexOrThrow(_cursor, "plot");
          final int _cursorIndexOfBackdropPath = CursorUtil.getColumnIndexOrThrow(_cursor, "backdropPath");
          final int _cursorIndexOfSortIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "sortIndex");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistId");
          final VodStreamEntity _result;
          // LIMIT 1 allows at most one row. moveToFirst is false when nothing matches, which
          // leaves the result null.
          if (_cursor.moveToFirst()) {
            _result = new VodStreamEntity(_cursor.getInt(_cursorIndexOfStreamId),_cursor.getString(_cursorIndexOfName),_cursor.isNull(_cursorIndexOfStreamIcon) ? null : _cursor.getString(_cursorIndexOfStreamIcon),_cursor.isNull(_cursorIndexOfCategoryId) ? null : _cursor.getString(_cursorIndexOfCategoryId),_cursor.isNull(_cursorIndexOfContainerExtension) ? null : _cursor.getString(_cursorIndexOfContainerExtension),_cursor.isNull(_cursorIndexOfRating) ? null : _cursor.getString(_cursorIndexOfRating),_cursor.getLong(_cursorIndexOfAdded),_cursor.isNull(_cursorIndexOfPlot) ? null : _cursor.getString(_cursorIndexOfPlot),_cursor.isNull(_cursorIndexOfBackdropPath) ? null : _cursor.getString(_cursorIndexOfBackdropPath),_cursor.getInt(_cursorIndexOfSortIndex),_cursor.getString(_cursorIndexOfPlaylistId));
          } else {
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

  @Override
  public Object countForPlaylist(final String playlistId,
      final Continuation<? super Integer> $completion) {
    // Counts the playlist's rows without loading them.
    final String _sql = "SELECT COUNT(*) FROM vod_streams WHERE playlistId = ?";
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
          // COUNT(*) without GROUP BY yields one row, so getInt(0) reads the count, e.g. 0 for a
          // playlist with no streams. The else branch returns 0 if the cursor is empty.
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

  // Empty because every field binds as a plain String, Int or Long without a type converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
