/*
 * Implements the episode DAO over one shared RoomDatabase, mapping episodes rows to EpisodeEntity
 * and back. A single insertion adapter built in the constructor writes batches inside a
 * transaction. The two single-row lookups each run one pooled query through CoroutinesRoom.execute
 * and return null when no row matches. observeBySeason instead gives Room a query that it re-runs
 * whenever the episodes table changes, emitting a fresh list each time. Eight columns are nullable
 * and go through bindNull on write and isNull on read, while id and seasonId are always bound and
 * read as plain strings.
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
 * Room DAO for the `episodes` table, in the shape of Room's Java code generation.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class EpisodeDao_Impl implements EpisodeDao {
  // Every query, flow and transaction in this class runs on this handle.
  private final RoomDatabase db;

  // upsertAll reuses this adapter, which binds each row into one INSERT OR REPLACE statement and
  // executes it once per row.
  private final EntityInsertionAdapter<EpisodeEntity> insertionAdapterOfEpisodeEntity;

  public EpisodeDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfEpisodeEntity = new EntityInsertionAdapter<EpisodeEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE deletes any row that conflicts on a key or unique column before inserting.
        // Saving an episode again therefore overwrites all ten columns, and a field that is null
        // in the new entity becomes NULL in the table.
        return "INSERT OR REPLACE INTO `episodes` (`id`,`episodeId`,`episodeNum`,`title`,`containerExtension`,`info`,`cover`,`duration`,`rating`,`seasonId`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final EpisodeEntity entity) {
        // id and seasonId are bound without a null check, and positions 1 to 10 must match the
        // column list above.
        statement.bindString(1, entity.getId());
        // Nullable fields bind SQL NULL rather than skipping the slot, because SQLite keeps a
        // binding after reset and a skipped slot would carry over the previous row's value.
        if (entity.getEpisodeId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getEpisodeId());
        }
        if (entity.getEpisodeNum() == null) {
          statement.bindNull(3);
        } else {
          // The Int episode number is widened to long for binding and read back with getInt.
          statement.bindLong(3, entity.getEpisodeNum());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getTitle());
        }
        if (entity.getContainerExtension() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getContainerExtension());
        }
        if (entity.getInfo() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getInfo());
        }
        if (entity.getCover() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getCover());
        }
        if (entity.getDuration() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getDuration());
        }
        if (entity.getRating() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getRating());
        }
        statement.bindString(10, entity.getSeasonId());
      }
    };
  }

  @Override
  public Flow<List<EpisodeEntity>> observeBySeason(final String seasonId) {
    final String _sql = "SELECT * FROM episodes WHERE seasonId = ? ORDER BY episodeNum";
    // This pooled query is not released after each run, because the flow re-runs it on every table
    // change; it goes back to the pool only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, seasonId);
    // Only the episodes table is watched, so any insert, replace or delete there re-runs the query
    // and emits a new list, even when the changed rows belong to another season.
    return CoroutinesRoom.createFlow(db, false, new String[] {"episodes"}, new Callable<List<EpisodeEntity>>() {
      @Override
      @NonNull
      public List<EpisodeEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Indices are resolved by name, so the column order of SELECT * does not matter, and a
          // missing column throws.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEpisodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeId");
          final int _cursorIndexOfEpisodeNum = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeNum");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfContainerExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "containerExtension");
          final int _cursorIndexOfInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "info");
          final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfSeasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "seasonId");
          // An unknown season gives an empty list, not null.
          final List<EpisodeEntity> _result = new ArrayList<EpisodeEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EpisodeEntity _item;
            // Each nullable column is checked with isNull first, so a NULL cell becomes null
            // instead of whatever getInt or getString returns for it. The arguments must follow
            // EpisodeEntity's constructor order, since swapping two String columns would go
            // unnoticed.
            _item = new EpisodeEntity(_cursor.getString(_cursorIndexOfId),_cursor.isNull(_cursorIndexOfEpisodeId) ? null : _cursor.getString(_cursorIndexOfEpisodeId),_cursor.isNull(_cursorIndexOfEpisodeNum) ? null : _cursor.getInt(_cursorIndexOfEpisodeNum),_cursor.isNull(_cursorIndexOfTitle) ? null : _cursor.getString(_cursorIndexOfTitle),_cursor.isNull(_cursorIndexOfContainerExtension) ? null : _cursor.getString(_cursorIndexOfContainerExtension),_cursor.isNull(_cursorIndexOfInfo) ? null : _cursor.getString(_cursorIndexOfInfo),_cursor.isNull(_cursorIndexOfCover) ? null : _cursor.getString(_cursorIndexOfCover),_cursor.isNull(_cursorIndexOfDuration) ? null : _cursor.getString(_cursorIndexOfDuration),_cursor.isNull(_cursorIndexOfRating) ? null : _cursor.getString(_cursorIndexOfRating),_cursor.getString(_cursorIndexOfSeasonId));
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor closes here, and the bound statement stays available for the next
          // emission.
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
  public Object firstInSeason(final String seasonId,
      final Continuation<? super EpisodeEntity> $completion) {
    // A season holding episodes numbered NULL, 1 and 2 returns the NULL one, because SQLite sorts
    // NULL before numbers in ascending order.
    final String _sql = "SELECT * FROM episodes WHERE seasonId = ? ORDER BY episodeNum LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, seasonId);
    // Cancelling the calling coroutine cancels the query through this signal.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<EpisodeEntity>() {
      @Override
      @Nullable
      public EpisodeEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEpisodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeId");
          final int _cursorIndexOfEpisodeNum = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeNum");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfContainerExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "containerExtension");
          final int _cursorIndexOfInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "info");
          final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfSeasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "seasonId");
          final EpisodeEntity _result;
          // When the season has no row, moveToFirst returns false and the result is null.
          if (_cursor.moveToFirst()) {
            _result = new EpisodeEntity(_cursor.getString(_cursorIndexOfId),_cursor.isNull(_cursorIndexOfEpisodeId) ? null : _cursor.getString(_cursorIndexOfEpisodeId),_cursor.isNull(_cursorIndexOfEpisodeNum) ? null : _cursor.getInt(_cursorIndexOfEpisodeNum),_cursor.isNull(_cursorIndexOfTitle) ? null : _cursor.getString(_cursorIndexOfTitle),_cursor.isNull(_cursorIndexOfContainerExtension) ? null : _cursor.getString(_cursorIndexOfContainerExtension),_cursor.isNull(_cursorIndexOfInfo) ? null : _cursor.getString(_cursorIndexOfInfo),_cursor.isNull(_cursorIndexOfCover) ? null : _cursor.getString(_cursorIndexOfCover),_cursor.isNull(_cursorIndexOfDuration) ? null : _cursor.getString(_cursorIndexOfDuration),_cursor.isNull(_cursorIndexOfRating) ? null : _cursor.getString(_cursorIndexOfRating),_cursor.getString(_cursorIndexOfSeasonId));
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Unlike the flow query, this statement returns to the pool after its single run.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object findById(final String id,
      final Continuation<? super EpisodeEntity> $completion) {
    // LIMIT 1 stops at the first row with this id, and with no match the method yields null.
    final String _sql = "SELECT * FROM episodes WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<EpisodeEntity>() {
      @Override
      @Nullable
      public EpisodeEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEpisodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeId");
          final int _cursorIndexOfEpisodeNum = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeNum");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfContainerExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "containerExtension");
          final int _cursorIndexOfInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "info");
          final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfSeasonId = CursorUtil.getColumnIndexOrThrow(_cursor, "seasonId");
          final EpisodeEntity _result;
          if (_cursor.moveToFirst()) {
            _result = new EpisodeEntity(_cursor.getString(_cursorIndexOfId),_cursor.isNull(_cursorIndexOfEpisodeId) ? null : _cursor.getString(_cursorIndexOfEpisodeId),_cursor.isNull(_cursorIndexOfEpisodeNum) ? null : _cursor.getInt(_cursorIndexOfEpisodeNum),_cursor.isNull(_cursorIndexOfTitle) ? null : _cursor.getString(_cursorIndexOfTitle),_cursor.isNull(_cursorIndexOfContainerExtension) ? null : _cursor.getString(_cursorIndexOfContainerExtension),_cursor.isNull(_cursorIndexOfInfo) ? null : _cursor.getString(_cursorIndexOfInfo),_cursor.isNull(_cursorIndexOfCover) ? null : _cursor.getString(_cursorIndexOfCover),_cursor.isNull(_cursorIndexOfDuration) ? null : _cursor.getString(_cursorIndexOfDuration),_cursor.isNull(_cursorIndexOfRating) ? null : _cursor.getString(_cursorIndexOfRating),_cursor.getString(_cursorIndexOfSeasonId));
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
  public Object upsertAll(final List<EpisodeEntity> rows, final Continuation<? super Unit> $completion) {
    // Passing true sends the work to Room's transaction executor, and the callable still opens its
    // own transaction.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // One transaction covers the batch, so a failing row skips setTransactionSuccessful and
        // endTransaction undoes every row written so far; an empty list commits with no change.
        db.beginTransaction();
        try {
          insertionAdapterOfEpisodeEntity.insert(rows);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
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
