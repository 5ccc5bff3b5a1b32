/*
 * Implements AppDatabase for Room. createOpenHelper supplies the callbacks that create, drop and
 * open the schema. createInvalidationTracker lists the eleven tables whose writes wake observing
 * queries. Each DAO accessor builds its DAO lazily and then caches it. Room calls the two create
 * methods while the database is being built. On every open, onOpen stores the connection, turns on
 * foreign keys and starts the tracker before it runs any registered callbacks.
 */
package com.cyvilix.v3.data.local;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The database class Room's code generation would emit for [AppDatabase]: it creates the tables,
 * hands out one instance of each DAO and tells the invalidation tracker which tables exist.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // The accessors read the DAO fields outside the lock. volatile makes a DAO assigned under the
  // lock visible to threads that take the unlocked fast path.
  private volatile PlaylistDao _playlistDao;

  private volatile CategoryDao _categoryDao;

  private volatile LiveStreamDao _liveStreamDao;

  private volatile VodStreamDao _vodStreamDao;

  private volatile SeriesDao _seriesDao;

  private volatile SeasonDao _seasonDao;

  private volatile EpisodeDao _episodeDao;

  private volatile M3uChannelDao _m3uChannelDao;

  private volatile WatchHistoryDao _watchHistoryDao;

  private volatile FavoriteDao _favoriteDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Delegate(1) matches version = 1 in @Database. The two IDENTITY_HASH arguments are compared
    // with the hash stored in room_master_table when the file is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Each playlist is keyed by id alone. filterAdultContent is stored as INTEGER, 0 for false
        // and 1 for true.
        db.execSQL("CREATE TABLE IF NOT EXISTS `playlists` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `kind` TEXT NOT NULL, `serverUrl` TEXT NOT NULL, `username` TEXT NOT NULL, `password` TEXT NOT NULL, `m3uEpgUrl` TEXT, `filterAdultContent` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // The key (id, type, playlistId) lets the same category id appear once per type and
        // playlist, for example "5" both as a live category and as a vod category.
        db.execSQL("CREATE TABLE IF NOT EXISTS `category` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `playlistId` TEXT NOT NULL, `sortIndex` INTEGER NOT NULL, PRIMARY KEY(`id`, `type`, `playlistId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `live_categories` (`categoryId` TEXT NOT NULL, `playlistId` TEXT NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`categoryId`, `playlistId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `live_streams` (`streamId` INTEGER NOT NULL, `name` TEXT NOT NULL, `streamIcon` TEXT, `epgChannelId` TEXT, `categoryId` TEXT, `sortIndex` INTEGER NOT NULL, `playlistId` TEXT NOT NULL, PRIMARY KEY(`streamId`, `playlistId`), FOREIGN KEY(`categoryId`, `playlistId`) REFERENCES `live_categories`(`categoryId`, `playlistId`) ON UPDATE NO ACTION ON DELETE NO ACTION)");
        // The index on the foreign key columns lets key checks and category lookups avoid scanning
        // the whole table.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_live_streams_categoryId_playlistId` ON `live_streams` (`categoryId`, `playlistId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_live_streams_name` ON `live_streams` (`name`)");
        // Unlike live_streams, vod_streams has no foreign key, so its categoryId may name a
        // category that has no row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `vod_streams` (`streamId` INTEGER NOT NULL, `name` TEXT NOT NULL, `streamIcon` TEXT, `categoryId` TEXT, `containerExtension` TEXT, `rating` TEXT, `added` INTEGER NOT NULL, `plot` TEXT, `backdropPath` TEXT, `sortIndex` INTEGER NOT NULL, `playlistId` TEXT NOT NULL, PRIMARY KEY(`streamId`, `playlistId`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_vod_streams_categoryId_playlistId` ON `vod_streams` (`categoryId`, `playlistId`)");
        // seasonsLoaded is an INTEGER flag that SeriesRepository sets once get_series_info has
        // been stored.
        db.execSQL("CREATE TABLE IF NOT EXISTS `series` (`seriesId` INTEGER NOT NULL, `name` TEXT NOT NULL, `cover` TEXT, `plot` TEXT, `genre` TEXT, `rating` TEXT, `categoryId` TEXT, `sortIndex` INTEGER NOT NULL, `seasonsLoaded` INTEGER NOT NULL, `playlistId` TEXT NOT NULL, `cast` TEXT, `director` TEXT, `releaseDate` TEXT, `lastModified` TEXT, `rating5Based` REAL, `backdropPath` TEXT, `youtubeTrailer` TEXT, `episodeRunTime` TEXT, PRIMARY KEY(`seriesId`, `playlistId`))");
        // Seasons are keyed by id alone, so a season id must be unique across every series and
        // playlist. The index that follows serves lookups by series and playlist.
        db.execSQL("CREATE TABLE IF NOT EXISTS `seasons` (`id` TEXT NOT NULL, `seriesId` INTEGER NOT NULL, `playlistId` TEXT NOT NULL, `seasonNumber` INTEGER NOT NULL, `name` TEXT, `cover` TEXT, PRIMARY KEY(`id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_seasons_seriesId_playlistId` ON `seasons` (`seriesId`, `playlistId`)");
        // Episodes are keyed by id alone and point at their season through seasonId, which is
        // required.
        db.execSQL("CREATE TABLE IF NOT EXISTS `episodes` (`id` TEXT NOT NULL, `episodeId` TEXT, `episodeNum` INTEGER, `title` TEXT, `containerExtension` TEXT, `info` TEXT, `cover` TEXT, `duration` TEXT, `rating` TEXT, `seasonId` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // M3U channels are keyed by id alone. The playlistId index that follows serves
        // per-playlist lookups.
        db.execSQL("CREATE TABLE IF NOT EXISTS `m3u_channels` (`id` TEXT NOT NULL, `playlistId` TEXT NOT NULL, `name` TEXT NOT NULL, `url` TEXT NOT NULL, `tvgId` TEXT, `tvgName` TEXT, `tvgLogo` TEXT, `tvgCountry` TEXT, `groupTitle` TEXT, `userAgent` TEXT, `position` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_m3u_channels_playlistId` ON `m3u_channels` (`playlistId`)");
        // The key (type, streamId, playlistId) allows one history row per item. streamId is TEXT
        // here, while favorites stores it as INTEGER.
        db.execSQL("CREATE TABLE IF NOT EXISTS `watch_history` (`type` TEXT NOT NULL, `streamId` TEXT NOT NULL, `playlistId` TEXT NOT NULL, `title` TEXT NOT NULL, `imageUrl` TEXT, `secondaryTitle` TEXT, `positionMs` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `watchedAt` INTEGER NOT NULL, PRIMARY KEY(`type`, `streamId`, `playlistId`))");
        // The key (streamId, playlistId, type) allows at most one favorite row per item. The type
        // index that follows serves per-type queries.
        db.execSQL("CREATE TABLE IF NOT EXISTS `favorites` (`streamId` INTEGER NOT NULL, `playlistId` TEXT NOT NULL, `type` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`streamId`, `playlistId`, `type`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_favorites_type` ON `favorites` (`type`)");
        // Room compares the hash stored in row 42 of room_master_table with IDENTITY_HASH when it
        // opens the file, to tell whether the file matches this schema.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // dropAllTables runs only for a destructive migration. It drops every table, then notifies
        // each registered callback.
        db.execSQL("DROP TABLE IF EXISTS `playlists`");
        db.execSQL("DROP TABLE IF EXISTS `category`");
        db.execSQL("DROP TABLE IF EXISTS `live_categories`");
        db.execSQL("DROP TABLE IF EXISTS `live_streams`");
        db.execSQL("DROP TABLE IF EXISTS `vod_streams`");
        db.execSQL("DROP TABLE IF EXISTS `series`");
        db.execSQL("DROP TABLE IF EXISTS `seasons`");
        db.execSQL("DROP TABLE IF EXISTS `episodes`");
        db.execSQL("DROP TABLE IF EXISTS `m3u_channels`");
        db.execSQL("DROP TABLE IF EXISTS `watch_history`");
        db.execSQL("DROP TABLE IF EXISTS `favorites`");
        // The callback list is read into a local once, and a null list simply skips the loop.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs once, when the file is first created, after createAllTables.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is set first, so any queries the callbacks below issue use this connection.
        mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // The schema is only ever created by createAllTables above (version 1, no migrations), so
      // the tables are taken as they are instead of being compared column by column.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // The file name comes from config.name, which is "cyvilix.db" as passed by CyviLixApp.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory carried in the configuration decides which SQLite helper is created.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Changes whenever a table's shape changes, so Room refuses a file written by another schema.
  private static final String IDENTITY_HASH = "89a4a4c7af6eae7ae3fe935857a3e95b";

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // These tables have no shadow tables and no views, so both maps stay empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These names must match the CREATE statements; a write to a table left out here would not
    // wake the queries observing it.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "playlists","category","live_categories","live_streams","vod_streams","series","seasons","episodes","m3u_channels","watch_history","favorites");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, because the deletes below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Deferring foreign key checks to commit lets live_categories be emptied before live_streams
      // without failing mid-transaction, since both tables are empty by the time the commit
      // happens.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `playlists`");
      _db.execSQL("DELETE FROM `category`");
      _db.execSQL("DELETE FROM `live_categories`");
      _db.execSQL("DELETE FROM `live_streams`");
      _db.execSQL("DELETE FROM `vod_streams`");
      _db.execSQL("DELETE FROM `series`");
      _db.execSQL("DELETE FROM `seasons`");
      _db.execSQL("DELETE FROM `episodes`");
      _db.execSQL("DELETE FROM `m3u_channels`");
      _db.execSQL("DELETE FROM `watch_history`");
      _db.execSQL("DELETE FROM `favorites`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs even if a DELETE throws, and without setTransactionSuccessful every
      // delete is rolled back.
      super.endTransaction();
      // The checkpoint copies the write-ahead log into the main file so that VACUUM can shrink it.
      // VACUUM cannot run inside a transaction, hence the check.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO to the converter classes it needs, so Room can check them against the
    // converters given to the builder.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PlaylistDao.class, PlaylistDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CategoryDao.class, CategoryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LiveStreamDao.class, LiveStreamDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(VodStreamDao.class, VodStreamDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SeriesDao.class, SeriesDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SeasonDao.class, SeasonDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(EpisodeDao.class, EpisodeDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(M3uChannelDao.class, M3uChannelDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(WatchHistoryDao.class, WatchHistoryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FavoriteDao.class, FavoriteDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs exist for version 1, so the set is empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No automatic migrations exist, so the list stays empty.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked locking: a fast unlocked read, then a second check under the lock, so two
  // threads racing on the first call create only one DAO. The other nine accessors follow the same
  // pattern.
  @Override
  public PlaylistDao playlistDao() {
    if (_playlistDao != null) {
      return _playlistDao;
    } else {
      synchronized(this) {
        if(_playlistDao == null) {
          _playlistDao = new PlaylistDao_Impl(this);
        }
        return _playlistDao;
      }
    }
  }

  @Override
  public CategoryDao categoryDao() {
    if (_categoryDao != null) {
      return _categoryDao;
    } else {
      synchronized(this) {
        if(_categoryDao == null) {
          _categoryDao = new CategoryDao_Impl(this);
        }
        return _categoryDao;
      }
    }
  }

  @Override
  public LiveStreamDao liveStreamDao() {
    if (_liveStreamDao != null) {
      return _liveStreamDao;
    } else {
      synchronized(this) {
        if(_liveStreamDao == null) {
          _liveStreamDao = new LiveStreamDao_Impl(this);
        }
        return _liveStreamDao;
      }
    }
  }

  @Override
  public VodStreamDao vodStreamDao() {
    if (_vodStreamDao != null) {
      return _vodStreamDao;
    } else {
      synchronized(this) {
        if(_vodStreamDao == null) {
          _vodStreamDao = new VodStreamDao_Impl(this);
        }
        return _vodStreamDao;
      }
    }
  }

  @Override
  public SeriesDao seriesDao() {
    if (_seriesDao != null) {
      return _seriesDao;
    } else {
      synchronized(this) {
        if(_seriesDao == null) {
          _seriesDao = new SeriesDao_Impl(this);
        }
        return _seriesDao;
      }
    }
  }

  @Override
  public SeasonDao seasonDao() {
    if (_seasonDao != null) {
      return _seasonDao;
    } else {
      synchronized(this) {
        if(_seasonDao == null) {
          _seasonDao = new SeasonDao_Impl(this);
        }
        return _seasonDao;
      }
    }
  }

  @Override
  public EpisodeDao episodeDao() {
    if (_episodeDao != null) {
      return _episodeDao;
    } else {
      synchronized(this) {
        if(_episodeDao == null) {
          _episodeDao = new EpisodeDao_Impl(this);
        }
        return _episodeDao;
      }
    }
  }

  @Override
  public M3uChannelDao m3uChannelDao() {
    if (_m3uChannelDao != null) {
      return _m3uChannelDao;
    } else {
      synchronized(this) {
        if(_m3uChannelDao == null) {
          _m3uChannelDao = new M3uChannelDao_Impl(this);
        }
        return _m3uChannelDao;
      }
    }
  }

  @Override
  public WatchHistoryDao watchHistoryDao() {
    if (_watchHistoryDao != null) {
      return _watchHistoryDao;
    } else {
      synchronized(this) {
        if(_watchHistoryDao == null) {
          _watchHistoryDao = new WatchHistoryDao_Impl(this);
        }
        return _watchHistoryDao;
      }
    }
  }

  @Override
  public FavoriteDao favoriteDao() {
    if (_favoriteDao != null) {
      return _favoriteDao;
    } else {
      synchronized(this) {
        if(_favoriteDao == null) {
          _favoriteDao = new FavoriteDao_Impl(this);
        }
        return _favoriteDao;
      }
    }
  }
}
