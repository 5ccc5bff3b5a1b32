/*
 * Stores playlist channels in m3u_channels, implementing M3uChannelDao on a RoomDatabase. Each
 * channel has a name and url, optional tvg, group and user-agent fields, and a position. Every row
 * carries its own string id: findById looks a channel up by that id alone, while the list, count
 * and delete methods are scoped by playlist id. Writes share a replacing insertion adapter and a
 * compiled DELETE made once in the constructor, and each write runs in its own transaction. Reads
 * acquire a RoomSQLiteQuery per call, map the cursor by column name into M3uChannelEntity and
 * release the statement once the cursor is closed.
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
 * Room DAO for the `m3u_channels` table, in the shape of Room's Java code generation.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class M3uChannelDao_Impl implements M3uChannelDao {
  // The database all queries and transactions run on; both write helpers are bound to it.
  private final RoomDatabase db;

  // Reused for every upsertAll call; it compiles the INSERT OR REPLACE text once and binds one
  // entity per execution.
  private final EntityInsertionAdapter<M3uChannelEntity> insertionAdapterOfM3uChannelEntity;
  // A shared compiled DELETE for one playlist; each caller acquires, binds and releases it around
  // one use.
  private final SharedSQLiteStatement preparedStmtOfDeleteByPlaylist;

  public M3uChannelDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfM3uChannelEntity = new EntityInsertionAdapter<M3uChannelEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Eleven columns, id first and position last; OR REPLACE overwrites a stored row that
        // conflicts on a key, so importing the same channel ids again updates them instead of
        // failing.
        return "INSERT OR REPLACE INTO `m3u_channels` (`id`,`playlistId`,`name`,`url`,`tvgId`,`tvgName`,`tvgLogo`,`tvgCountry`,`groupTitle`,`userAgent`,`position`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final M3uChannelEntity entity) {
        // id, playlistId, name and url are bound as strings directly; the six tvg, group and
        // user-agent fields below may be null and go in as SQL NULL.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getPlaylistId());
        statement.bindString(3, entity.getName());
        statement.bindString(4, entity.getUrl());
        if (entity.getTvgId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getTvgId());
        }
        if (entity.getTvgName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getTvgName());
        }
        if (entity.getTvgLogo() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getTvgLogo());
        }
        if (entity.getTvgCountry() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getTvgCountry());
        }
        if (entity.getGroupTitle() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getGroupTitle());
        }
        if (entity.getUserAgent() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getUserAgent());
        }
        // position is bound as a long at index 11, matching the last column in createQuery.
        statement.bindLong(11, entity.getPosition());
      }
    };
    this.preparedStmtOfDeleteByPlaylist = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Clears every channel of one playlist and leaves other playlists untouched.
        final String _query = "DELETE FROM m3u_channels WHERE playlistId = ?";
        return _query;
      }
    };
  }

  @Override
  public Object getByPlaylist(final String playlistId,
      final Continuation<? super List<M3uChannelEntity>> $completion) {
    // Sorted by group title, then name. SQLite orders NULL before any text when ascending, so a
    // channel with a null groupTitle comes before one in group 'News'.
    final String _sql = "SELECT * FROM m3u_channels WHERE playlistId = ? ORDER BY groupTitle ASC, name ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, playlistId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // A one-shot read with no transaction; the statement is freed in finally after the cursor
    // closes.
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<M3uChannelEntity>>() {
      @Override
      @NonNull
      public List<M3uChannelEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Looking up the eleven indices by name on each call keeps the mapping independent of
          // the SELECT * column order; a missing column throws.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfTvgId = CursorUtil.getColumnIndexOrThrow(_cursor, "tvgId");
          final int _cursorIndexOfTvgName = CursorUtil.getColumnIndexOrThrow(_cursor, "tvgName");
          final int _cursorIndexOfTvgLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "tvgLogo");
          final int _cursorIndexOfTvgCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "tvgCountry");
          final int _cursorIndexOfGroupTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "groupTitle");
          final int _cursorIndexOfUserAgent = CursorUtil.getColumnIndexOrThrow(_cursor, "userAgent");
          final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
          // Pre-sized to the row count; a playlist with no channels yields an empty list.
          final List<M3uChannelEntity> _result = new ArrayList<M3uChannelEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final M3uChannelEntity _item;
            // Arguments follow the constructor order: four required strings, then six nullable
            // strings read through isNull so SQL NULL stays null, then position as int.
            _item = new M3uChannelEntity(_cursor.getString(_cursorIndexOfId),_cursor.getString(_cursorIndexOfPlaylistId),_cursor.getString(_cursorIndexOfName),_cursor.getString(_cursorIndexOfUrl),_cursor.isNull(_cursorIndexOfTvgId) ? null : _cursor.getString(_cursorIndexOfTvgId),_cursor.isNull(_cursorIndexOfTvgName) ? null : _cursor.getString(_cursorIndexOfTvgName),_cursor.isNull(_cursorIndexOfTvgLogo) ? null : _cursor.getString(_cursorIndexOfTvgLogo),_cursor.isNull(_cursorIndexOfTvgCountry) ? null : _cursor.getString(_cursorIndexOfTvgCountry),_cursor.isNull(_cursorIndexOfGroupTitle) ? null : _cursor.getString(_cursorIndexOfGroupTitle),_cursor.isNull(_cursorIndexOfUserAgent) ? null : _cursor.getString(_cursorIndexOfUserAgent),_cursor.getInt(_cursorIndexOfPosition));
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
  public Object upsertAll(final List<M3uChannelEntity> rows, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // All rows go in within one transaction, so on an exception none of this list is kept.
          insertionAdapterOfM3uChannelEntity.insert(rows);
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
        // Bound before the transaction opens; the release in the outer finally returns the
        // statement even if the delete fails.
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteByPlaylist.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, playlistId);
        try {
          db.beginTransaction();
          try {
            // Deleting from a playlist with no channels affects zero rows and still commits.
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
  public Object countForPlaylist(final String playlistId,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM m3u_channels WHERE playlistId = ?";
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
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // COUNT(*) yields one row, so the count is read from column 0; a playlist without
            // channels gives 0.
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
  public Object findById(final String id,
      final Continuation<? super M3uChannelEntity> $completion) {
    // The playlist is not part of the filter: if two playlists store the same id, the first row
    // SQLite finds is returned.
    final String _sql = "SELECT * FROM m3u_channels WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<M3uChannelEntity>() {
      @Override
      @Nullable
      public M3uChannelEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfTvgId = CursorUtil.getColumnIndexOrThrow(_cursor, "tvgId");
          final int _cursorIndexOfTvgName = CursorUtil.getColumnIndexOrThrow(_cursor, "tvgName");
          final int _cursorIndexOfTvgLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "tvgLogo");
          final int _cursorIndexOfTvgCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "tvgCountry");
          final int _cursorIndexOfGroupTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "groupTitle");
          final int _cursorIndexOfUserAgent = CursorUtil.getColumnIndexOrThrow(_cursor, "userAgent");
          final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
          final M3uChannelEntity _result;
          // moveToFirst returns false on an empty cursor, which sends control to the else branch.
          if (_cursor.moveToFirst()) {
            _result = new M3uChannelEntity(_cursor.getString(_cursorIndexOfId),_cursor.getString(_cursorIndexOfPlaylistId),_cursor.getString(_cursorIndexOfName),_cursor.getString(_cursorIndexOfUrl),_cursor.isNull(_cursorIndexOfTvgId) ? null : _cursor.getString(_cursorIndexOfTvgId),_cursor.isNull(_cursorIndexOfTvgName) ? null : _cursor.getString(_cursorIndexOfTvgName),_cursor.isNull(_cursorIndexOfTvgLogo) ? null : _cursor.getString(_cursorIndexOfTvgLogo),_cursor.isNull(_cursorIndexOfTvgCountry) ? null : _cursor.getString(_cursorIndexOfTvgCountry),_cursor.isNull(_cursorIndexOfGroupTitle) ? null : _cursor.getString(_cursorIndexOfGroupTitle),_cursor.isNull(_cursorIndexOfUserAgent) ? null : _cursor.getString(_cursorIndexOfUserAgent),_cursor.getInt(_cursorIndexOfPosition));
          } else {
            // A missing id resumes the caller with null rather than throwing.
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
    // Every column is a String, a nullable String or an int, so no type converters are needed.
    return Collections.emptyList();
  }
}
