/*
 * Implements FavoriteDao on one RoomDatabase. Each read acquires a RoomSQLiteQuery and binds
 * stream id, playlist id and type in placeholder order. It then maps the cursor inside a Callable,
 * which CoroutinesRoom runs either once or again each time the favorites table changes. Writes use
 * two objects built once in the constructor, an insertion adapter and a shared DELETE statement,
 * and each write runs in its own transaction. Flow statements outlive single queries and are
 * released on finalization, while one-shot statements are released as soon as the cursor closes.
 */
package com.cyvilix.v3.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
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

import kotlinx.coroutines.flow.Flow;

/**
 * Room DAO for the `favorites` table, in the shape of Room's Java code generation.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FavoriteDao_Impl implements FavoriteDao {
  // Every query, flow and transaction here runs on this database, and both write helpers are bound
  // to it.
  private final RoomDatabase db;

  // Reused for every insert: it compiles the text from createQuery once and fills it through bind
  // for each entity.
  private final EntityInsertionAdapter<FavoriteEntity> insertionAdapterOfFavoriteEntity;
  // One compiled DELETE shared by all delete calls; each call acquires it, binds all three
  // arguments and releases it in finally.
  private final SharedSQLiteStatement preparedStmtOfDelete;

  public FavoriteDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfFavoriteEntity = new EntityInsertionAdapter<FavoriteEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE makes a row that clashes on a key overwrite the stored one, so adding an
        // existing favorite again keeps one row carrying the new createdAt.
        return "INSERT OR REPLACE INTO `favorites` (`streamId`,`playlistId`,`type`,`createdAt`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FavoriteEntity entity) {
        // Indices 1 to 4 follow the column list in createQuery; reordering one side without the
        // other writes values into the wrong columns.
        statement.bindLong(1, entity.getStreamId());
        statement.bindString(2, entity.getPlaylistId());
        statement.bindString(3, entity.getType());
        statement.bindLong(4, entity.getCreatedAt());
      }
    };
    this.preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM favorites WHERE streamId = ? AND playlistId = ? AND type = ?";
        return _query;
      }
    };
  }

  @Override
  public Flow<Boolean> observeIsFavorite(final int streamId, final String playlistId, final String type) {
    final String _sql = "SELECT EXISTS(SELECT 1 FROM favorites WHERE streamId = ? AND playlistId = ? AND type = ?)";
    // The three placeholders take streamId, playlistId and type in that order; this statement
    // lives as long as the flow, not one query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, streamId);
    _argIndex = 2;
    _statement.bindString(_argIndex, playlistId);
    _argIndex = 3;
    _statement.bindString(_argIndex, type);
    // Registering the favorites table makes the flow run call again after each change to that
    // table, so toggling a favorite elsewhere pushes a fresh Boolean here.
    return CoroutinesRoom.createFlow(db, false, new String[] {"favorites"}, new Callable<Boolean>() {
      @Override
      @NonNull
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Boolean _result;
          // EXISTS yields one row holding 0 or 1; a matching favorite gives 1 and so true, and the
          // else branch covers a cursor with no row.
          if (_cursor.moveToFirst()) {
            final boolean _tmp;
            _tmp = _cursor.getInt(0) != 0;
            _result = _tmp;
          } else {
            _result = false;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Each rerun of call reuses the statement, so it is released only when this Callable is
      // garbage collected rather than after one query.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object isFavorite(final int streamId, final String playlistId, final String type,
      final Continuation<? super Boolean> $completion) {
    final String _sql = "SELECT EXISTS(SELECT 1 FROM favorites WHERE streamId = ? AND playlistId = ? AND type = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, streamId);
    _argIndex = 2;
    _statement.bindString(_argIndex, playlistId);
    _argIndex = 3;
    _statement.bindString(_argIndex, type);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // A single read resumed through the continuation; unlike the flow version it frees its
    // statement in finally.
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      @NonNull
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Boolean _result;
          if (_cursor.moveToFirst()) {
            final boolean _tmp;
            _tmp = _cursor.getInt(0) != 0;
            _result = _tmp;
          } else {
            _result = false;
          }
          return _result;
        } finally {
          _cursor.close();
          // Released here because this Callable runs only once.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<FavoriteEntity>> observeByType(final String playlistId, final String type) {
    final String _sql = "SELECT * FROM favorites WHERE playlistId = ? AND type = ? ORDER BY createdAt DESC";
    // Two placeholders, playlistId then type; createdAt DESC puts the most recent first, so
    // createdAt 200 is listed before 100.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, playlistId);
    _argIndex = 2;
    _statement.bindString(_argIndex, type);
    return CoroutinesRoom.createFlow(db, false, new String[] {"favorites"}, new Callable<List<FavoriteEntity>>() {
      @Override
      @NonNull
      public List<FavoriteEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Indices are looked up by name on each run, so the column order of SELECT * does not
          // matter, and a missing column throws rather than being misread.
          final int _cursorIndexOfStreamId = CursorUtil.getColumnIndexOrThrow(_cursor, "streamId");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistId");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          // Pre-sized to the row count; with no matching rows the flow emits an empty list, not
          // null.
          final List<FavoriteEntity> _result = new ArrayList<FavoriteEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FavoriteEntity _item;
            _item = new FavoriteEntity(_cursor.getInt(_cursorIndexOfStreamId),_cursor.getString(_cursorIndexOfPlaylistId),_cursor.getString(_cursorIndexOfType),_cursor.getLong(_cursorIndexOfCreatedAt));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object insert(final FavoriteEntity favorite, final Continuation<? super Unit> $completion) {
    // inTransaction true routes the call to Room's transaction dispatcher, and the body still
    // opens its own transaction around the insert.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // setTransactionSuccessful is reached only if insert returns, so an exception makes
        // endTransaction roll the insert back.
        db.beginTransaction();
        try {
          insertionAdapterOfFavoriteEntity.insert(favorite);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object delete(final int streamId, final String playlistId, final String type,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Bound before the transaction opens; the three values follow the placeholder order of the
        // DELETE text.
        final SupportSQLiteStatement _stmt = preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, streamId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, playlistId);
        _argIndex = 3;
        _stmt.bindString(_argIndex, type);
        // The outer finally returns the statement even if the delete or commit throws; the inner
        // one ends the transaction, rolling back unless success was marked.
        try {
          db.beginTransaction();
          try {
            // Deleting a favorite that is not stored changes zero rows and still commits.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Every column maps to an int, long or String directly, so no type converters are needed.
    return Collections.emptyList();
  }
}
