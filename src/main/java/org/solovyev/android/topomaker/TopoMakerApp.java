package org.solovyev.android.topomaker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class TopoMakerApp extends Application {

    /**
     * Storage opens its database in the constructor, which must not run on the main thread. It is
     * started on a pool thread at launch; a main thread that asks for it earlier waits for a
     * thread of its own to build it rather than building it itself.
     */
    private final Lazy<Storage> mStorage = new Lazy<Storage>() {
        @NonNull
        @Override
        protected Storage make() {
            final FutureTask<Storage> task = new FutureTask<>(new Callable<Storage>() {
                @Override
                public Storage call() {
                    final Storage storage = new Storage(TopoMakerApp.this);
                    storage.addListener(mExporter);
                    return storage;
                }
            });
            if (Looper.myLooper() == Looper.getMainLooper()) {
                new Thread(task, "storage").start();
            } else {
                task.run();
            }
            try {
                return task.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new IllegalStateException(e);
            }
        }
    };

    private final Lazy<RequestQueue> mRequestQueue = new Lazy<RequestQueue>() {
        @NonNull
        @Override
        protected RequestQueue make() {
            return Volley.newRequestQueue(TopoMakerApp.this);
        }
    };

    private Exporter mExporter;

    @NonNull
    static TopoMakerApp get(@NonNull Context context) {
        return (TopoMakerApp) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mExporter = new Exporter(this);
        mStorage.async();
        new AppLifecycle(this).addListener(new AppLifecycle.Listener() {
            @Override
            public void onAppStateChanged(boolean foreground) {
                // A running export must survive the app going to the background; the service
                // drops the request when nothing is being exported.
                if (!foreground) {
                    ExportService.makeForeground(TopoMakerApp.this);
                }
            }
        });
    }

    @NonNull
    Storage storage() {
        return mStorage.get();
    }

    @NonNull
    Exporter exporter() {
        return mExporter;
    }

    @NonNull
    Lazy<RequestQueue> lazyRequestQueue() {
        return mRequestQueue;
    }

    static boolean hasPermissions(@NonNull Context context, @NonNull String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if some of the permissions were missing and all of them have been requested:
     * the answer comes to the activity's onRequestPermissionsResult with the given request code
     */
    static boolean requestMissingPermissions(@NonNull Activity activity, int requestCode, @NonNull String... permissions) {
        if (hasPermissions(activity, permissions)) {
            return false;
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
        return true;
    }

    /**
     * @return true if every wanted permission is among the granted ones of a permissions result
     */
    static boolean gotPermissions(@NonNull String[] permissions, @NonNull int[] grantResults, @NonNull String... wanted) {
        final List<String> all = Arrays.asList(permissions);
        for (String permission : wanted) {
            final int i = all.indexOf(permission);
            if (i < 0 || i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @NonNull
    static Intent makeShareChooserIntent(@NonNull Context context, @NonNull File file) {
        final Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".files", file);
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Intent.createChooser(intent, null);
    }
}
