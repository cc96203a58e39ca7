package org.solovyev.android.topomaker;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = StorageUpgradeTest.V1App.class)
public class StorageUpgradeTest {

    /** Leaves a version-1 database behind before the app opens its storage. */
    public static class V1App extends TopoMakerApp {
        @Override
        public void onCreate() {
            getDatabasePath("db").getParentFile().mkdirs();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(getDatabasePath("db"), null);
            db.execSQL("create table topos(id integer primary key, name text, description text, grade integer not null, image text, marks text, latitude double not null, longitude double not null, location_id integer, foreign key(location_id) references locations(id))");
            db.execSQL("create table locations(id integer primary key, name text not null, description text, locality text, country text, latitude double not null, longitude double not null, url text, crag_id integer unique)");
            db.execSQL("create view topos_locations as select * from topos left outer join locations on topos.location_id = locations.id");
            db.execSQL("insert into topos(name, grade, image, marks, latitude, longitude) values (?, 3, ?, '', 1, 2)",
                    new Object[]{"Old wall", "file:///nowhere.png"});
            db.setVersion(1);
            db.close();
            super.onCreate();
        }
    }

    @Test
    public void versionOneDatabaseUpgradesAndItsToposStillList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = main.findViewById(R.id.recycler);
        Editor.waitFor(() -> {
            grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 480, 800);
            return grid.getChildCount() == 1;
        });
        assertEquals("Old wall", ((TextView) grid.getChildAt(0).findViewById(R.id.label)).getText().toString());
        Topo topo = Editor.stored().get(0);
        assertEquals(3, topo.getGrade());
        assertEquals(0, (int) topo.toContentValue().getAsInteger("image_width"));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(2, db.getVersion());
        db.close();
    }
}
