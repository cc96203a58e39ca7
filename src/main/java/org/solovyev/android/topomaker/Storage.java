/*
 * Keeps topos and their locations in a SQLite database. Saves and deletes run on the AsyncTask
 * thread pool inside a transaction, and their results reach registered listeners on the main
 * thread. A save inserts or updates depending on whether the topo already has an id, and it first
 * records the image size and stores a new location. Loading hands a cursor over the joined topos
 * and locations view to a callback. Location lookups run synchronously and must be called off the
 * main thread.
 */
package org.solovyev.android.topomaker;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Storage {

    /**
     * Creates the schema on first open and upgrades version 1 databases to version 2.
     */
    private final SQLiteOpenHelper mHelper;
    private final List<Listener> mListeners = new ArrayList<Listener>();
    private final Context mContext;
    /**
     * Opened in the constructor and reopened lazily by db() if it is null.
     */
    private SQLiteDatabase mDb;

    Storage(Context context) {
        mContext = context;
        // getWritableDatabase may run onCreate or onUpgrade, so the constructor has to run off the
        // main thread.
        Check.isNotMainThread();
        mHelper = new MyHelper(context);
        mDb = mHelper.getWritableDatabase();
    }

    public static Topo fromCursor(Cursor cursor, int position) {
        // Returns null when the position is outside the cursor. The cursor must have the column
        // layout of the topos_locations view that Topo(Cursor) expects.
        return cursor.moveToPosition(position) ? new Topo(cursor) : null;
    }

    public void save(Topo topo) {
        // Must be called on the main thread. The write happens in the background, and listeners
        // are notified from onPostExecute.
        Check.isMainThread();
        final SaveTask task = makeSaveTask(topo);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void delete(Topo topo) {
        Check.isMainThread();
        final DeleteTask task = new DeleteTask(topo);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private SaveTask makeSaveTask(Topo topo) {
        // A topo with id -1 has never been stored, so it is inserted; any other id is updated.
        return topo.isNew() ? new InsertTask(topo) : new UpdateTask(topo);
    }

    public LoadTask load(LoadCallback callback) {
        // The task is returned so the caller can cancel it; a cursor produced after cancellation
        // is closed in onCancelled.
        Check.isMainThread();
        final LoadTask task = new LoadTask(callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    void addListener(Listener listener) {
        // Registering the same listener twice, or removing one that is not registered, fails the
        // check.
        Check.isTrue(!mListeners.contains(listener));
        mListeners.add(listener);
    }

    void removeListener(Listener listener) {
        Check.isTrue(mListeners.contains(listener));
        mListeners.remove(listener);
    }

    public Location lookupLocation(Coordinates coordinates) {
        return lookupLocation(coordinates.latitude, coordinates.longitude);
    }

    public Location lookupLocation(double latitude, double longitude) {
        final List<Location> locations = lookupLocations(latitude, longitude, 1);
        // Returns the nearest location, or null when the lookup yields nothing.
        return locations.size() > 0 ? locations.get(0) : null;
    }

    public List<Location> lookupLocations(String name) {
        final NameLocationLookupTask task = new NameLocationLookupTask(name);
        return task.lookup();
    }

    public List<Location> lookupLocations(double latitude, double longitude, int limit) {
        final NearLocationLookupTask task = new NearLocationLookupTask(latitude, longitude, limit);
        return task.lookup();
    }

    /**
     * Synchronized so that background tasks running at the same time share one open database.
     */
    private synchronized SQLiteDatabase db() {
        if (mDb == null) {
            mDb = mHelper.getWritableDatabase();
        }
        return mDb;
    }

    interface LoadCallback {
        void onLoaded(Cursor cursor);

        void onFailed();
    }

    interface Listener {

        void onTopoAdded(Topo topo);

        void onTopoChanged(Topo topo);

        void onTopoDeleted(Topo topo);
    }

    private class InsertTask extends SaveTask {

        InsertTask(Topo topo) {
            super(topo);
            Check.isTrue(topo.isNew());
        }

        @Override
        protected Topo saveTopo(SQLiteDatabase db) {
            Topo result = null;
            final long res = db.insert("topos", null, mTopo.toContentValue());
            // insert returns -1 on failure, which gives a null result: the transaction rolls back
            // and a toast is shown instead of notifying listeners.
            if (res != -1) {
                // The generated row id becomes the topo id, so the next save of this topo is an
                // update.
                mTopo.setId(res);
                result = mTopo;
            }
            return result;
        }

        @Override
        protected void notifyListeners(Topo topo) {
            for (Listener listener : mListeners) {
                listener.onTopoAdded(topo);
            }
        }
    }

    private class UpdateTask extends SaveTask {

        UpdateTask(Topo topo) {
            super(topo);
            Check.isTrue(!topo.isNew());
        }

        @Override
        protected Topo saveTopo(SQLiteDatabase db) {
            final long res = db.update("topos", mTopo.toContentValue(), "id = ?",
                    new String[]{String.valueOf(mTopo.getId())});
            // update returns the number of changed rows; zero rows, such as when the id is gone,
            // counts as a failure.
            return res >= 1 ? mTopo : null;
        }

        @Override
        protected void notifyListeners(Topo topo) {
            for (Listener listener : mListeners) {
                listener.onTopoChanged(topo);
            }
        }
    }

    private abstract class SaveTask extends BaseTopoTask {
        SaveTask(Topo topo) {
            super(topo);
        }

        private void insertLocation(SQLiteDatabase db) {
            // Only a location that has no id yet and is not empty is inserted. This sets the id
            // that toContentValue writes to location_id.
            final Location location = mTopo.getLocation();
            if (location.isNew() && !location.isEmpty()) {
                // crag_id is unique, and CONFLICT_IGNORE makes a duplicate return -1 instead of
                // throwing, which leads to the lookup below.
                final long res = db.insertWithOnConflict("locations", null, location.toContentValues(),
                        SQLiteDatabase.CONFLICT_IGNORE);
                if (res == -1) {
                    // a location with the same crag already exists: reuse its id
                    Check.isTrue(location.hasCragId());
                    Cursor cursor = null;
                    try {
                        cursor = db.query("locations", new String[]{"id"}, "crag_id = ?",
                                new String[]{String.valueOf(location.getCragId())}, null, null, null);
                        // If no row with that crag id is found, the location keeps its unset id.
                        if (cursor.moveToFirst()) {
                            location.setId(cursor.getLong(0));
                        }
                    } finally {
                        Utils.close("Storage", cursor);
                    }
                } else {
                    location.setId(res);
                }
            }
        }

        @Override
        protected final Topo execute(SQLiteDatabase db) {
            // The image size is read before saving so it lands in image_width and image_height.
            // The location is stored before the topo so its id is available for location_id.
            mTopo.setImageSize(Rasterizer.readImageSize(mContext, mTopo.getImage()));
            insertLocation(db);
            return saveTopo(db);
        }

        protected abstract Topo saveTopo(SQLiteDatabase db);
    }

    private class DeleteTask extends BaseTopoTask {

        private DeleteTask(Topo topo) {
            super(topo);
        }

        @Override
        protected Topo execute(SQLiteDatabase db) {
            // Zero deleted rows gives a null result, so the transaction rolls back, the toast is
            // shown and no listener hears of a deletion.
            final int res = db.delete("topos", "id = ?", new String[]{String.valueOf(mTopo.getId())});
            return res >= 1 ? mTopo : null;
        }

        @Override
        protected void notifyListeners(Topo topo) {
            for (Listener listener : mListeners) {
                listener.onTopoDeleted(topo);
            }
        }
    }

    private abstract class BaseTopoTask extends BaseTask<Topo> {

        final Topo mTopo;

        BaseTopoTask(Topo topo) {
            mTopo = topo;
        }

        @Override
        protected final void onPostExecute(Topo topo) {
            if (topo == null) {
                Toast.makeText(mContext, "Can't save edits", Toast.LENGTH_SHORT).show();
            } else {
                notifyListeners(topo);
            }
        }

        protected abstract void notifyListeners(Topo topo);
    }

    private abstract class BaseTask<R> extends AsyncTask<Void, Void, R> {

        protected abstract R execute(SQLiteDatabase db);

        // the transaction is committed only if execute() returns a result
        @Override
        protected final R doInBackground(Void... ignored) {
            R result = null;
            // Without a database the result stays null and the task counts as failed.
            final SQLiteDatabase db = db();
            if (db != null) {
                db.beginTransaction();
                try {
                    result = execute(db);
                    if (result != null) {
                        db.setTransactionSuccessful();
                    }
                } finally {
                    // endTransaction rolls back every write made by execute unless
                    // setTransactionSuccessful was called.
                    db.endTransaction();
                }
            }
            return result;
        }
    }

    class LoadTask extends AsyncTask<Void, Object, Cursor> {

        private final LoadCallback mCallback;

        LoadTask(LoadCallback callback) {
            mCallback = callback;
        }

        @Override
        protected Cursor doInBackground(Void... voids) {
            Cursor result = null;
            final SQLiteDatabase db = db();
            if (db != null) {
                // Reads every row and column of the view that puts each topo's columns before its
                // location's columns.
                result = db.query("topos_locations", null, null,
                        null, null, null, null);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            // A null cursor, meaning there was no database, is reported as a failure.
            if (cursor == null) {
                mCallback.onFailed();
            } else {
                mCallback.onLoaded(cursor);
            }
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            // After cancellation onPostExecute is not called, so no callback receives the cursor
            // and it is closed here.
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    private abstract class LocationLookupTask {

        protected abstract Cursor execute(SQLiteDatabase db);

        List<Location> lookup() {
            // Returns an empty list when there is no database, no cursor or no rows; a row without an
            // id is the one that min() gives an empty table. The cursor is always closed.
            Check.isNotMainThread();
            final List<Location> result;
            final SQLiteDatabase db = db();
            if (db == null) {
                result = Collections.emptyList();
            } else {
                Cursor cursor = null;
                try {
                    cursor = execute(db);
                    if (cursor == null) {
                        result = Collections.emptyList();
                    } else if (!cursor.moveToFirst() || cursor.isNull(0)) {
                        result = Collections.emptyList();
                    } else {
                        result = new ArrayList<Location>();
                        do {
                            result.add(new Location(cursor));
                        } while (cursor.moveToNext());
                    }
                } finally {
                    Utils.close("Storage", cursor);
                }
            }
            return result;
        }
    }

    private class NearLocationLookupTask extends LocationLookupTask {

        private final double mLatitude;
        private final double mLongitude;
        private final int mLimit;

        NearLocationLookupTask(double latitude, double longitude, int limit) {
            mLimit = limit;
            // The limit must be positive.
            Check.isTrue(mLimit > 0);
            mLatitude = latitude;
            mLongitude = longitude;
        }

        // the arguments are bound to the placeholders of the distance column
        @Override
        protected Cursor execute(SQLiteDatabase db) {
            // The distance is the sum of absolute degree differences: for a stored point at
            // latitude 10, longitude 20 and a query of 11, 18 it is 1 + 2 = 3. Because min() is an
            // aggregate with no grouping, SQLite returns one row, and its bare columns come from
            // the row with the smallest distance.
            return db.query("locations", new String[]{"*", "min(abs(latitude-?) + abs(longitude-?)) distance"}, null,
                    new String[]{String.valueOf(mLatitude), String.valueOf(mLongitude)}, null, null, "distance asc", String.valueOf(mLimit));
        }
    }

    private class NameLocationLookupTask extends LocationLookupTask {

        private final String mQuery;

        private NameLocationLookupTask(String query) {
            mQuery = query;
        }

        @Override
        protected Cursor execute(SQLiteDatabase db) {
            // Substring match with LIKE: "%" and "_" inside the query also act as wildcards, and
            // SQLite compares ASCII letters without regard to case.
            return db.query("locations", null, "name like ?",
                    new String[]{"%" + mQuery + "%"}, null, null, null, null);
        }
    }

    private static class MyHelper extends SQLiteOpenHelper {
        MyHelper(Context context) {
            // Schema version 2. Opening an older database calls onUpgrade with its version.
            super(context, "db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The column order fixes the indices that Topo(Cursor) reads: 0 id through 8
            // location_id, then 9 and 10 for the image size.
            db.execSQL("create table topos(id integer primary key, name text, description text, grade integer not null, image text, marks text, latitude double not null, longitude double not null, location_id integer, image_width integer not null, image_height integer not null, foreign key(location_id) references locations(id))");

            db.execSQL("create table locations(id integer primary key, name text not null, description text, locality text, country text, latitude double not null, longitude double not null, url text, crag_id integer unique)");

            // The view puts the eleven topos columns first, so the joined location columns start
            // at index 11. Topos without a location get nulls there.
            db.execSQL("create view topos_locations as select * from topos left outer join locations on topos.location_id = locations.id");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 1 tables have no image size columns. The default of 0 fills existing rows so
            // the not-null constraint holds.
            if (oldVersion < 2) {
                db.execSQL("alter table topos add column image_width integer not null default 0");
                db.execSQL("alter table topos add column image_height integer not null default 0");
            }
        }
    }
}
