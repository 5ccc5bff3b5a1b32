/*
 * Implements the category DAO by running each call through CoroutinesRoom.execute on one shared
 * RoomDatabase. The read binds playlist and type into a pooled RoomSQLiteQuery, maps each cursor
 * row by position into a CategoryEntity and returns the query to the pool. The writes each open
 * their own transaction, so a batch either commits whole or rolls back. Insert adapters and delete
 * statements are built once in the constructor and reused by every later call. The category and
 * live_categories tables are handled separately, and no method touches both.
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

/**
 * Room DAO for the `category` and `live_categories` tables, in the shape of Room's Java code generation.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CategoryDao_Impl implements CategoryDao {
  // Every read and write below goes through this handle, and the writes open their transactions on
  // it.
  private final RoomDatabase db;

  // Each insert call binds every row of the list into one INSERT OR REPLACE statement and executes
  // it once per row.
  private final EntityInsertionAdapter<CategoryEntity> insertionAdapterOfCategoryEntity;
  private final EntityInsertionAdapter<LiveCategoryEntity> insertionAdapterOfLiveCategoryEntity;
  // These delete statements are shared across calls, so each use must acquire, bind, execute and
  // then release, as the delete methods do.
  private final SharedSQLiteStatement preparedStmtOfDeleteByPlaylist;
  private final SharedSQLiteStatement preparedStmtOfDeleteLiveByPlaylist;

  public CategoryDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfCategoryEntity = new EntityInsertionAdapter<CategoryEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE removes an existing row with the same (id, type, playlistId) key before
        // inserting, so importing a category again updates its name and sortIndex instead of
        // failing.
        return "INSERT OR REPLACE INTO `category` (`id`,`name`,`type`,`playlistId`,`sortIndex`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CategoryEntity entity) {
        // Positions 1 to 5 must follow the column list in createQuery, or values may land in the
        // wrong columns without any error.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getName());
        statement.bindString(3, entity.getType());
        statement.bindString(4, entity.getPlaylistId());
        statement.bindLong(5, entity.getSortIndex());
      }
    };
    this.insertionAdapterOfLiveCategoryEntity = new EntityInsertionAdapter<LiveCategoryEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `live_categories` (`categoryId`,`playlistId`,`name`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LiveCategoryEntity entity) {
        statement.bindString(1, entity.getCategoryId());
        statement.bindString(2, entity.getPlaylistId());
        statement.bindString(3, entity.getName());
      }
    };
    this.preparedStmtOfDeleteByPlaylist = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM category WHERE playlistId = ?";
        return _query;
      }
    };
    this.preparedStmtOfDeleteLiveByPlaylist = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM live_categories WHERE playlistId = ?";
        return _query;
      }
    };
  }

  @Override
  public Object getByType(final String playlistId, final String type,
      final Continuation<? super List<CategoryEntity>> $completion) {
    final String _sql = "SELECT * FROM category WHERE playlistId = ? AND type = ? ORDER BY sortIndex";
    // This is a pooled query with two argument slots, and it is released in the finally below once
    // the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, playlistId);
    _argIndex = 2;
    _statement.bindString(_argIndex, type);
    // Cancelling the calling coroutine cancels the running SQLite query through this signal.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Passing false runs the read without a transaction, and execute suspends the caller until the
    // callable's list is ready.
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<CategoryEntity>>() {
      @Override
      @NonNull
      public List<CategoryEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Indices are looked up by name, so the column order of SELECT * does not matter, and a
          // missing column throws instead of filling the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistId");
          final int _cursorIndexOfSortIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "sortIndex");
          // The list is sized from the row count, and an empty match yields an empty list, never
          // null.
          final List<CategoryEntity> _result = new ArrayList<CategoryEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CategoryEntity _item;
            // Arguments follow CategoryEntity's constructor order: id, name, type, playlistId,
            // sortIndex.
            _item = new CategoryEntity(_cursor.getString(_cursorIndexOfId),_cursor.getString(_cursorIndexOfName),_cursor.getString(_cursorIndexOfType),_cursor.getString(_cursorIndexOfPlaylistId),_cursor.getInt(_cursorIndexOfSortIndex));
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed before the query goes back to the pool, on both success and
          // failure.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object upsertAll(final List<CategoryEntity> rows, final Continuation<? super Unit> $completion) {
    // Passing true sends the work to Room's transaction executor, and the callable still opens its
    // own transaction.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // If any row fails, setTransactionSuccessful is skipped and endTransaction rolls back the
        // whole batch; for example, a 50-row list failing at row 30 leaves the table unchanged.
        db.beginTransaction();
        try {
          insertionAdapterOfCategoryEntity.insert(rows);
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
        // The statement is acquired before the transaction and released in the outer finally, so
        // it returns to the pool even if the delete throws.
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteByPlaylist.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, playlistId);
        try {
          db.beginTransaction();
          try {
            // This removes the playlist's category rows of every type, and zero matching rows is
            // not an error.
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
  public Object upsertLive(final List<LiveCategoryEntity> rows, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // This is the same all-or-nothing batch as upsertAll, applied to live_categories.
          insertionAdapterOfLiveCategoryEntity.insert(rows);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteLiveByPlaylist(final String playlistId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteLiveByPlaylist.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, playlistId);
        try {
          db.beginTransaction();
          try {
            // Only live_categories is cleared, and the playlist's rows in category stay in place.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          preparedStmtOfDeleteLiveByPlaylist.release(_stmt);
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No TypeConverter is needed because every field is bound as a plain string or integer.
    return Collections.emptyList();
  }
}
