/*
 * Maps Playlist objects to and from rows of the playlists table through one RoomDatabase. Writes
 * go through insertionAdapterOfPlaylist, updateAdapterOfPlaylist or the shared delete statement,
 * each in its own transaction run by CoroutinesRoom.execute. Reads acquire a pooled
 * RoomSQLiteQuery and turn the cursor into Playlist objects with __readPlaylists. Insert and
 * update share bindPlaylist, so the eight columns keep the same parameter positions in both
 * statements. kind is converted by the two private switch helpers, so no Room type converter is
 * registered.
 */
package com.cyvilix.v3.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.cyvilix.v3.model.Playlist;
import com.cyvilix.v3.model.PlaylistKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Room DAO for the `playlists` table, written in the shape of Room's Java code generation.
 * kind is stored as the enum constant's name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PlaylistDao_Impl implements PlaylistDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<Playlist> insertionAdapterOfPlaylist;

  private final EntityDeletionOrUpdateAdapter<Playlist> updateAdapterOfPlaylist;

  // Reused across deleteById calls through acquire and release instead of being compiled on each
  // call.
  private final SharedSQLiteStatement preparedStmtOfDeleteById;

  public PlaylistDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfPlaylist = new EntityInsertionAdapter<Playlist>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a row that breaks a table constraint fail the statement with an
        // exception; nothing existing is replaced, and the open transaction rolls back.
        return "INSERT OR ABORT INTO `playlists` (`id`,`name`,`kind`,`serverUrl`,`username`,`password`,`m3uEpgUrl`,`filterAdultContent`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Playlist entity) {
        bindPlaylist(statement, entity);
      }
    };
    this.updateAdapterOfPlaylist = new EntityDeletionOrUpdateAdapter<Playlist>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Positions 1 to 8 take the new values and position 9 takes the WHERE id, so the row's own
        // id is both written and matched; an id with no row updates nothing and raises no error.
        return "UPDATE OR ABORT `playlists` SET `id` = ?,`name` = ?,`kind` = ?,`serverUrl` = ?,`username` = ?,`password` = ?,`m3uEpgUrl` = ?,`filterAdultContent` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Playlist entity) {
        bindPlaylist(statement, entity);
        // Bound after bindPlaylist because the WHERE placeholder comes ninth, after the eight SET
        // placeholders.
        statement.bindString(9, entity.getId());
      }
    };
    this.preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM playlists WHERE id = ?";
        return _query;
      }
    };
  }

  // Shared by insert and update, so positions 1 to 8 must match both statements' column order; a
  // column added to one query needs the same change here.
  private void bindPlaylist(@NonNull final SupportSQLiteStatement statement,
      @NonNull final Playlist entity) {
    statement.bindString(1, entity.getId());
    statement.bindString(2, entity.getName());
    // Written as text, e.g. PlaylistKind.M3U becomes "M3U"; a constant with no case throws before
    // the statement runs.
    statement.bindString(3, __PlaylistKind_enumToString(entity.getKind()));
    statement.bindString(4, entity.getServerUrl());
    statement.bindString(5, entity.getUsername());
    statement.bindString(6, entity.getPassword());
    // m3uEpgUrl is the only column here that can hold NULL; every other value is bound with
    // bindString or bindLong.
    if (entity.getM3uEpgUrl() == null) {
      statement.bindNull(7);
    } else {
      statement.bindString(7, entity.getM3uEpgUrl());
    }
    // SQLite has no boolean type, so true is stored as 1 and false as 0; __readPlaylists reads any
    // non-zero value back as true.
    final int _tmp = entity.getFilterAdultContent() ? 1 : 0;
    statement.bindLong(8, _tmp);
  }

  @Override
  public Object insert(final Playlist playlist, final Continuation<? super Unit> $completion) {
    // Suspends the caller while the callable runs on a Room executor; the true flag marks the work
    // as transactional.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // If the insert throws, setTransactionSuccessful is skipped and endTransaction in finally
        // rolls the insert back.
        db.beginTransaction();
        try {
          insertionAdapterOfPlaylist.insert(playlist);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object update(final Playlist playlist, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // handle binds the entity and runs the UPDATE. The affected-row count it returns is
          // dropped, so the caller cannot tell whether any row matched.
          updateAdapterOfPlaylist.handle(playlist);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteById(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired and its id bound before the transaction opens. The outer
        // finally releases it even if the delete or the transaction fails, so a later call can
        // reuse it.
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, id);
        try {
          db.beginTransaction();
          try {
            // An id with no row removes zero rows and raises no error.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          preparedStmtOfDeleteById.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<Playlist>> observeAll() {
    final String _sql = "SELECT * FROM playlists ORDER BY name ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false keeps the query outside a transaction. The flow runs call again and emits a fresh list
    // whenever the playlists table is written.
    return CoroutinesRoom.createFlow(db, false, new String[] {"playlists"}, new Callable<List<Playlist>>() {
      @Override
      @NonNull
      public List<Playlist> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          return __readPlaylists(_cursor);
        } finally {
          _cursor.close();
        }
      }

      // The same bound _statement serves every re-query for the life of the flow, so it returns to
      // the pool only when the callable is garbage collected, not after each call.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getAllOnce(final Continuation<? super List<Playlist>> $completion) {
    final String _sql = "SELECT * FROM playlists ORDER BY name ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Cancelling the calling coroutine uses this signal to cancel the running SQLite query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<Playlist>>() {
      @Override
      @NonNull
      public List<Playlist> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          return __readPlaylists(_cursor);
        } finally {
          _cursor.close();
          // Released right after its one run, unlike in observeAll, because this query executes
          // only once.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object findById(final String id, final Continuation<? super Playlist> $completion) {
    final String _sql = "SELECT * FROM playlists WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Playlist>() {
      @Override
      @Nullable
      public Playlist call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final List<Playlist> _rows = __readPlaylists(_cursor);
          // LIMIT 1 caps the list at one row. An empty list means no playlist has this id, so null
          // is returned.
          return _rows.isEmpty() ? null : _rows.get(0);
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Shared by observeAll, getAllOnce and findById because all three select every column of
  // playlists. It reads from the cursor's current position to the end and leaves closing the
  // cursor to the caller.
  private List<Playlist> __readPlaylists(@NonNull final Cursor _cursor) {
    // Indexes are looked up by column name once, before the loop, so the column order of SELECT *
    // does not matter; a missing column throws.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
    final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
    final int _cursorIndexOfServerUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "serverUrl");
    final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
    final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
    final int _cursorIndexOfM3uEpgUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "m3uEpgUrl");
    final int _cursorIndexOfFilterAdultContent = CursorUtil.getColumnIndexOrThrow(_cursor, "filterAdultContent");
    final List<Playlist> _result = new ArrayList<Playlist>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      final Playlist _item;
      // Arguments follow Playlist's constructor order. m3uEpgUrl stays null for a NULL cell, and
      // filterAdultContent is true for any non-zero value, e.g. 1.
      _item = new Playlist(_cursor.getString(_cursorIndexOfId),_cursor.getString(_cursorIndexOfName),__PlaylistKind_stringToEnum(_cursor.getString(_cursorIndexOfKind)),_cursor.getString(_cursorIndexOfServerUrl),_cursor.getString(_cursorIndexOfUsername),_cursor.getString(_cursorIndexOfPassword),_cursor.isNull(_cursorIndexOfM3uEpgUrl) ? null : _cursor.getString(_cursorIndexOfM3uEpgUrl),_cursor.getInt(_cursorIndexOfFilterAdultContent) != 0);
      _result.add(_item);
    }
    return _result;
  }

  // Returns an empty list because kind is converted by the private helpers below rather than by a
  // registered converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Each PlaylistKind constant needs its own case. A constant added to the enum without a case
  // reaches default and makes insert or update throw.
  private String __PlaylistKind_enumToString(@NonNull final PlaylistKind _value) {
    switch (_value) {
      case XTREAM: return "XTREAM";
      case M3U: return "M3U";
      default: throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
    }
  }

  // Reverse of __PlaylistKind_enumToString, with an exact text match. A stored "m3u" or any other
  // spelling throws and fails the whole read, not just that row.
  private PlaylistKind __PlaylistKind_stringToEnum(@NonNull final String _value) {
    switch (_value) {
      case "XTREAM": return PlaylistKind.XTREAM;
      case "M3U": return PlaylistKind.M3U;
      default: throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
    }
  }
}
