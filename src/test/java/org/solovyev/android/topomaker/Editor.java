/*
 * Helpers that drive EditTopoActivity under Robolectric as a user would and wait for its
 * asynchronous work. An Editor owns the activity controller. mode clicks toolbar or popup items.
 * tap, drag and pinch turn bitmap fractions or view positions into MotionEvents sent to the
 * EditImage. Each helper ends by advancing the main looper so posted work runs before the caller
 * asserts. The static helpers write grey test PNGs, build topos from them, poll conditions while
 * idling the looper, read the stored topos, and read grid labels or window pixels.
 */
package org.solovyev.android.topomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Drives the editor the way a user does: intents, toolbar items, popups and touches. */
final class Editor {
    /**
     * Kept open for tests that recreate the activity; activity() always reads the current instance
     * from it.
     */
    final ActivityController<EditTopoActivity> controller;

    Editor(Topo topo) {
        // Wraps the topo in the same "topo" extra the main screen sends.
        this(new Intent(RuntimeEnvironment.getApplication(), EditTopoActivity.class).putExtra("topo", topo));
    }

    Editor(Intent intent) {
        controller = Robolectric.buildActivity(EditTopoActivity.class, intent).setup();
        // The image loads asynchronously, so the constructor returns only once a drawable is set
        // and no bitmap change is pending; touches mapped before that would use a wrong bitmap
        // rect.
        waitFor(() -> image().getDrawable() != null && !image().getBitmapChanged());
    }

    EditTopoActivity activity() {
        return controller.get();
    }

    EditImage image() {
        // Looked up on each call, because a recreated activity has a new view.
        return activity().findViewById(R.id.image);
    }

    static Uri picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A 200 by 150 grey PNG in the cache dir; tests rely on this width and colour.
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    static Topo topo(String name) throws Exception {
        Topo topo = new Topo();
        topo.setImage(picture(name));
        return topo;
    }

    static void idle() {
        // Advances the main looper by 10 ms and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /**
     * Polls up to 300 times, sleeping 20 ms of real time and then advancing the looper each round,
     * which lets background threads and main-looper callbacks both progress; the final assert
     * fails the test if the condition never held.
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Once the fades end, the window shows the grey of {@link #picture} at (x, y), in bitmap fractions. */
    static void assertShowsPicture(Activity activity, EditImage image, float x, float y) {
        // Advances one second of looper time so that fades have ended before the window is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        float[] p = toView(image, x, y);
        int[] at = new int[2];
        image.getLocationInWindow(at);
        // Maps the fraction to view coordinates and then adds the image's offset in the window to
        // find the pixel in the drawn decor view.
        int c = bitmap.getPixel(at[0] + (int) p[0], at[1] + (int) p[1]);
        for (int channel : new int[]{Color.red(c), Color.green(c), Color.blue(c)}) {
            // Grey has equal red, green and blue, so each channel is checked against its red
            // value, within 8.
            assertEquals(Color.red(Color.GRAY), channel, 8); // Glide decodes into RGB 565
        }
    }

    /** The label of a grid cell once laid out, or null. */
    static String label(RecyclerView grid, int position) {
        // Measures and lays out at exactly 480 by 800 so that children exist for the current
        // adapter items.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        View cell = grid.getChildAt(position);
        return cell == null ? null : ((TextView) cell.findViewById(R.id.label)).getText().toString();
    }

    /** The topos stored now, read through the app's storage. */
    static List<Topo> stored() {
        List<Topo> topos = new ArrayList<>();
        // A one-element array, so the anonymous callback can set the flag that waitFor polls.
        boolean[] done = {false};
        TopoMakerApp.get(RuntimeEnvironment.getApplication()).storage().load(new Storage.LoadCallback() {
            @Override
            public void onLoaded(Cursor cursor) {
                while (cursor.moveToNext()) {
                    topos.add(new Topo(cursor));
                }
                // If the load fails, onFailed leaves done false and waitFor ends in an assertion
                // failure.
                cursor.close();
                done[0] = true;
            }

            @Override
            public void onFailed() {
            }
        });
        waitFor(() -> done[0]);
        return topos;
    }

    /** Clicks a toolbar item; for a popup item, opens the popup of {@code popupOwner} first. */
    void mode(int popupOwner, int item) throws Exception {
        Toolbar toolbar = activity().findViewById(R.id.toolbar);
        // An owner of 0 means the item sits directly on the toolbar.
        if (popupOwner == 0) {
            toolbar.getMenu().performIdentifierAction(item, 0);
        } else {
            toolbar.getMenu().performIdentifierAction(popupOwner, 0);
            // Reads the activity's toolbar menu object and its private PopupMenu by reflection,
            // since the popup items cannot be reached through the toolbar menu.
            Object menu = EditTopoActivity.class.getDeclaredField("mToolbarMenu").get(activity());
            Field popup = menu.getClass().getDeclaredField("mContextMenu");
            popup.setAccessible(true);
            PopupMenu popupMenu = (PopupMenu) popup.get(menu);
            popupMenu.getMenu().performIdentifierAction(item, 0);
            // Dismissed so the popup does not stay open across later touches.
            popupMenu.dismiss();
        }
        idle();
    }

    /** Touch points are given in bitmap fractions. */
    private static float[] toView(EditImage image, float x, float y) {
        RectF rect = image.getBitmapRect();
        // For example, a bitmap rect from 10 to 210 wide maps x 0.5 to 10 + 0.5 * 200 = 110.
        return new float[]{rect.left + x * rect.width(), rect.top + y * rect.height()};
    }

    void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        float[] p = toView(image(), x, y);
        touch(down, MotionEvent.ACTION_DOWN, p);
        touch(down, MotionEvent.ACTION_UP, p);
        // Down and up share one time and position. The 500 ms advance lets callbacks the view
        // posted with a delay run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    void drag(float[][] path) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < path.length; i++) {
            // The first point is DOWN, the last is UP and every point between is MOVE. A path
            // needs at least two points to get both a DOWN and an UP.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == path.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            touch(down, action, toView(image(), path[i][0], path[i][1]));
        }
        idle();
    }

    /** Two fingers move apart across the middle of the view. */
    void pinch() {
        long down = SystemClock.uptimeMillis();
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The value 2 is ACTION_MOVE. The second finger comes down at step 1 and lifts at step 7,
        // and both down and pointer-up events carry pointer index 1.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, 2, 2, 2, 2, 2, MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Steps 0 and 8 carry only the first finger, and all other steps carry both.
            int count = i == 0 || i == 8 ? 1 : 2;
            MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
            for (int j = 0; j < count; j++) {
                props[j] = new MotionEvent.PointerProperties();
                props[j].id = j;
                coords[j] = new MotionEvent.PointerCoords();
                // The fingers sit at the view's centre, each offset by 90 + 10 * min(i, 6): 90 px
                // at step 0, 100 px at step 1 and 150 px from step 6, so their distance apart
                // grows from 200 to 300, a 1.5 ratio.
                coords[j].x = image().getWidth() / 2f + (j == 0 ? -1 : 1) * (90 + Math.min(i, 6) * 10);
                coords[j].y = image().getHeight() / 2f;
            }
            // Event times step by 20 ms from the shared down time.
            MotionEvent event = MotionEvent.obtain(down, down + i * 20, actions[i], count, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
            image().dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    private void touch(long down, int action, float[] p) {
        // A single-pointer event with no meta state, timed now but tied to the gesture's down
        // time.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p[0], p[1], 0);
        image().dispatchTouchEvent(event);
        event.recycle();
    }

    void click(int id) {
        View view = activity().findViewById(id);
        view.performClick();
        idle();
    }
}
