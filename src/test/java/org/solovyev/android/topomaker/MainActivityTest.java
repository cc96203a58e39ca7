/*
 * Robolectric test of MainActivity's topo grid: two topos sharing one PNG are saved one after the
 * other, then the grid is polled until both rows exist and their labels and stable ids are
 * checked. Each polling pass sleeps and idles the main looper, since saving and loading finish off
 * the main thread.
 */
package org.solovyev.android.topomaker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsStoredToposAndHidesEmptyNames() throws Exception {
        TopoMakerApp app = (TopoMakerApp) RuntimeEnvironment.getApplication();
        // Both topos point at this one image; only their names differ.
        File file = new File(app.getCacheDir(), "crag.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Topo named = new Topo();
        named.setImage(Uri.fromFile(file));
        named.setName("Wall");
        Topo unnamed = new Topo();
        unnamed.setImage(Uri.fromFile(file));
        app.storage().save(named);
        // saves run in parallel: the second waits for the first, so the grid's order is fixed
        for (int i = 0; i < 50 && named.isNew(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        app.storage().save(unnamed);
        for (int i = 0; i < 50 && unnamed.isNew(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The grid loads after the activity starts; each pass measures and lays it out at 480×800
        // by hand so its rows are bound and can be counted.
        for (int i = 0; i < 50 && recycler.getChildCount() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            recycler.layout(0, 0, 480, 800);
        }
        assertEquals(2, recycler.getAdapter().getItemCount());
        // Both rows fit in 480×800, so each item has a child view and the adapter count matches
        // the child count.
        assertEquals(2, recycler.getChildCount());
        TextView first = recycler.getChildAt(0).findViewById(R.id.label);
        TextView second = recycler.getChildAt(1).findViewById(R.id.label);
        assertEquals("Wall", first.getText().toString());
        assertEquals(View.VISIBLE, first.getVisibility());
        // The unnamed topo's label is hidden, not shown empty.
        assertEquals(View.GONE, second.getVisibility());
        // stable ids are the topos' own
        assertEquals(named.getId(), recycler.getChildViewHolder(recycler.getChildAt(0)).getItemId());
        assertEquals(unnamed.getId(), recycler.getChildViewHolder(recycler.getChildAt(1)).getItemId());
    }
}
