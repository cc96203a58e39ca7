/*
 * Drives the topo editor end to end through Robolectric: picking an image from the main screen,
 * drawing and tapping routes, toolbar modes for holds, anchors and bolts, undo and redo, colour
 * choice, and the two-step image-then-info flow. The finished topo is saved and shown in the grid,
 * and editor state survives recreation. Most tests build an Editor, act through its mode, tap,
 * drag and click helpers, and then read the EditImage or the stored topos. The last three private
 * helpers build a shared location, run the info step to Done, and check toolbar icon tints.
 */
package org.solovyev.android.topomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.net.Uri;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditTopoActivityTest {

    @Test
    public void fabPicksImageAndOpensEditorWithNewTopo() throws Exception {
        // The FAB must start a chooser for result with request code 0 that wraps an
        // ACTION_OPEN_DOCUMENT for any image type.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(main);
        main.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(0, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A start for result is also recorded as a plain start, so the same chooser intent is
        // returned here too.
        assertEquals(chooser.intent, shadow.getNextStartedActivity());

        // A cancelled pick must start nothing, while a pick with data must open EditTopoActivity
        // with a new topo that holds the picked uri.
        shadow.receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivity());

        Uri uri = Editor.picture("picked.png");
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Intent edit = shadow.getNextStartedActivity();
        assertEquals(EditTopoActivity.class.getName(), edit.getComponent().getClassName());
        Topo topo = edit.getParcelableExtra("topo");
        assertTrue(topo.isNew());
        assertEquals(uri, topo.getImage());
        EditTopoActivity editor = Robolectric.buildActivity(EditTopoActivity.class, edit).setup().get();
        EditImage image = editor.findViewById(R.id.image);
        // The drawable loads asynchronously, so the pixel check runs only once it is set; (0.5,
        // 0.5) is the centre of the grey test picture.
        Editor.waitFor(() -> image.getDrawable() != null);
        Editor.assertShowsPicture(editor, image, 0.5f, 0.5f);
    }

    @Test
    public void dragDrawsSimplifiedRouteAndPinchStillZooms() throws Exception {
        Editor editor = new Editor(Editor.topo("draw.png"));
        EditImage image = editor.image();
        assertEquals(EditImage.Mode.DRAW_ROUTE, image.getMode());
        // The path has 21 points from x 0.1 to 0.9 in steps of 0.04 along y 0.5; point 10 (x 0.5)
        // is lifted to y 0.2 to make one peak.
        float[][] path = new float[21][];
        for (int i = 0; i <= 20; i++) {
            path[i] = new float[]{0.1f + i * 0.04f, 0.5f};
        }
        path[10][1] = 0.2f;
        editor.drag(path);
        List<Route> routes = image.getRoutes();
        assertEquals(1, routes.size());
        assertEquals(RouteType.PATH_DRAWN, routes.get(0).getType());
        Points points = routes.get(0).getPoints();
        // A straight line could shrink to its two ends, so at least 3 points leaves room for the
        // peak, and fewer than 21 shows the drawn points were thinned.
        assertTrue(points.size() >= 3 && points.size() < 21);
        assertEquals(0.1f, points.get(0).x, 0.01f);
        assertEquals(0.5f, points.get(0).y, 0.01f);
        assertTrue(editor.activity().findViewById(R.id.fab_undo).isEnabled());

        // A two-finger gesture in draw mode must zoom past 1.1 without adding a route.
        editor.pinch();
        assertTrue(image.getScale() > 1.1f);
        assertEquals(1, image.getRoutes().size());

        // Two taps in tap-route mode build a second route of type PATH_POINT with 2 points.
        editor.mode(R.id.menu_route, R.id.menu_tap_route);
        editor.tap(0.1f, 0.9f);
        editor.tap(0.3f, 0.9f);
        assertEquals(RouteType.PATH_POINT, image.getRoutes().get(1).getType());
        assertEquals(2, image.getRoutes().get(1).size());
        editor.mode(0, R.id.menu_eraser);
        // After two eraser taps at y 0.5, only the tapped route at y 0.9 is left.
        editor.tap(0.5f, 0.5f);
        editor.tap(0.9f, 0.5f);
        assertEquals(1, image.getRoutes().size());
        assertEquals(RouteType.PATH_POINT, image.getRoutes().get(0).getType());
    }

    @Test
    public void toolbarModesAddMarksAndATapNearAMarkRemovesIt() throws Exception {
        Editor editor = new Editor(Editor.topo("marks.png"));
        EditImage image = editor.image();
        // Each mark is placed in its own mode: plain, start and finish holds on y 0.2, then an
        // anchor and a bolt on y 0.6.
        editor.mode(R.id.menu_tap, R.id.menu_holds);
        editor.tap(0.2f, 0.2f);
        editor.mode(R.id.menu_tap, R.id.menu_holds_start);
        editor.tap(0.4f, 0.2f);
        editor.mode(R.id.menu_tap, R.id.menu_holds_finish);
        editor.tap(0.6f, 0.2f);
        editor.mode(R.id.menu_tap, R.id.menu_anchors);
        editor.tap(0.2f, 0.6f);
        editor.mode(R.id.menu_tap, R.id.menu_bolts);
        assertEquals(EditImage.Mode.TAP_BOLTS, image.getMode());
        editor.tap(0.4f, 0.6f);
        Toolbar toolbar = editor.activity().findViewById(R.id.toolbar);
        // The menu item that owns the active mode is tinted 0xFFE65100, and the other item is
        // tinted 0xFFB3B3B3.
        assertIcon(toolbar, R.id.menu_tap, R.drawable.ic_carabiner, 0xFFE65100);
        assertIcon(toolbar, R.id.menu_route, R.drawable.ic_gesture, 0xFFB3B3B3);
        Holds holds = image.getHolds();
        assertEquals(3, holds.size());
        assertEquals(HoldMeta.Type.START, holds.metaAt(1).getType());
        assertEquals(HoldMeta.Type.FINISH, holds.metaAt(2).getType());
        assertEquals(1, image.getAnchors().size());
        assertEquals(1, image.getBolts().size());

        // This tap lands 0.01 off the start hold while bolts mode is active, yet it removes that
        // hold; the remaining two keep their INTERMEDIATE and FINISH types in order.
        editor.tap(0.41f, 0.21f);
        assertEquals(2, holds.size());
        assertEquals(HoldMeta.Type.INTERMEDIATE, holds.metaAt(0).getType());
        assertEquals(HoldMeta.Type.FINISH, holds.metaAt(1).getType());
        // A tap on the anchor removes only the anchor, leaving the bolt.
        editor.tap(0.2f, 0.6f);
        assertEquals(0, image.getAnchors().size());
        assertEquals(1, image.getBolts().size());

        editor.mode(0, R.id.menu_pan);
        assertIcon(toolbar, R.id.menu_pan, R.drawable.ic_open_with, 0xFFE65100);
        // In pan mode neither a tap on empty space nor a tap on the finish hold changes any mark.
        editor.tap(0.8f, 0.8f);
        editor.tap(0.6f, 0.2f);
        assertEquals(2, holds.size());
        assertEquals(1, image.getBolts().size());
    }

    @Test
    public void undoAndRedoFollowEveryMarkAndRouteChange() throws Exception {
        Editor editor = new Editor(Editor.topo("undo.png"));
        EditImage image = editor.image();
        View undo = editor.activity().findViewById(R.id.fab_undo);
        View redo = editor.activity().findViewById(R.id.fab_redo);
        assertFalse(undo.isEnabled());
        assertFalse(redo.isEnabled());
        // Five undoable steps follow: a drawn route, a tapped route, an anchor, a hold, and a
        // second tap on the same spot that removes that hold.
        editor.drag(new float[][]{{0.1f, 0.1f}, {0.3f, 0.2f}, {0.5f, 0.1f}});
        editor.mode(R.id.menu_route, R.id.menu_tap_route);
        editor.tap(0.1f, 0.9f);
        editor.mode(R.id.menu_tap, R.id.menu_anchors);
        editor.tap(0.2f, 0.6f);
        editor.mode(R.id.menu_tap, R.id.menu_holds);
        editor.tap(0.6f, 0.6f);
        editor.tap(0.6f, 0.6f);
        assertTrue(image.getHolds().isEmpty());

        // One undo brings back the removed hold and enables redo.
        editor.click(R.id.fab_undo);
        assertEquals(1, image.getHolds().size());
        assertTrue(redo.isEnabled());
        // Four more undos reach the empty start, so undo turns off.
        for (int i = 0; i < 4; i++) {
            editor.click(R.id.fab_undo);
        }
        assertTrue(image.getHolds().isEmpty() && image.getAnchors().isEmpty() && image.getRoutes().isEmpty());
        assertFalse(undo.isEnabled());
        // Four redos restore both routes, the anchor and the hold; the fifth redo removes the hold
        // again and uses up the redo history.
        for (int i = 0; i < 4; i++) {
            editor.click(R.id.fab_redo);
        }
        assertEquals(2, image.getRoutes().size());
        assertEquals(1, image.getAnchors().size());
        assertEquals(1, image.getHolds().size());
        editor.click(R.id.fab_redo);
        assertTrue(image.getHolds().isEmpty());
        assertFalse(redo.isEnabled());
        assertTrue(undo.isEnabled());
        // a disabled button looks other than an enabled one
        assertNotEquals(((FloatingActionButton) undo).getBackgroundTintList().getColorForState(undo.getDrawableState(), 0),
                ((FloatingActionButton) redo).getBackgroundTintList().getColorForState(redo.getDrawableState(), 0));
    }

    @Test
    public void chosenColourRepaintsMarksUndoesAndIsSaved() throws Exception {
        Editor editor = new Editor(Editor.topo("colour.png"));
        EditImage image = editor.image();
        // The colour before any choice is kept, to check that undo returns to it.
        int defaultColour = image.getHoldColor();
        editor.mode(R.id.menu_tap, R.id.menu_anchors);
        editor.tap(0.5f, 0.5f);
        editor.mode(0, R.id.menu_color_picker);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        GridView grid = dialog.findViewById(com.jaredrummler.android.colorpicker.R.id.gridView);
        // Clicks the colour panel of grid cell 3 and then the dialog's OK; the idle afterwards
        // lets the choice reach the image.
        grid.getAdapter().getView(3, null, grid).findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_color_panel_view).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Editor.idle();
        // The expected hold colour is MATERIAL_COLORS[2] with its alpha set to 204. Comparing hex
        // strings makes a mismatch readable.
        int chosen = ColorUtils.setAlphaComponent(ColorPickerDialog.MATERIAL_COLORS[2], 204);
        assertEquals(Integer.toHexString(chosen), Integer.toHexString(image.getHoldColor()));
        assertEquals(1, image.getAnchors().size());

        // The colour change is one undo step: undo restores the default and redo restores the
        // choice.
        editor.click(R.id.fab_undo);
        assertEquals(defaultColour, image.getHoldColor());
        editor.click(R.id.fab_redo);
        assertEquals(chosen, image.getHoldColor());

        // Next moves to the info step and Done saves and finishes. Saving is asynchronous, so the
        // storage read waits until one topo exists.
        shadowOf(editor.activity()).clickMenuItem(R.id.next);
        shadowOf(editor.activity()).clickMenuItem(R.id.done);
        assertTrue(editor.activity().isFinishing());
        Editor.waitFor(() -> Editor.stored().size() == 1);
        assertEquals(chosen, Editor.stored().get(0).getMarks().getColor());
        assertEquals(1, Editor.stored().get(0).getMarks().getAnchors().size());
    }

    @Test
    public void nextShowsInfoWithGradesAndHomeGoesBackThenCloses() throws Exception {
        Editor editor = new Editor(Editor.topo("steps.png"));
        EditTopoActivity activity = editor.activity();
        shadowOf(activity).clickMenuItem(R.id.next);
        // Next switches layouts asynchronously, so the checks wait for the form to show.
        Editor.waitFor(() -> activity.findViewById(R.id.form_layout).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.add_info), activity.getSupportActionBar().getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.image_layout).getVisibility());
        assertEquals(EditImage.Mode.FREEZE, editor.image().getMode());
        SeekBar grade = activity.findViewById(R.id.grade_seekbar);
        String[] grades = activity.getResources().getStringArray(R.array.grades);
        // The seekbar's max is grades.length - 1, so every progress value indexes the grades
        // array; progress 5 must show grades[5].
        assertEquals(grades.length - 1, grade.getMax());
        grade.setProgress(5);
        assertEquals(grades[5], ((TextView) activity.findViewById(R.id.grade)).getText().toString());

        // Home on the info step goes back to the image step and drawing mode without finishing;
        // only a second Home closes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Editor.waitFor(() -> activity.findViewById(R.id.image_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.form_layout).getVisibility());
        assertEquals(EditImage.Mode.DRAW_ROUTE, editor.image().getMode());
        assertFalse(activity.isFinishing());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void doneInsertsOrUpdatesReusingLocationByCragAndGridReloads() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = main.findViewById(R.id.recycler);
        Topo first = Editor.topo("first.png");
        // Both topos get a location built by crag(), and the test then expects them to share one
        // stored location id.
        first.setLocation(crag());
        Editor editor = new Editor(first);
        editor.mode(R.id.menu_tap, R.id.menu_holds);
        editor.tap(0.5f, 0.5f);
        done(editor, "First");
        Editor.waitFor(() -> grid.getAdapter().getItemCount() == 1);
        Topo second = Editor.topo("second.png");
        second.setLocation(crag());
        done(new Editor(second), "Second");
        Editor.waitFor(() -> grid.getAdapter().getItemCount() == 2);

        List<Topo> stored = Editor.stored();
        assertEquals(1, stored.get(0).getMarks().getHolds().size());
        assertTrue(stored.get(0).hasLocation());
        assertEquals(stored.get(0).getLocation().getId(), stored.get(1).getLocation().getId());
        // 200 is the width of the PNG that Editor.picture writes.
        assertEquals(200, stored.get(0).toContentValue().getAsInteger("image_width").intValue());

        // Editing the stored first topo and renaming it must update that row, so the count stays 2
        // and grid cell 0 shows the new name after layout.
        done(new Editor(stored.get(0)), "Renamed");
        Editor.waitFor(() -> "Renamed".equals(Editor.stored().get(0).getName()));
        assertEquals(2, Editor.stored().size());
        Editor.waitFor(() -> "Renamed".equals(Editor.label(grid, 0)) && grid.getChildCount() == 2);
    }

    @Test
    public void recreatedEditorKeepsTopoMarksHistoryStepAndCoordinates() throws Exception {
        Topo topo = Editor.topo("recreate.png");
        // The info step is expected to show these coordinates as "45.500000, 6.250000".
        topo.setCoordinates(new Coordinates(45.5, 6.25));
        Editor editor = new Editor(topo);
        // Sets blue directly through the colour callback; the image stores it with alpha 204.
        editor.activity().onColorSelected(0, Color.BLUE);
        editor.mode(R.id.menu_tap, R.id.menu_holds_start);
        editor.tap(0.3f, 0.3f);
        editor.tap(0.6f, 0.3f);
        // Undo removes the second start hold and leaves redo enabled, so the history position must
        // survive recreation.
        editor.click(R.id.fab_undo);
        shadowOf(editor.activity()).clickMenuItem(R.id.next);
        Editor.idle();

        // Recreation must keep the info step, coordinates, the one START hold, the blue colour and
        // the enabled redo.
        editor.controller.recreate();
        EditTopoActivity activity = editor.activity();
        assertEquals(activity.getString(R.string.add_info), activity.getSupportActionBar().getTitle());
        assertEquals("45.500000, 6.250000", ((TextView) activity.findViewById(R.id.coordinates)).getText().toString());
        EditImage image = editor.image();
        assertEquals(1, image.getHolds().size());
        assertEquals(HoldMeta.Type.START, image.getHolds().metaAt(0).getType());
        assertEquals(ColorUtils.setAlphaComponent(Color.BLUE, 204), image.getHoldColor());
        assertTrue(activity.findViewById(R.id.fab_redo).isEnabled());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Back on the image step, redo restores the second hold. Three undos then remove both
        // holds and the colour change, returning to the default colour.
        editor.click(R.id.fab_redo);
        assertEquals(2, image.getHolds().size());
        editor.click(R.id.fab_undo);
        editor.click(R.id.fab_undo);
        editor.click(R.id.fab_undo);
        assertTrue(image.isDefaultHoldColor());
        done(editor, "Kept");
        Editor.waitFor(() -> Editor.stored().size() == 1);
        // With no holds and the default colour, the saved marks store colour 0.
        assertEquals(0, Editor.stored().get(0).getMarks().getHolds().size());
        assertEquals(0, Editor.stored().get(0).getMarks().getColor());
    }

    /**
     * Builds a location at 45, 6 named Crag. Each call makes a new object, so the shared location
     * id seen after saving comes from storage rather than from this helper.
     */
    private static Location crag() {
        Address address = new Address(Locale.ENGLISH);
        address.setFeatureName("Crag");
        address.setLatitude(45);
        address.setLongitude(6);
        return new Location(-1, address, 42);
    }

    /**
     * Runs the info step: Next, type the name, Done, and check that the activity closes. Saving
     * itself finishes asynchronously.
     */
    private static void done(Editor editor, String name) {
        shadowOf(editor.activity()).clickMenuItem(R.id.next);
        ((EditText) editor.activity().findViewById(R.id.name)).setText(name);
        shadowOf(editor.activity()).clickMenuItem(R.id.done);
        assertTrue(editor.activity().isFinishing());
    }

    /**
     * Checks that a toolbar item's icon comes from the given drawable resource and draws in the
     * given colour.
     */
    private static void assertIcon(Toolbar toolbar, int item, int icon, int color) {
        Drawable drawable = toolbar.getMenu().findItem(item).getIcon();
        assertEquals(icon, shadowOf(drawable).getCreatedFromResId());
        // Renders the icon at 24 by 24 and takes the last fully opaque pixel in scan order as its
        // colour. If no pixel is opaque, the colour stays 0 and the check fails unless 0 is
        // expected.
        Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 24, 24);
        drawable.draw(new Canvas(bitmap));
        int[] pixels = new int[24 * 24];
        bitmap.getPixels(pixels, 0, 24, 0, 0, 24, 24);
        int opaque = 0;
        for (int pixel : pixels) {
            opaque = Color.alpha(pixel) == 255 ? pixel : opaque;
        }
        assertEquals(Integer.toHexString(color), Integer.toHexString(opaque));
    }
}
