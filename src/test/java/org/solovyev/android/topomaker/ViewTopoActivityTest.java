/*
 * Robolectric tests of ViewTopoActivity as reached from MainActivity's grid: showing a saved topo,
 * editing it, deleting it, and recovering from an image that can't be read. Each test saves a topo
 * first; openFromGrid then starts MainActivity, keeps its controller in main, taps the first grid
 * row and builds the viewer from the intent that tap starts. grid() reads main, so it works only
 * after openFromGrid. Background loading and saving are awaited with waitFor.
 */
package org.solovyev.android.topomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.solovyev.android.topomaker.Editor.waitFor;
import static org.solovyev.android.topomaker.LocationUiTest.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewTopoActivityTest {

    /**
     * Each openFromGrid call replaces it, so grid() reads the latest MainActivity.
     */
    static ActivityController<MainActivity> main;

    /**
     * A fixed name means a second call with the same name overwrites the file.
     */
    static File image(String name) throws Exception {
        File file = new File(app().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Saves a topo named "Wall" with one hold in the middle of the given image, and the given routes. */
    static Topo save(File image, Route... routes) throws Exception {
        Topo topo = new Topo();
        topo.setImage(Uri.fromFile(image));
        topo.setName("Wall");
        topo.getMarks().getHolds().add(new PointF(0.5f, 0.5f), null);
        topo.getMarks().setRoutes(Arrays.asList(routes));
        app().storage().save(topo);
        waitFor(() -> !topo.isNew());
        return topo;
    }

    static RecyclerView grid() {
        RecyclerView recycler = main.get().findViewById(R.id.recycler);
        // Measured and laid out by hand on every call so rows loaded since the last call are bound
        // and counted.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    /** Starts MainActivity and taps the first topo of its grid; returns the view it opens. */
    static ActivityController<ViewTopoActivity> openFromGrid() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> grid().getChildCount() > 0);
        grid().getChildAt(0).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        shadowOf(main.get()).getNextStartedActivityForResult(); // the same start, kept in a second list
        assertEquals(ViewTopoActivity.class.getName(), intent.getComponent().getClassName());
        // The idle lets work the viewer posts while starting run before the caller inspects it.
        ActivityController<ViewTopoActivity> view = Robolectric.buildActivity(ViewTopoActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void gridClickShowsImageMarksAndName() throws Exception {
        save(new File(Editor.picture("seen.png").getPath()));
        ViewTopoActivity view = openFromGrid().get();
        assertEquals("Wall", view.getSupportActionBar().getTitle().toString());
        EditImage image = view.findViewById(R.id.image);
        // The viewer shows marks in VIEW mode, with the one hold from save loaded.
        assertEquals(EditImage.Mode.VIEW, image.getMode());
        assertEquals(1, image.getHolds().size());
        waitFor(() -> image.getDrawable() != null && image.getVisibility() == View.VISIBLE);
        Editor.assertShowsPicture(view, image, 0.25f, 0.25f);
    }

    @Test
    public void editFromViewUpdatesTitleMarksAndGrid() throws Exception {
        Route tapped = new Route(RouteType.PATH_POINT);
        tapped.add(0, new PointF(0.2f, 0.2f));
        save(image("wall.png"), tapped);
        ViewTopoActivity view = openFromGrid().get();
        EditImage viewed = view.findViewById(R.id.image);
        assertEquals(1, viewed.getRoutes().size());
        shadowOf(view).clickMenuItem(R.id.menu_edit);
        Intent intent = shadowOf(view).getNextStartedActivity();
        assertEquals(EditTopoActivity.class.getName(), intent.getComponent().getClassName());
        // The edit intent is handed to the Editor helper, which drives EditTopoActivity in
        // tap-route mode.
        Editor editor = new Editor(intent);
        editor.mode(R.id.menu_route, R.id.menu_tap_route);
        editor.tap(0.2f, 0.2f); // removes the tapped route's only point
        EditTopoActivity edit = editor.activity();
        // next moves to the step with the name field; done saves the topo.
        shadowOf(edit).clickMenuItem(R.id.next);
        ((EditText) edit.findViewById(R.id.name)).setText("Slab");
        shadowOf(edit).clickMenuItem(R.id.done);
        // The open viewer and the grid behind it both pick up the new name, and the viewer's route
        // count drops from 1 to 0 once the route lost its only point.
        waitFor(() -> "Slab".equals(view.getSupportActionBar().getTitle().toString()));
        waitFor(() -> grid().getChildCount() > 0
                && "Slab".equals(((TextView) grid().getChildAt(0).findViewById(R.id.label)).getText().toString()));
        assertEquals(0, viewed.getRoutes().size());
    }

    @Test
    public void deleteClosesViewReloadsGridAndDropsCachedImage() throws Exception {
        Topo topo = save(image("wall.png"));
        // Creates the topo's PNG export file empty, so its removal on delete can be seen.
        File cached = Exporter.getFile(app(), topo, ImageType.PNG);
        assertTrue(cached.createNewFile());
        ViewTopoActivity view = openFromGrid().get();
        shadowOf(view).clickMenuItem(R.id.menu_delete);
        waitFor(view::isFinishing);
        // Delete finishes the viewer; then the grid reloads empty and the export file is gone.
        waitFor(() -> grid().getAdapter().getItemCount() == 0 && !cached.exists());
    }

    @Test
    public void unreadableImageOffersToPickAnotherWhichIsSavedAndShown() throws Exception {
        // Nothing in this test writes missing.png, so loading the image fails.
        save(new File(app().getCacheDir(), "missing.png"));
        ViewTopoActivity view = openFromGrid().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Can't open image", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertNotNull(((EditImage) view.findViewById(R.id.image)).getDrawable()); // the grey placeholder
        // OK on the error dialog opens a chooser for a new image, started for a result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(view).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());

        Uri other = Uri.fromFile(image("other.png"));
        shadowOf(view).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(other));
        EditImage image = view.findViewById(R.id.image);
        // A GlideDrawable, unlike the placeholder shown before, means the picked image has loaded.
        waitFor(() -> image.getVisibility() == View.VISIBLE && image.getDrawable() instanceof GlideDrawable);
        Uri[] stored = new Uri[1];
        // The stored row is read back through storage; the one-element array lets the callback
        // hand out the URI, and the wait ends once the saved image is other.png.
        app().storage().load(new Storage.LoadCallback() {
            @Override
            public void onLoaded(Cursor cursor) {
                stored[0] = Storage.fromCursor(cursor, 0).getImage();
                cursor.close();
            }

            @Override
            public void onFailed() {
            }
        });
        waitFor(() -> other.equals(stored[0]));
    }
}
