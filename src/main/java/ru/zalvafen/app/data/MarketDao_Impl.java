/*
 * Stores and reads cached feed pages, favorites, locations and hidden paths in a Room-managed
 * SQLite database, as the concrete MarketDao. Single-row writes go through insertion adapters or
 * reusable delete statements. Each write runs inside its own transaction through
 * CoroutinesRoom.execute, so callers suspend instead of blocking. Reads either run once as
 * cancellable suspend queries or become Flows that re-run whenever their table is invalidated.
 * Three compound operations (replaceFavorites, applyFavorite and upgradeStoredData) run the
 * interface's default bodies inside withTransaction, so every step they take through this DAO
 * commits or rolls back as one. All adapters and statements are built in the constructor and share
 * the single db instance passed in.
 */
package ru.zalvafen.app.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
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
 * Each suspend method returns Object because the Continuation-passing form may hand back either a
 * result or a suspension marker; callers see the declared Kotlin result type.
 */
public final class MarketDao_Impl implements MarketDao {
  /**
   * The one database that every adapter, shared statement, transaction and flow observer here runs
   * against.
   */
  private final RoomDatabase db;

  /**
   * Each insertion adapter uses INSERT OR REPLACE. A new row that clashes with an existing unique
   * key replaces the old row instead of raising a constraint error. Saving key "a" twice therefore
   * leaves one row holding the second json and savedAt.
   */
  private final EntityInsertionAdapter<FeedCache> __insertionAdapterOfFeedCache;

  private final EntityInsertionAdapter<FavoriteCache> __insertionAdapterOfFavoriteCache;

  private final EntityInsertionAdapter<LocationCache> __insertionAdapterOfLocationCache;

  private final EntityInsertionAdapter<HiddenListing> __insertionAdapterOfHiddenListing;

  /**
   * Each shared statement is compiled once and handed out through acquire/release. Every acquire
   * below is paired with a release in a finally block, so a failed delete does not keep the
   * statement from the next caller.
   */
  private final SharedSQLiteStatement __preparedStmtOfUnfavorite;

  private final SharedSQLiteStatement __preparedStmtOfClearFavorites;

  private final SharedSQLiteStatement __preparedStmtOfClearHidden;

  private final SharedSQLiteStatement __preparedStmtOfClearFeed;

  private final SharedSQLiteStatement __preparedStmtOfDeleteCached;

