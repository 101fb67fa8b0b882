/*
 * Room database implementation for four tables: cached feed pages, favorites and locations stored
 * as JSON, plus hidden listing paths. createOpenHelper builds the SQLite helper, whose delegate
 * creates, drops, opens and validates the schema. onOpen stores the connection and starts
 * invalidation tracking, which createInvalidationTracker sets up over the same four tables. The
 * MarketDao is created lazily and shares this database instance. clearAllTables empties all four
 * tables in one transaction and then compacts the file.
 */
package ru.zalvafen.app.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database over feed_pages, favorites, locations and hidden, at schema version 2. Older
 * files reach version 2 through the migrations given to the builder; the schema is then checked
 * table by table.
 */
public final class MarketDatabase_Impl extends MarketDatabase {
  /**
   * createAllTables stores this value in Room's master table, and RoomOpenHelper compares the
   * stored value with it on each later open. It is passed both as the current hash and as the
   * legacy hash.
   */
  private static final String IDENTITY_HASH = "8f3d2c61a4b95e07d1c3a6f2b8e4d910";

  /**
   * volatile lets the double-checked locking in dao() hand a fully built MarketDao to other
   * threads without taking the lock.
   */
  private volatile MarketDao _marketDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Delegate(2) is the schema version. RoomOpenHelper calls the methods below itself, so their
    // order and timing come from Room, not from this class.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // IF NOT EXISTS leaves existing tables and rows alone. Each column list here must match
        // the TableInfo built in onValidateSchema, or a freshly created file fails its own check.
        db.execSQL("CREATE TABLE IF NOT EXISTS `feed_pages` (`key` TEXT NOT NULL, `json` TEXT NOT NULL, `savedAt` INTEGER NOT NULL, PRIMARY KEY(`key`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `favorites` (`path` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`path`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `locations` (`key` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`key`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `hidden` (`path` TEXT NOT NULL, PRIMARY KEY(`path`))");
        db.execSQL(RoomMasterTable.CREATE_QUERY);
        // The hash is written right after the master table is created, so the next open finds it
        // and can compare it.
        db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The drops discard every stored page, favorite, location and hidden path. The registered
        // callbacks are told only after all four tables are gone.
        db.execSQL("DROP TABLE IF EXISTS `feed_pages`");
        db.execSQL("DROP TABLE IF EXISTS `favorites`");
        db.execSQL("DROP TABLE IF EXISTS `locations`");
        db.execSQL("DROP TABLE IF EXISTS `hidden`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is set before internalInitInvalidationTracker, which works on this connection.
        // User callbacks run last, so they see a database that is already tracked.
        mDatabase = db;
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

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Each table must match column for column, or Room refuses to open the file.
        final HashMap<String, TableInfo.Column> _columnsFeedPages = new HashMap<String, TableInfo.Column>(3);
        // Column arguments are type affinity, not-null, primary-key position (1 for the key
        // column, 0 for the others) and no default. For example, feed_pages.key is a non-null TEXT
        // column and the first column of the primary key.
        _columnsFeedPages.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedPages.put("json", new TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedPages.put("savedAt", new TableInfo.Column("savedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Validation returns at the first table that does not match, so later tables are not
        // inspected. The last argument only names the entity in the error text.
        final RoomOpenHelper.ValidationResult _feedPages = check(db, new TableInfo("feed_pages", _columnsFeedPages,
            new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0)), "FeedCache");
        if (!_feedPages.isValid) {
          return _feedPages;
        }
        final HashMap<String, TableInfo.Column> _columnsFavorites = new HashMap<String, TableInfo.Column>(2);
        _columnsFavorites.put("path", new TableInfo.Column("path", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavorites.put("json", new TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final RoomOpenHelper.ValidationResult _favorites = check(db, new TableInfo("favorites", _columnsFavorites,
            new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0)), "FavoriteCache");
        if (!_favorites.isValid) {
          return _favorites;
        }
        final HashMap<String, TableInfo.Column> _columnsLocations = new HashMap<String, TableInfo.Column>(2);
        _columnsLocations.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("json", new TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final RoomOpenHelper.ValidationResult _locations = check(db, new TableInfo("locations", _columnsLocations,
            new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0)), "LocationCache");
        if (!_locations.isValid) {
          return _locations;
        }
        final HashMap<String, TableInfo.Column> _columnsHidden = new HashMap<String, TableInfo.Column>(1);
        _columnsHidden.put("path", new TableInfo.Column("path", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // hidden is the last table checked, so its result is returned directly as the overall
        // result.
        return check(db, new TableInfo("hidden", _columnsHidden,
            new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0)), "HiddenListing");
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  private static RoomOpenHelper.ValidationResult check(final SupportSQLiteDatabase db, final TableInfo expected,
      final String entity) {
    // TableInfo.read gets the table's layout from the open file. The message lists both layouts,
    // e.g. "hidden(ru.zalvafen.app.data.HiddenListing)." followed by Expected and Found.
    final TableInfo _existing = TableInfo.read(db, expected.name);
    if (!expected.equals(_existing)) {
      return new RoomOpenHelper.ValidationResult(false, expected.name + "(ru.zalvafen.app.data." + entity
          + ").\n Expected:\n" + expected + "\n Found:\n" + _existing);
    }
    return new RoomOpenHelper.ValidationResult(true, null);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Writes to these four tables notify observers of queries on them. The empty maps mean there
    // are no views or FTS shadow tables to follow.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "feed_pages", "favorites", "locations", "hidden");
  }

  @Override
  public void clearAllTables() {
    // The deletes run synchronously on the caller's thread, so a call from the main thread is
    // refused.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `feed_pages`");
      _db.execSQL("DELETE FROM `favorites`");
      _db.execSQL("DELETE FROM `locations`");
      _db.execSQL("DELETE FROM `hidden`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // These steps run in finally after the transaction ends. A full WAL checkpoint moves the
      // deletes into the main file. VACUUM runs only when no outer transaction is still open,
      // because SQLite rejects VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Links the DAO to the converter classes it needs, so Room can check that the builder supplied
    // each one.
    _typeConvertersMap.put(MarketDao.class, MarketDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // There are no auto-migration specs or auto-migrations, so this set and the list below are
    // empty.
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public MarketDao dao() {
    // The unsynchronized read serves the common case once the DAO exists. The second check inside
    // the lock stops two racing threads from each building a MarketDao.
    if (_marketDao != null) {
      return _marketDao;
    } else {
      synchronized (this) {
        if (_marketDao == null) {
          _marketDao = new MarketDao_Impl(this);
        }
        return _marketDao;
      }
    }
  }
}
