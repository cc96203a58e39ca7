/*
 * Tests sharing a topo as a rendered image. Sharing queues ExportService; the tests run it by hand
 * and check the chooser and the PNG it produces. They also check that the cached file is reused,
 * that the service moves to the foreground once the app leaves, and that finished or failed
 * exports show notifications. runService, rasterizerWaits, shareItem, notification and sharedFile
 * let each test start the queued export, find the worker blocked on its image load, read menu
 * state, and map the shared uri back to a cache file.
 */
package org.solovyev.android.topomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.solovyev.android.topomaker.Editor.waitFor;
import static org.solovyev.android.topomaker.LocationUiTest.app;
import static org.solovyev.android.topomaker.ViewTopoActivityTest.image;
import static org.solovyev.android.topomaker.ViewTopoActivityTest.main;
import static org.solovyev.android.topomaker.ViewTopoActivityTest.openFromGrid;
import static org.solovyev.android.topomaker.ViewTopoActivityTest.save;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    @Before
    public void forgetCacheDirsOfEarlierTests() throws Exception {
        // FileProvider keeps its roots in a static map, which outlives each test's own data dir
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The static field is private, so reflection must make it accessible before reading it
        // with a null receiver.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Runs the export the share action queued; the worker thread waits for Glide on the main looper. */
    private static ServiceController<ExportService> runService() throws Exception {
        // The share action queues the service asynchronously, so the test waits for it to appear
        // before taking it.
        waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        Intent intent = shadowOf(app()).getNextStartedService();
        // The service starts with start id 1; the foreground test sends id 2 later.
        return Robolectric.buildService(ExportService.class, intent).create().startCommand(0, 1);
    }

    private static boolean rasterizerWaits() {
        for (StackTraceElement[] trace : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : trace) {
                // A frame in ImageListener.await on any thread means the export worker is blocked
                // waiting for its image load.
                if (e.getClassName().endsWith("Rasterizer$ImageListener") && e.getMethodName().equals("await")) return true;
            }
        }
        return false;
    }

    private static MenuItem shareItem(ViewTopoActivity view) {
        // Idles first so that enable or disable changes to the menu are applied before the item is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) view.findViewById(R.id.actionbar)).getMenu().findItem(R.id.menu_share);
    }

    private static Notification notification(String title) {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Matches by title prefix and returns the first notification that fits, or null.
            if (shadowOf(n).getContentTitle().toString().startsWith(title)) return n;
        }
        return null;
    }

    private static File sharedFile(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared uri must come from the app's FileProvider authority, and its last path
        // segment names the file in the cache dir.
        assertEquals(app().getPackageName() + ".files", uri.getAuthority());
        return new File(app().getCacheDir(), uri.getLastPathSegment());
    }

    @Test
    public void shareRasterizesMarksAndReusesTheCachedImage() throws Exception {
        Topo topo = save(image("wall.png"));
        ViewTopoActivity view = openFromGrid().get();
        shadowOf(view).clickMenuItem(R.id.menu_share);
        // The share item stays disabled while an export runs and is enabled again once the chooser
        // starts.
        assertFalse(shareItem(view).isEnabled());
        runService();
        waitFor(() -> shadowOf(view).peekNextStartedActivity() != null);
        File file = sharedFile(shadowOf(view).getNextStartedActivity());
        assertEquals(Exporter.getFile(app(), topo, ImageType.PNG), file);
        assertTrue(shareItem(view).isEnabled());

        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        int hold = 0;
        int dark = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int c = bitmap.getPixel(x, y);
                // the hold colour (#E65100 at alpha 204) over the white image
                if (Math.abs(Color.red(c) - 235) < 20 && Math.abs(Color.green(c) - 116) < 20 && Math.abs(Color.blue(c) - 51) < 20) hold++;
                if (Color.red(c) < 60 && Color.green(c) < 60 && Color.blue(c) < 60) dark++;
            }
        }
        assertTrue(hold > 10);
        assertTrue(dark > 10); // the QR placeholder

        // A second share must offer the same file straight away without queuing another export.
        shadowOf(view).clickMenuItem(R.id.menu_share);
        waitFor(() -> shadowOf(view).peekNextStartedActivity() != null);
        assertEquals(file, sharedFile(shadowOf(view).getNextStartedActivity()));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void exportGoesForegroundWhenTheAppLeavesAndNotifiesWhenReady() throws Exception {
        save(image("wall.png"));
        ActivityController<ViewTopoActivity> view = openFromGrid();
        shadowOf(view.get()).clickMenuItem(R.id.menu_share);
        waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        Intent export = shadowOf(app()).getNextStartedService();
        // Stopping both activities makes the app queue a second start of the service with the
        // "foreground" extra.
        main.pause().stop();
        view.pause().stop();
        Intent foreground = shadowOf(app()).getNextStartedService();
        assertTrue(foreground.getBooleanExtra("foreground", false));
        ServiceController<ExportService> service = Robolectric.buildService(ExportService.class, export).create().startCommand(0, 1);
        // no idling: the worker keeps waiting for its image load posted to the main looper
        for (int i = 0; i < 250 && !rasterizerWaits(); i++) {
            Thread.sleep(20);
        }
        // Delivers the foreground request as start id 2, after which the service must show the
        // ongoing notification.
        service.withIntent(foreground).startCommand(0, 2);
        assertEquals(R.id.notification_ongoing, shadowOf(service.get()).getLastForegroundNotificationId());

        // waitFor idles the main looper, which lets the image load finish and the export post its
        // ready notification.
        waitFor(() -> notification("Image is ready: Wall") != null);
        Notification ready = notification("Image is ready: Wall");
        // Tapping the ready notification opens a chooser to share the image.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(ready.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void unreadableImageNotifiesFailureThatReopensTheTopo() throws Exception {
        // The saved topo points at a file that is never written, so the export cannot read its
        // image.
        save(new File(app().getCacheDir(), "missing.png"));
        ViewTopoActivity view = openFromGrid().get();
        shadowOf(view).clickMenuItem(R.id.menu_share);
        runService();
        waitFor(() -> notification("Image exporting failed: Wall") != null);
        // Tapping the failure notification opens ViewTopoActivity again, and the share item is
        // enabled for another try.
        Intent reopen = shadowOf(notification("Image exporting failed: Wall").contentIntent).getSavedIntent();
        assertEquals(ViewTopoActivity.class.getName(), reopen.getComponent().getClassName());
        assertTrue(shareItem(view).isEnabled());
    }
}
