/*
 * Turns a topo into an image file on the IntentService worker thread and reports the result to the
 * app's Exporter on the main thread. post queues one topo. makeForeground asks the export in
 * progress to run as a foreground service with an ongoing notification. mCurrent and mForeground
 * are shared between onStartCommand on the main thread and onHandleIntent on the worker thread,
 * and both are guarded by the service's monitor. Each topo passes through onStartProcessing,
 * rasterizing, saving and then onFinishProcessing, in that order, because each step checks
 * mCurrent.
 */
package org.solovyev.android.topomaker;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ExportService extends IntentService {

    /*
    ** Instance fields
     */

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The topo being rasterized; it is null between exports.
     */
    private Topo mCurrent;
    /**
     * Once set, this stays true for the life of this service instance, so later exports reuse and
     * update the same ongoing notification.
     */
    private boolean mForeground;

    /*
    ** Public API
     */

    public ExportService() {
        super("exporter");
    }

    /**
     * The IntentService handles queued intents one at a time, in the order they arrive.
     */
    public static void post(Topo topo, Context context) {
        final Intent service = new Intent(context.getApplicationContext(), ExportService.class);
        service.putExtra("topo", topo);
        context.startService(service);
    }

    public static void makeForeground(Context context) {
        final Intent service = new Intent(context.getApplicationContext(), ExportService.class);
        service.putExtra("foreground", true);
        context.startService(service);
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // super queues the intent for the worker. The foreground flag is read here on the main
        // thread instead, so the request takes effect while a long export is still running.
        final int res = super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            final boolean foreground = intent.getBooleanExtra("foreground", false);
            if (foreground) synchronized (this) {
                // The request is ignored when no export is running or when the service is already
                // in the foreground.
                if (mCurrent != null && !mForeground) {
                    startForeground(R.id.notification_ongoing, makeNotification(mCurrent));
                    mForeground = true;
                }
            }
        }
        return res;
    }

    private Notification makeNotification(Topo topo) {
        // Makes sure the notification channel exists before the notification is built for it.
        Exporter.prepareNotificationManager(this);

        // Tapping the ongoing notification opens the topo being exported.
        final PendingIntent po = PendingIntent.getActivity(this, 0, ViewTopoActivity.makeOpenIntent(topo, this), 0);

        return new NotificationCompat.Builder(this, "export-topo-channel")
                .setContentTitle("Exporting an image for: " + Topo.getName(topo, this))
                .setSmallIcon(R.drawable.ic_notification_share)
                .setContentIntent(po)
                .build();
    }

    /*
    ** IntentService
     */

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final Topo topo = intent.getParcelableExtra("topo");
            // Foreground-only intents also reach this point, but they carry no topo, so they are
            // skipped here.
            if (topo != null) {
                onStartProcessing(topo);
                final Rasterizer rasterizer = new Rasterizer(topo, this);
                final Bitmap image = rasterizer.rasterize();
                // Both a failed rasterize and a failed save give a null file, which the Exporter
                // treats as a failed export.
                onFinishProcessing(topo, image == null ? null : saveBitmap(topo, image));
            }
        }
    }

    private void onFinishProcessing(final Topo topo, final File file) {
        final boolean foreground;
        synchronized (this) {
            Check.isTrue(mCurrent == topo);
            mCurrent = null;
            // The flag is copied under the lock because the runnable reads it later, on another
            // thread.
            foreground = mForeground;
        }

        final Exporter queue = TopoMakerApp.get(this).exporter();
        // The callback is posted to the main looper so the Exporter's queue and listeners are only
        // touched on the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                queue.onExported(topo, file, foreground);
            }
        });
    }

    private void onStartProcessing(Topo topo) {
        synchronized (this) {
            Check.isTrue(mCurrent == null);
            mCurrent = topo;

            // If an earlier export already made the service foreground, the ongoing notification
            // is replaced under the same id so it names the new topo.
            if (mForeground) {
                final NotificationManager nm = Exporter.getNotificationManager(this);
                nm.notify(R.id.notification_ongoing, makeNotification(mCurrent));
            }
        }
    }

    /*
    ** Implementation
     */

    @NonNull
    private ImageType readFileExtension(Topo topo) {
        // The output format follows the source image. The content resolver's MIME type is tried
        // first, then the extension in the URI string, then JPG as the default; for example,
        // image/png maps to "png" if ImageType recognises it.
        final Uri image = topo.getImage();

        // try to read it from mime-type first
        ImageType type = ImageType.fromFileExtension(getExtensionFromMimeType(image));
        if (type == null) {
            type = ImageType.fromFileExtension(getExtensionFromUrl(image));
            type = type != null ? type : ImageType.JPG;
        }

        return type;
    }

    private String getExtensionFromMimeType(Uri image) {
        final ContentResolver cr = getContentResolver();
        final String type = cr.getType(image);
        // An empty or missing MIME type skips the lookup and returns null, which sends the caller
        // to the URL fallback.
        return !TextUtils.isEmpty(type) ? MimeTypeMap.getSingleton().getExtensionFromMimeType(type) : null;
    }

    public static String getExtensionFromUrl(Uri image) {
        return MimeTypeMap.getFileExtensionFromUrl(image.toString());
    }

    @Nullable
    private File saveBitmap(Topo topo, Bitmap image) {
        final ImageType type = readFileExtension(topo);
        // The file goes into the path the Exporter's Scheduler later checks, so the next export of
        // an unchanged topo can reuse it.
        final File file = Exporter.getFile(this, topo, type);
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // Quality 100 gives the least lossy output for JPEG; Bitmap.compress ignores quality
            // for lossless PNG.
            image.compress(type.format, 100, fos);
            fos.flush();
            return file;
        } catch (FileNotFoundException e) {
            Log.e("ExportService", e.getMessage(), e);
            return null;
        } catch (IOException e) {
            Log.e("ExportService", e.getMessage(), e);
            return null;
        } finally {
            // The stream is closed on success and on both failure paths.
            Utils.close("ExportService", fos);
        }
    }

}
