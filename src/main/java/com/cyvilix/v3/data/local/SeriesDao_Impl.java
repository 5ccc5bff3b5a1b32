/*
 * Maps rows of the series table to and from SeriesEntity objects for SeriesDao, running every
 * operation through Room's coroutine helpers against the single RoomDatabase given to the
 * constructor. Writes use three reusable statement holders built in the constructor: a bulk
 * insert-or-replace, a full-row update matched on seriesId and playlistId, and a delete of one
 * playlist's rows, each wrapped in a transaction. Reads bind their arguments into a pooled
 * RoomSQLiteQuery and map cursor columns by name into SeriesEntity. They return a list, a single
 * nullable row, a count, or a Flow that re-queries when the series table changes. Every read,
 * update and delete filters on playlistId.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SeriesDao_Impl implements SeriesDao {
  // Single database handle used for every transaction, query and Flow here; the adapters and
  // shared statement below are bound to this same instance.
  private final RoomDatabase db;

  // Built once and reused by upsertAll, which binds each entity of the list into its INSERT
  // statement in turn.
  private final EntityInsertionAdapter<SeriesEntity> insertionAdapterOfSeriesEntity;

  // Used only by update; it binds a whole entity and then binds both key columns a second time for
  // the WHERE clause.
  private final EntityDeletionOrUpdateAdapter<SeriesEntity> updateAdapterOfSeriesEntity;

  // Shared compiled DELETE for deleteByPlaylist; it must be acquired and released around each use
  // so later calls can reuse it.
  private final SharedSQLiteStatement preparedStmtOfDeleteByPlaylist;

  // All three statement holders are created here, before any DAO method can run, and capture __db
  // so writes go to the same database the queries read.
  public SeriesDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfSeriesEntity = new EntityInsertionAdapter<SeriesEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // When a new row collides with an existing one on a uniqueness constraint, SQLite deletes
        // the old row and inserts the new one, so upserting the same entity twice leaves one row
        // holding the later values. The 18 placeholders follow the column list order, which bind
        // must match position for position.
        return "INSERT OR REPLACE INTO `series` (`seriesId`,`name`,`cover`,`plot`,`genre`,`rating`,`categoryId`,`sortIndex`,`seasonsLoaded`,`playlistId`,`cast`,`director`,`releaseDate`,`lastModified`,`rating5Based`,`backdropPath`,`youtubeTrailer`,`episodeRunTime`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SeriesEntity entity) {
        // Positions 1 to 18 follow the column list in createQuery; name and playlistId go through
        // bindString with no null check, so every entity passed in must carry non-null values for
        // them.
        statement.bindLong(1, entity.getSeriesId());
        statement.bindString(2, entity.getName());
        // Each nullable column is bound either as SQL NULL or as its value, so a null field reads
        // back as null through the cursor mapping below.
        if (entity.getCover() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getCover());
        }
        if (entity.getPlot() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPlot());
        }
        if (entity.getGenre() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getGenre());
        }
        if (entity.getRating() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getRating());
        }
        if (entity.getCategoryId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getCategoryId());
        }
        statement.bindLong(8, entity.getSortIndex());
        // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false; the
        // readers turn it back with != 0.
        final int _tmp = entity.getSeasonsLoaded() ? 1 : 0;
        statement.bindLong(9, _tmp);
        statement.bindString(10, entity.getPlaylistId());
        if (entity.getCast() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getCast());
        }
        if (entity.getDirector() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getDirector());
        }
        if (entity.getReleaseDate() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getReleaseDate());
        }
        if (entity.getLastModified() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getLastModified());
        }
        if (entity.getRating5Based() == null) {
          statement.bindNull(15);
        } else {
          // rating5Based is the only REAL column and is bound with bindDouble, so 4.5 is stored as
          // the number 4.5 rather than as text.
          statement.bindDouble(15, entity.getRating5Based());
        }
        if (entity.getBackdropPath() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getBackdropPath());
        }
        if (entity.getYoutubeTrailer() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getYoutubeTrailer());
        }
        if (entity.getEpisodeRunTime() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getEpisodeRunTime());
        }
      }
    };
    this.updateAdapterOfSeriesEntity = new EntityDeletionOrUpdateAdapter<SeriesEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // ABORT makes a constraint violation throw and undo this statement; update then never
        // reaches setTransactionSuccessful, so its whole transaction is rolled back.
        return "UPDATE OR ABORT `series` SET `seriesId` = ?,`name` = ?,`cover` = ?,`plot` = ?,`genre` = ?,`rating` = ?,`categoryId` = ?,`sortIndex` = ?,`seasonsLoaded` = ?,`playlistId` = ?,`cast` = ?,`director` = ?,`releaseDate` = ?,`lastModified` = ?,`rating5Based` = ?,`backdropPath` = ?,`youtubeTrailer` = ?,`episodeRunTime` = ? WHERE `seriesId` = ? AND `playlistId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SeriesEntity entity) {
        // Positions 1 to 18 repeat the insert adapter's binding exactly, so a column added to one
        // bind method has to be added to the other in the same slot.
        statement.bindLong(1, entity.getSeriesId());
        statement.bindString(2, entity.getName());
        if (entity.getCover() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getCover());
        }
        if (entity.getPlot() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPlot());
        }
        if (entity.getGenre() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getGenre());
        }
        if (entity.getRating() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getRating());
        }
        if (entity.getCategoryId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getCategoryId());
        }
        statement.bindLong(8, entity.getSortIndex());
        final int _tmp = entity.getSeasonsLoaded() ? 1 : 0;
        statement.bindLong(9, _tmp);
        statement.bindString(10, entity.getPlaylistId());
        if (entity.getCast() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getCast());
        }
        if (entity.getDirector() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getDirector());
        }
        if (entity.getReleaseDate() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getReleaseDate());
        }
        if (entity.getLastModified() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getLastModified());
        }
        if (entity.getRating5Based() == null) {
          statement.bindNull(15);
        } else {
          statement.bindDouble(15, entity.getRating5Based());
        }
        if (entity.getBackdropPath() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getBackdropPath());
        }
        if (entity.getYoutubeTrailer() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getYoutubeTrailer());
        }
        if (entity.getEpisodeRunTime() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getEpisodeRunTime());
        }
        // Positions 19 and 20 fill the WHERE clause from the same entity, so the row is located by
        // its own seriesId and playlistId and the SET writes those same key values back; if no
        // stored row has that pair, nothing changes and no error is raised.
        statement.bindLong(19, entity.getSeriesId());
        statement.bindString(20, entity.getPlaylistId());
      }
    };
    // Reused by every deleteByPlaylist call; its one placeholder takes the playlist id.
    this.preparedStmtOfDeleteByPlaylist = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM series WHERE playlistId = ?";
        return _query;
      }
    };
  }

  // Inserts the whole list inside one transaction, so either every row is written or, if any
  // insert throws, none are; an empty list commits an empty transaction. The Object return carries
  // either Unit or Kotlin's suspension marker.
  @Override
  public Object upsertAll(final List<SeriesEntity> rows,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // beginTransaction must pair with endTransaction in finally; if setTransactionSuccessful
        // has not run by then, endTransaction rolls back every insert made so far.
        db.beginTransaction();
        try {
          insertionAdapterOfSeriesEntity.insert(rows);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes one entity over the stored row with the same seriesId and playlistId in its own
  // transaction; the affected-row count from handle is dropped, so the caller cannot tell a missed
  // row from a successful update.
  @Override
  public Object update(final SeriesEntity row, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          updateAdapterOfSeriesEntity.handle(row);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes every series row of one playlist with a single statement; rows with any other
  // playlistId are not matched.
  @Override
  public Object deleteByPlaylist(final String playlistId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired before the transaction and released in the outer finally, so
        // it returns to the shared holder whether the delete commits, throws or rolls back.
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteByPlaylist.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, playlistId);
        try {
          db.beginTransaction();
          try {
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

  // Returns each series of the playlist paired with its category's name, in ascending sortIndex
  // order; a playlist with no matching rows gives an empty list, not null.
  @Override
  public Object getWithCategory(final String playlistId,
      final Continuation<? super List<SeriesWithCategory>> $completion) {
    // The inner JOIN keeps a series only when a category row has the same id, the same playlistId
    // and type 'series'. A series whose categoryId is null or points at a missing or differently
    // typed category is left out, and one matching two such category rows appears twice. Ties in
    // sortIndex come back in no set order.
    final String _sql = "\n"
            + "        SELECT series.*, category.name AS categoryName\n"
            + "        FROM series\n"
            + "        JOIN category ON series.categoryId = category.id\n"
            + "                     AND series.playlistId = category.playlistId\n"
            + "                     AND category.type = 'series'\n"
            + "        WHERE series.playlistId = ?\n"
            + "        ORDER BY series.sortIndex\n"
            + "        ";
    // Taken from Room's pool with room for one argument and handed back by release in the
    // callable's finally, after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, playlistId);
    // Handed to CoroutinesRoom.execute, which cancels it if the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false opens no transaction; the read runs off the caller's thread and the coroutine resumes
    // with the finished list.
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<SeriesWithCategory>>() {
      @Override
      @NonNull
      public List<SeriesWithCategory> call() throws Exception {
        // Closed in finally, so an exception while mapping any row still frees the cursor and the
        // pooled query.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query instead of per row;
          // getColumnIndexOrThrow fails at once if the SELECT stops returning one of these names.
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
          final int _cursorIndexOfPlot = CursorUtil.getColumnIndexOrThrow(_cursor, "plot");
          final int _cursorIndexOfGenre = CursorUtil.getColumnIndexOrThrow(_cursor, "genre");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
          final int _cursorIndexOfSortIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "sortIndex");
          final int _cursorIndexOfSeasonsLoaded = CursorUtil.getColumnIndexOrThrow(_cursor, "seasonsLoaded");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistId");
          final int _cursorIndexOfCast = CursorUtil.getColumnIndexOrThrow(_cursor, "cast");
          final int _cursorIndexOfDirector = CursorUtil.getColumnIndexOrThrow(_cursor, "director");
          final int _cursorIndexOfReleaseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "releaseDate");
          final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModified");
          final int _cursorIndexOfRating5Based = CursorUtil.getColumnIndexOrThrow(_cursor, "rating5Based");
          final int _cursorIndexOfBackdropPath = CursorUtil.getColumnIndexOrThrow(_cursor, "backdropPath");
          final int _cursorIndexOfYoutubeTrailer = CursorUtil.getColumnIndexOrThrow(_cursor, "youtubeTrailer");
          final int _cursorIndexOfEpisodeRunTime = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeRunTime");
          // This column exists only through the AS alias in the SELECT, which keeps category.name
          // from clashing with series.name.
          final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryName");
          // Presized from getCount, so a playlist with 250 joined rows gets a list of capacity 250
          // and no regrowth.
          final List<SeriesWithCategory> _result = new ArrayList<SeriesWithCategory>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SeriesWithCategory _item;
            final SeriesEntity _tmpSeries;
            // Nullable columns go through isNull first so SQL NULL becomes null; this matters most
            // for rating5Based, where getDouble alone would turn NULL into 0.0. seasonsLoaded is
            // true for any nonzero integer, so stored values 1 and 2 both read as true.
            _tmpSeries = new SeriesEntity(_cursor.getInt(_cursorIndexOfSeriesId),_cursor.getString(_cursorIndexOfName),_cursor.isNull(_cursorIndexOfCover) ? null : _cursor.getString(_cursorIndexOfCover),_cursor.isNull(_cursorIndexOfPlot) ? null : _cursor.getString(_cursorIndexOfPlot),_cursor.isNull(_cursorIndexOfGenre) ? null : _cursor.getString(_cursorIndexOfGenre),_cursor.isNull(_cursorIndexOfRating) ? null : _cursor.getString(_cursorIndexOfRating),_cursor.isNull(_cursorIndexOfCategoryId) ? null : _cursor.getString(_cursorIndexOfCategoryId),_cursor.getInt(_cursorIndexOfSortIndex),_cursor.getInt(_cursorIndexOfSeasonsLoaded) != 0,_cursor.getString(_cursorIndexOfPlaylistId),_cursor.isNull(_cursorIndexOfCast) ? null : _cursor.getString(_cursorIndexOfCast),_cursor.isNull(_cursorIndexOfDirector) ? null : _cursor.getString(_cursorIndexOfDirector),_cursor.isNull(_cursorIndexOfReleaseDate) ? null : _cursor.getString(_cursorIndexOfReleaseDate),_cursor.isNull(_cursorIndexOfLastModified) ? null : _cursor.getString(_cursorIndexOfLastModified),_cursor.isNull(_cursorIndexOfRating5Based) ? null : _cursor.getDouble(_cursorIndexOfRating5Based),_cursor.isNull(_cursorIndexOfBackdropPath) ? null : _cursor.getString(_cursorIndexOfBackdropPath),_cursor.isNull(_cursorIndexOfYoutubeTrailer) ? null : _cursor.getString(_cursorIndexOfYoutubeTrailer),_cursor.isNull(_cursorIndexOfEpisodeRunTime) ? null : _cursor.getString(_cursorIndexOfEpisodeRunTime));
            final String _tmpCategoryName;
            _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
            // Each cursor row yields a new SeriesWithCategory wrapping the entity and the joined
            // category name.
            _item = new SeriesWithCategory(_tmpSeries,_tmpCategoryName);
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

  // Returns a Flow that runs the lookup when collected and again each time Room reports a change
  // to the series table, yielding null while no row has both ids. A write to any series row, even
  // in another playlist, triggers a re-query.
  @Override
  public Flow<SeriesEntity> observeById(final int seriesId, final String playlistId) {
    final String _sql = "SELECT * FROM series WHERE seriesId = ? AND playlistId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, seriesId);
    _argIndex = 2;
    _statement.bindString(_argIndex, playlistId);
    // The table array lists what Room's invalidation tracker watches for this Flow; changes to
    // tables not named here do not cause a re-query.
    return CoroutinesRoom.createFlow(db, false, new String[]{"series"}, new Callable<SeriesEntity>() {
      @Override
      @Nullable
      public SeriesEntity call() throws Exception {
        // The same bound query runs on every re-query, so unlike the one-shot reads it is not
        // released after the cursor closes.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
          final int _cursorIndexOfPlot = CursorUtil.getColumnIndexOrThrow(_cursor, "plot");
          final int _cursorIndexOfGenre = CursorUtil.getColumnIndexOrThrow(_cursor, "genre");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
          final int _cursorIndexOfSortIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "sortIndex");
          final int _cursorIndexOfSeasonsLoaded = CursorUtil.getColumnIndexOrThrow(_cursor, "seasonsLoaded");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistId");
          final int _cursorIndexOfCast = CursorUtil.getColumnIndexOrThrow(_cursor, "cast");
          final int _cursorIndexOfDirector = CursorUtil.getColumnIndexOrThrow(_cursor, "director");
          final int _cursorIndexOfReleaseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "releaseDate");
          final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModified");
          final int _cursorIndexOfRating5Based = CursorUtil.getColumnIndexOrThrow(_cursor, "rating5Based");
          final int _cursorIndexOfBackdropPath = CursorUtil.getColumnIndexOrThrow(_cursor, "backdropPath");
          final int _cursorIndexOfYoutubeTrailer = CursorUtil.getColumnIndexOrThrow(_cursor, "youtubeTrailer");
          final int _cursorIndexOfEpisodeRunTime = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeRunTime");
          final SeriesEntity _result;
          // LIMIT 1 plus moveToFirst yields at most one entity; an empty cursor maps to null
          // instead of throwing.
          if (_cursor.moveToFirst()) {
            _result = new SeriesEntity(_cursor.getInt(_cursorIndexOfSeriesId),_cursor.getString(_cursorIndexOfName),_cursor.isNull(_cursorIndexOfCover) ? null : _cursor.getString(_cursorIndexOfCover),_cursor.isNull(_cursorIndexOfPlot) ? null : _cursor.getString(_cursorIndexOfPlot),_cursor.isNull(_cursorIndexOfGenre) ? null : _cursor.getString(_cursorIndexOfGenre),_cursor.isNull(_cursorIndexOfRating) ? null : _cursor.getString(_cursorIndexOfRating),_cursor.isNull(_cursorIndexOfCategoryId) ? null : _cursor.getString(_cursorIndexOfCategoryId),_cursor.getInt(_cursorIndexOfSortIndex),_cursor.getInt(_cursorIndexOfSeasonsLoaded) != 0,_cursor.getString(_cursorIndexOfPlaylistId),_cursor.isNull(_cursorIndexOfCast) ? null : _cursor.getString(_cursorIndexOfCast),_cursor.isNull(_cursorIndexOfDirector) ? null : _cursor.getString(_cursorIndexOfDirector),_cursor.isNull(_cursorIndexOfReleaseDate) ? null : _cursor.getString(_cursorIndexOfReleaseDate),_cursor.isNull(_cursorIndexOfLastModified) ? null : _cursor.getString(_cursorIndexOfLastModified),_cursor.isNull(_cursorIndexOfRating5Based) ? null : _cursor.getDouble(_cursorIndexOfRating5Based),_cursor.isNull(_cursorIndexOfBackdropPath) ? null : _cursor.getString(_cursorIndexOfBackdropPath),_cursor.isNull(_cursorIndexOfYoutubeTrailer) ? null : _cursor.getString(_cursorIndexOfYoutubeTrailer),_cursor.isNull(_cursorIndexOfEpisodeRunTime) ? null : _cursor.getString(_cursorIndexOfEpisodeRunTime));
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query goes back to the pool only when this callable is garbage-collected,
      // because the Flow may call it again at any time while collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot suspending form of observeById with the same SQL and mapping; the pooled query is
  // released after the single read, and null is returned when no row has both ids.
  @Override
  public Object findById(final int seriesId, final String playlistId,
      final Continuation<? super SeriesEntity> $completion) {
    final String _sql = "SELECT * FROM series WHERE seriesId = ? AND playlistId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, seriesId);
    _argIndex = 2;
    _statement.bindString(_argIndex, playlistId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<SeriesEntity>() {
      @Override
      @Nullable
      public SeriesEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
          final int _cursorIndexOfPlot = CursorUtil.getColumnIndexOrThrow(_cursor, "plot");
          final int _cursorIndexOfGenre = CursorUtil.getColumnIndexOrThrow(_cursor, "genre");
          final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
          final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
          final int _cursorIndexOfSortIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "sortIndex");
          final int _cursorIndexOfSeasonsLoaded = CursorUtil.getColumnIndexOrThrow(_cursor, "seasonsLoaded");
          final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistId");
          final int _cursorIndexOfCast = CursorUtil.getColumnIndexOrThrow(_cursor, "cast");
          final int _cursorIndexOfDirector = CursorUtil.getColumnIndexOrThrow(_cursor, "director");
          final int _cursorIndexOfReleaseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "releaseDate");
          final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModified");
          final int _cursorIndexOfRating5Based = CursorUtil.getColumnIndexOrThrow(_cursor, "rating5Based");
          final int _cursorIndexOfBackdropPath = CursorUtil.getColumnIndexOrThrow(_cursor, "backdropPath");
          final int _cursorIndexOfYoutubeTrailer = CursorUtil.getColumnIndexOrThrow(_cursor, "youtubeTrailer");
          final int _cursorIndexOfEpisodeRunTime = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeRunTime");
          final SeriesEntity _result;
          if (_cursor.moveToFirst()) {
            _result = new SeriesEntity(_cursor.getInt(_cursorIndexOfSeriesId),_cursor.getString(_cursorIndexOfName),_cursor.isNull(_cursorIndexOfCover) ? null : _cursor.getString(_cursorIndexOfCover),_cursor.isNull(_cursorIndexOfPlot) ? null : _cursor.getString(_cursorIndexOfPlot),_cursor.isNull(_cursorIndexOfGenre) ? null : _cursor.getString(_cursorIndexOfGenre),_cursor.isNull(_cursorIndexOfRating) ? null : _cursor.getString(_cursorIndexOfRating),_cursor.isNull(_cursorIndexOfCategoryId) ? null : _cursor.getString(_cursorIndexOfCategoryId),_cursor.getInt(_cursorIndexOfSortIndex),_cursor.getInt(_cursorIndexOfSeasonsLoaded) != 0,_cursor.getString(_cursorIndexOfPlaylistId),_cursor.isNull(_cursorIndexOfCast) ? null : _cursor.getString(_cursorIndexOfCast),_cursor.isNull(_cursorIndexOfDirector) ? null : _cursor.getString(_cursorIndexOfDirector),_cursor.isNull(_cursorIndexOfReleaseDate) ? null : _cursor.getString(_cursorIndexOfReleaseDate),_cursor.isNull(_cursorIndexOfLastModified) ? null : _cursor.getString(_cursorIndexOfLastModified),_cursor.isNull(_cursorIndexOfRating5Based) ? null : _cursor.getDouble(_cursorIndexOfRating5Based),_cursor.isNull(_cursorIndexOfBackdropPath) ? null : _cursor.getString(_cursorIndexOfBackdropPath),_cursor.isNull(_cursorIndexOfYoutubeTrailer) ? null : _cursor.getString(_cursorIndexOfYoutubeTrailer),_cursor.isNull(_cursorIndexOfEpisodeRunTime) ? null : _cursor.getString(_cursorIndexOfEpisodeRunTime));
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Released right after the cursor closes, since this query runs only once.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object countForPlaylist(final String playlistId,
      final Continuation<? super Integer> $completion) {
    // COUNT(*) always yields one row, so an unknown or empty playlist gives 0; the moveToFirst
    // fallback to 0 only covers a cursor that comes back with no rows.
    final String _sql = "SELECT COUNT(*) FROM series WHERE playlistId = ?";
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
            // Read by position because the COUNT(*) column has no alias to look up by name.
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

  // Empty because every column is bound and read directly as a long, string, double or 0/1
  // integer, with no custom type converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