  public MarketDao_Impl(RoomDatabase __db) {
    this.db = __db;
    // Feed pages bind key, json and savedAt to positions 1 to 3 in the same order as the column
    // list in the INSERT text. Reordering one side without the other would store values in the
    // wrong columns.
    this.__insertionAdapterOfFeedCache = new EntityInsertionAdapter<FeedCache>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `feed_pages` (`key`,`json`,`savedAt`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull SupportSQLiteStatement statement, FeedCache entity) {
        statement.bindString(1, entity.getKey());
        statement.bindString(2, entity.getJson());
        // savedAt is bound as a 64-bit integer and read back with getLong, so the full long range
        // survives the round trip.
        statement.bindLong(3, entity.getSavedAt());
      }
    };
    // Favorites are keyed by path and carry only a json payload.
    this.__insertionAdapterOfFavoriteCache = new EntityInsertionAdapter<FavoriteCache>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `favorites` (`path`,`json`) VALUES (?,?)";
      }

      @Override
      protected void bind(@NonNull SupportSQLiteStatement statement, FavoriteCache entity) {
        statement.bindString(1, entity.getPath());
        statement.bindString(2, entity.getJson());
      }
    };
    // Locations mirror the favorites layout, but the lookup column is key instead of path.
    this.__insertionAdapterOfLocationCache = new EntityInsertionAdapter<LocationCache>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `locations` (`key`,`json`) VALUES (?,?)";
      }

      @Override
      protected void bind(@NonNull SupportSQLiteStatement statement, LocationCache entity) {
        statement.bindString(1, entity.getKey());
        statement.bindString(2, entity.getJson());
      }
    };
    // Hidden rows hold only a path. Replacing on conflict makes hiding the same path twice
    // harmless.
    this.__insertionAdapterOfHiddenListing = new EntityInsertionAdapter<HiddenListing>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `hidden` (`path`) VALUES (?)";
      }

      @Override
      protected void bind(@NonNull SupportSQLiteStatement statement, HiddenListing entity) {
        statement.bindString(1, entity.getPath());
      }
    };
    // The path placeholder is bound fresh on each unfavorite call, after acquire.
    this.__preparedStmtOfUnfavorite = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM favorites WHERE path=?";
        return _query;
      }
    };
    // The three statements that follow have no placeholder and empty their whole table, whether
    // favorites, hidden or feed_pages.
    this.__preparedStmtOfClearFavorites = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM favorites";
        return _query;
      }
    };
    this.__preparedStmtOfClearHidden = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM hidden";
        return _query;
      }
    };
    this.__preparedStmtOfClearFeed = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM feed_pages";
        return _query;
      }
    };
    // Removes only the feed page whose key matches. Other feed pages are left in place.
    this.__preparedStmtOfDeleteCached = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM feed_pages WHERE `key`=?";
        return _query;
      }
    };
  }

  /**
   * Passing true runs the callable on Room's transaction executor. The explicit begin,
   * setTransactionSuccessful and end steps follow the usual pattern: if insert throws, the success
   * mark is skipped and endTransaction rolls the write back.
   */
  @Override
  public Object cache(final FeedCache page, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          __insertionAdapterOfFeedCache.insert(page);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * This overload writes a FavoriteCache. The favorite(String) overload further down reads one by
   * path.
   */
  @Override
  public Object favorite(final FavoriteCache item, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          __insertionAdapterOfFavoriteCache.insert(item);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Writes a LocationCache, following the same transaction pattern as cache. The location(String)
   * overload reads it back.
   */
  @Override
  public Object location(final LocationCache item, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          __insertionAdapterOfLocationCache.insert(item);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Marks a path as hidden. The hidden() flow picks it up on its next invalidation.
   */
  @Override
  public Object hide(final HiddenListing item, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          __insertionAdapterOfHiddenListing.insert(item);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Runs the interface's default body inside one Room transaction. Any inserts or deletes it makes
   * through this DAO open nested transactions, and those join the outer one. A failure part way
   * through therefore leaves the favorites table as it was before the call.
   */
  @Override
  public Object replaceFavorites(final List<FavoriteCache> items,
      final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(db, (__cont) -> MarketDao.DefaultImpls.replaceFavorites(MarketDao_Impl.this, items, __cont),
        $completion);
  }

  /**
   * Forwards path, itemJson and selected unchanged to the default body inside a single
   * transaction, so its reads and writes on favorites cannot interleave with another writer.
   */
  @Override
  public Object applyFavorite(final String path, final String itemJson, final boolean selected,
      final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(db, (__cont) ->
        MarketDao.DefaultImpls.applyFavorite(MarketDao_Impl.this, path, itemJson, selected, __cont),
        $completion);
  }

  /**
   * Takes no arguments. Every change the default body makes is applied atomically through
   * withTransaction.
   */
  @Override
  public Object upgradeStoredData(final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(db, (__cont) -> MarketDao.DefaultImpls.upgradeStoredData(MarketDao_Impl.this, __cont),
        $completion);
  }

  /**
   * The statement is acquired and bound before the transaction opens. The outer finally releases
   * it whether the delete succeeds or throws. Deleting a path that has no row affects zero rows
   * and does not fail.
   */
  @Override
  public Object unfavorite(final String path, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUnfavorite.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, path);
        try {
          db.beginTransaction();
          try {
            // The affected-row count returned here is dropped. Callers only learn that the call
            // finished, not whether a row existed.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfUnfavorite.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Acquires, executes and releases in the same order as unfavorite, but without binding anything,
   * since the DELETE has no placeholder.
   */
  @Override
  public Object clearFavorites(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearFavorites.acquire();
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
          __preparedStmtOfClearFavorites.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Empties the hidden table. Any active hidden() flow then re-queries and emits an empty list.
   */
  @Override
  public Object clearHidden(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearHidden.acquire();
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
          __preparedStmtOfClearHidden.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Empties feed_pages. Every feed(key) flow then re-runs and emits null.
   */
  @Override
  public Object clearFeed(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearFeed.acquire();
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
          __preparedStmtOfClearFeed.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Same acquire, bind, execute and release pattern as unfavorite, applied to one feed_pages key.
   */
  @Override
  public Object deleteCached(final String key, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCached.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, key);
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
          __preparedStmtOfDeleteCached.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * The key is bound once when the flow is built. createFlow re-runs the callable each time
   * feed_pages is invalidated, emitting null while no row matches. Because the same query is
   * reused for every emission, it is released only in finalize rather than after each run.
   */
  @Override
  public Flow<FeedCache> feed(final String key) {
    final String _sql = "SELECT * FROM feed_pages WHERE `key`=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, key);
    return CoroutinesRoom.createFlow(db, false, new String[] {"feed_pages"}, new Callable<FeedCache>() {
      @Override
      @Nullable
      public FeedCache call() throws Exception {
        // The query runs without a cancellation signal. Cancelling collection stops the flow
        // rather than an in-progress cursor read.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Columns are looked up by name, so the SELECT * column order does not matter. A column
          // missing from the table makes this throw instead of reading the wrong data.
          final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
          final int _cursorIndexOfJson = CursorUtil.getColumnIndexOrThrow(_cursor, "json");
          final int _cursorIndexOfSavedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "savedAt");
          final FeedCache _result;
          // Only the first row is read. If several rows ever matched, the rest would be ignored.
          if (_cursor.moveToFirst()) {
            final String _tmpKey;
            _tmpKey = _cursor.getString(_cursorIndexOfKey);
            final String _tmpJson;
            _tmpJson = _cursor.getString(_cursorIndexOfJson);
            final long _tmpSavedAt;
            _tmpSavedAt = _cursor.getLong(_cursorIndexOfSavedAt);
            _result = new FeedCache(_tmpKey,_tmpJson,_tmpSavedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed after every emission. The query object stays open for the next
          // run.
          _cursor.close();
        }
      }

      // Releases the pooled query once the callable itself is garbage-collected, which ties its
      // lifetime to the flow.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * One-shot form of feed(key): it runs the same SELECT once, returns null when no row matches,
   * and releases the query in finally because it will not run again.
   */
  @Override
  public Object cached(final String key, final Continuation<? super FeedCache> $completion) {
    final String _sql = "SELECT * FROM feed_pages WHERE `key`=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, key);
    // The signal lets cancelling the calling coroutine interrupt the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<FeedCache>() {
      @Override
      @Nullable
      public FeedCache call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
          final int _cursorIndexOfJson = CursorUtil.getColumnIndexOrThrow(_cursor, "json");
          final int _cursorIndexOfSavedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "savedAt");
          final FeedCache _result;
          if (_cursor.moveToFirst()) {
            final String _tmpKey;
            _tmpKey = _cursor.getString(_cursorIndexOfKey);
            final String _tmpJson;
            _tmpJson = _cursor.getString(_cursorIndexOfJson);
            final long _tmpSavedAt;
            _tmpSavedAt = _cursor.getLong(_cursorIndexOfSavedAt);
            _result = new FeedCache(_tmpKey,_tmpJson,_tmpSavedAt);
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

  /**
   * Returns every cached page. An empty table yields an empty list, never null.
   */
  @Override
  public Object allCached(final Continuation<? super List<FeedCache>> $completion) {
    final String _sql = "SELECT * FROM feed_pages";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<FeedCache>>() {
      @Override
      @NonNull
      public List<FeedCache> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
          final int _cursorIndexOfJson = CursorUtil.getColumnIndexOrThrow(_cursor, "json");
          final int _cursorIndexOfSavedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "savedAt");
          // The list is presized to the row count. With three rows it gets capacity 3, and the
          // loop then adds three FeedCache items in cursor order.
          final List<FeedCache> _result = new ArrayList<FeedCache>(_cursor.getCount());
          // moveToNext starts before the first row, so the first call lands on row one and the
          // loop ends after the last row.
          while (_cursor.moveToNext()) {
            final FeedCache _item;
            final String _tmpKey;
            _tmpKey = _cursor.getString(_cursorIndexOfKey);
            final String _tmpJson;
            _tmpJson = _cursor.getString(_cursorIndexOfJson);
            final long _tmpSavedAt;
            _tmpSavedAt = _cursor.getLong(_cursorIndexOfSavedAt);
            _item = new FeedCache(_tmpKey,_tmpJson,_tmpSavedAt);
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

  /**
   * A live list of all favorites, re-queried on each change to the favorites table. Writes inside
   * replaceFavorites or applyFavorite surface as one invalidation, after commit.
   */
  @Override
  public Flow<List<FavoriteCache>> favorites() {
    final String _sql = "SELECT * FROM favorites";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(db, false, new String[] {"favorites"}, new Callable<List<FavoriteCache>>() {
      @Override
      @NonNull
      public List<FavoriteCache> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfJson = CursorUtil.getColumnIndexOrThrow(_cursor, "json");
          // Same presizing as allCached. A change that empties the table produces an emitted empty
          // list.
          final List<FavoriteCache> _result = new ArrayList<FavoriteCache>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FavoriteCache _item;
            final String _tmpPath;
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
            final String _tmpJson;
            _tmpJson = _cursor.getString(_cursorIndexOfJson);
            _item = new FavoriteCache(_tmpPath,_tmpJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the query only after the flow's callable is collected, for the same reason as in
      // feed.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Reads one favorite by path, or returns null when no row has that path. The query is released
   * after this single run.
   */
  @Override
  public Object favorite(final String path, final Continuation<? super FavoriteCache> $completion) {
    final String _sql = "SELECT * FROM favorites WHERE path=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, path);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<FavoriteCache>() {
      @Override
      @Nullable
      public FavoriteCache call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfJson = CursorUtil.getColumnIndexOrThrow(_cursor, "json");
          final FavoriteCache _result;
          if (_cursor.moveToFirst()) {
            final String _tmpPath;
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
            final String _tmpJson;
            _tmpJson = _cursor.getString(_cursorIndexOfJson);
            _result = new FavoriteCache(_tmpPath,_tmpJson);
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

  /**
   * Looks up one location by key, or returns null when none exists.
   */
  @Override
  public Object location(final String key, final Continuation<? super LocationCache> $completion) {
    final String _sql = "SELECT * FROM locations WHERE `key`=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, key);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<LocationCache>() {
      @Override
      @Nullable
      public LocationCache call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
          final int _cursorIndexOfJson = CursorUtil.getColumnIndexOrThrow(_cursor, "json");
          final LocationCache _result;
          if (_cursor.moveToFirst()) {
            final String _tmpKey;
            _tmpKey = _cursor.getString(_cursorIndexOfKey);
            final String _tmpJson;
            _tmpJson = _cursor.getString(_cursorIndexOfJson);
            _result = new LocationCache(_tmpKey,_tmpJson);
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

  /**
   * Emits only the paths of hidden rows, re-queried whenever the hidden table changes.
   */
  @Override
  public Flow<List<String>> hidden() {
    final String _sql = "SELECT path FROM hidden";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(db, false, new String[] {"hidden"}, new Callable<List<String>>() {
      @Override
      @NonNull
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            // Index 0 is safe because the SELECT names exactly one column, path.
            _item = _cursor.getString(0);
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

  /**
   * A single snapshot of the favorites table, unlike the favorites() flow. Later changes are not
   * delivered to the caller.
   */
  @Override
  public Object allFavorites(final Continuation<? super List<FavoriteCache>> $completion) {
    final String _sql = "SELECT * FROM favorites";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<FavoriteCache>>() {
      @Override
      @NonNull
      public List<FavoriteCache> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfJson = CursorUtil.getColumnIndexOrThrow(_cursor, "json");
          final List<FavoriteCache> _result = new ArrayList<FavoriteCache>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FavoriteCache _item;
            final String _tmpPath;
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
            final String _tmpJson;
            _tmpJson = _cursor.getString(_cursorIndexOfJson);
            _item = new FavoriteCache(_tmpPath,_tmpJson);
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

  /**
   * Returns an empty list because every column here maps through plain String and long bindings,
   * so no type converters are required.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
