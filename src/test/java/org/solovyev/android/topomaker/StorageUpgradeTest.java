/*
 * Starts the app on a database built by hand in the version 1 schema with one topo row, and checks
 * that after the upgrade MainActivity still lists that topo with its grade and an image_width of
 * 0. V1App writes the file before TopoMakerApp.onCreate runs, so the app's storage first sees it
 * at version 1.
 */
package org.solovyev.android.topomaker;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = StorageUpgradeTest.V1App.class)
public class StorageUpgradeTest {

    public static class V1App extends TopoMakerApp {
        @Override
        public void onCreate() {
            // openOrCreateDatabase does not create missing directories.
            getDatabasePath("db").getParentFile().mkdirs();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(getDatabasePath("db"), null);
            db.execSQL("create table topos(id integer primary key, name text, description text, grade integer not null, image text, marks text, latitude double not null, longitude double not null, location_id integer, foreign key(location_id) references locations(id))");
            db.execSQL("create table locations(id integer primary key, name text not null, description text, locality text, country text, latitude double not null, longitude double not null, url text, crag_id integer unique)");
            db.execSQL("create view topos_locations as select * from topos left outer join locations on topos.location_id = locations.id");
            db.execSQL("insert into topos(name, grade, image, marks, latitude, longitude) values (?, 3, ?, '', 1, 2)",
                    new Object[]{"Old wall", "file:///nowhere.png"});
            db.setVersion(1);
            // The database is closed before super.onCreate so the app opens it itself.
            db.close();
            super.onCreate();
        }
    }

    @Test
    public void versionOneDatabaseUpgradesAndItsToposStillList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = main.findViewById(R.id.recycler);
        Editor.waitFor(() -> "Old wall".equals(Editor.label(grid, 0)));
        Topo topo = Editor.stored().get(0);
        assertEquals(3, topo.getGrade());
        // image_width is not in the version 1 table, so the upgraded row reads 0.
        assertEquals(0, (int) topo.toContentValue().getAsInteger("image_width"));
    }
}
