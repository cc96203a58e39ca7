/*
 * Handles image exports for topos on the app side. export marks a topo as queued, tells the
 * listeners, then checks on one background thread for an image already in the cache. It reports a
 * cached image at once and otherwise hands the topo to ExportService, which calls onExported when
 * it finishes. onExported clears the queued mark and offers the result to the listeners first; if
 * none of them claims it, a share or failure notification is posted. As a storage listener it
 * deletes cached images when a topo changes or is deleted, on the same executor, so lookups and
 * deletions run in the order they were submitted.
 */
package org.solovyev.android.topomaker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class Exporter implements Storage.Listener {

    /*
    ** Instance fields
     */

    private final Context mContext;
    /**
     * Holds the ids of topos between export and onExported. Because it is a set, exporting the
     * same topo twice stores one id, and the first onExported removes it.
     */
    private final Set<Long> mQueued = new HashSet<>(2);
    private final List<Listener> mListeners = new ArrayList<>(2);
    /**
     * Runs one task at a time, so a cache lookup never overlaps a cleanup of the same files.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    /*
    ** Public API
     */

    Exporter(Context context) {
        mContext = context;
    }

    static File getFile(Context context, Topo topo, ImageType type) {
        // Shared by ExportService, which writes the file, and Scheduler, which looks for it; for
        // example, id 42 with extension "png" gives topo-42.png in the cache directory.
        return new File(context.getCacheDir(), makeFileName(topo, type));
    }

    private static String makeFileName(Topo topo, ImageType type) {
        return "topo-" + topo.getId() + "." + type.fileExtension;
    }

    void addListener(Listener listener) {
        // Adding the same listener twice, or removing one that is absent, fails the check.
        Check.isTrue(!mListeners.contains(listener));
        mListeners.add(listener);
    }

    void removeListener(Listener listener) {
        Check.isTrue(mListeners.contains(listener));
        mListeners.remove(listener);
    }

    void export(Topo topo) {
        // Expects a topo that is not new; its id names both the queue entry and the cache file.
        Check.isTrue(!topo.isNew());
        mQueued.add(topo.getId());

        for (Listener listener : mListeners) {
            listener.onQueued(topo);
        }

        // Uses this class's own single-thread executor instead of AsyncTask's default.
        new Scheduler(topo).executeOnExecutor(mExecutor);
    }

    void onExported(Topo topo, @Nullable File file, boolean showedNotification) {
        mQueued.remove(topo.getId());

        // A listener that returns true takes over the result, so no system notification is posted.
        if (!notifyListeners(topo, file, showedNotification)) {
            final NotificationManager nm = getNotificationManager(mContext);
            if (file != null) {
                // Tagging by file name, such as topo-42.png, keeps a separate share notification
                // per file and replaces the earlier one for the same file. Failures are tagged by
                // the bare id, so they never replace a success notification.
                nm.notify(file.getName(), R.id.notification_share, makeNotification(topo, file));
            } else {
                nm.notify(String.valueOf(topo.getId()), R.id.notification_share, makeFailedNotification(topo));
            }
        }
    }

    private Notification makeFailedNotification(Topo topo) {
        final Intent intent = ViewTopoActivity.makeOpenIntent(topo, mContext);
        final PendingIntent po = PendingIntent.getActivity(mContext, 0, intent, 0);

        return new NotificationCompat.Builder(mContext, "export-topo-channel")
                .setContentTitle("Image exporting failed: " + Topo.getName(topo, mContext))
                .setContentText("Click to try again")
                .setSmallIcon(R.drawable.ic_notification_warning)
                .setContentIntent(po)
                .setAutoCancel(true)
                .build();
    }

    private Notification makeNotification(Topo topo, File file) {
        final Intent intent = TopoMakerApp.makeShareChooserIntent(mContext, file);
        // The request code comes from the file name, so each file gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes the intent's extras when one is reused.
        final PendingIntent po = PendingIntent.getActivity(mContext, file.getName().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Builder(mContext, "export-topo-channel")
                .setContentTitle("Image is ready: " + Topo.getName(topo, mContext))
                .setContentText("Click to share it")
                .setSmallIcon(R.drawable.ic_notification_share)
                .setContentIntent(po)
                .setAutoCancel(true)
                .build();
    }

    static NotificationManager getNotificationManager(Context context) {
        // Returns the same result as prepareNotificationManager, so the channel is guaranteed to
        // exist here too.
        return prepareNotificationManager(context);
    }

    static NotificationManager prepareNotificationManager(Context context) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O; creating one that already exists is allowed, so this
        // can run before every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("export-topo-channel", "Export a topo", NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(channel);
        }

        return nm;
    }

    private boolean notifyListeners(Topo topo, @Nullable File file, boolean showedNotification) {
        boolean result = false;

        // Stops at the first listener that returns true, so later listeners are not called; with
        // no listeners it returns false.
        for (Listener listener : mListeners) {
            if (listener.onExported(topo, file, showedNotification)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /*
    ** Storage
     */

    @Override
    public void onTopoAdded(Topo topo) {
        // none
    }

    @Override
    public void onTopoChanged(Topo topo) {
        cleanupImage(topo);
    }

    private void cleanupImage(final Topo topo) {
        // All image types are deleted because the type used when saving is not recorded here; a
        // file that does not exist is simply skipped.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (ImageType type : ImageType.values()) {
                    final File file = getFile(mContext, topo, type);
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        });
    }

    @Override
    public void onTopoDeleted(Topo topo) {
        cleanupImage(topo);
    }

    /*
    ** Queued
     */

    boolean isQueued(Topo topo) {
        return mQueued.contains(topo.getId());
    }

    /*
    ** Inner classess
     */

    interface Listener {
        void onQueued(Topo topo);
        boolean onExported(Topo topo, @Nullable File file, boolean showedNotification);
    }

    /**
     * doInBackground runs on mExecutor's thread and onPostExecute runs on the main thread.
     */
    private class Scheduler extends AsyncTask<Void, Void, File> {
        private final Topo mTopo;

        private Scheduler(Topo topo) {
            mTopo = topo;
        }

        @Override
        protected File doInBackground(Void... args) {
            File file;
            // Types are tried in enum order, and the first regular file found wins.
            for (ImageType type : ImageType.values()) {
                file = tryFile(type);
                if (file != null) return file;
            }

            return null;
        }

        private File tryFile(ImageType type) {
            File file = getFile(mContext, mTopo, type);
            // A directory at that path counts as no file.
            if (!file.exists() || !file.isFile()) {
                file = null;
            }
            return file;
        }

        @Override
        protected void onPostExecute(File file) {
            if (file == null) {
                // No cached image exists, so the service renders one and later calls onExported
                // itself.
                ExportService.post(mTopo, mContext);
            } else {
                // The cached file is reported with false because no ongoing notification was shown
                // for it.
                onExported(mTopo, file, false);
            }
        }
    }
}
