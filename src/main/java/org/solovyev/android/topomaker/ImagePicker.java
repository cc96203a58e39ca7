/*
 * Lets the user pick an image document and reports either the chosen Uri or a cancel to a
 * Listener. create chooses the variant by platform level: from KitKat on it opens documents and
 * keeps read permission across restarts, while earlier levels use a plain content request with
 * nothing to persist. show starts a chooser with request code 0, and the owning activity must pass
 * its results to onActivityResult, which ignores other codes.
 */
package org.solovyev.android.topomaker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;

abstract class ImagePicker {
    protected final Activity mActivity;
    private final Listener mListener;

    private ImagePicker(@NonNull Activity activity, @NonNull Listener listener) {
        mActivity = activity;
        mListener = listener;
    }

    @NonNull
    static ImagePicker create(@NonNull Activity activity,
                              @NonNull Listener listener) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                new KitKatImagePicker(activity, listener) :
                new PreKitKatImagePicker(activity, listener);
    }

    void show() {
        final Intent intent = makeIntent();
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Request code 0 is the value onActivityResult filters on, so other requests the activity
        // starts need different codes.
        mActivity.startActivityForResult(Intent.createChooser(intent, null), 0);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            // A cancelled result, a missing intent and an intent without a Uri all count as a
            // cancel.
            if (resultCode == Activity.RESULT_CANCELED) {
                mListener.onCancelled();
            } else if (data == null) {
                mListener.onCancelled();
            } else {
                final Uri uri = data.getData();
                if (uri == null) {
                    mListener.onCancelled();
                } else {
                    // Permission is taken before the listener runs, so the listener gets a Uri
                    // whose permission is already held.
                    persistUri(uri);
                    mListener.onPicked(uri);
                }
            }
        }
    }

    @NonNull
    protected abstract Intent makeIntent();

    protected abstract void persistUri(@NonNull Uri uri);

    interface Listener {
        void onPicked(@NonNull Uri uri);

        void onCancelled();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static class KitKatImagePicker extends ImagePicker {
        KitKatImagePicker(@NonNull Activity activity, @NonNull Listener listener) {
            super(activity, listener);
        }

        @NonNull
        @Override
        protected Intent makeIntent() {
            final Intent result = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            // setFlags replaces any flags the intent had; show only adds a type and a category
            // afterwards.
            result.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            return result;
        }

        @Override
        protected void persistUri(@NonNull Uri uri) {
            final ContentResolver resolver = mActivity.getContentResolver();
            // Only read access is taken: the image is only read, and a read-only document grants
            // no more, so asking for write access too would throw.
            final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
            resolver.takePersistableUriPermission(uri, takeFlags);
        }
    }

    private static class PreKitKatImagePicker extends ImagePicker {
        PreKitKatImagePicker(@NonNull Activity activity, @NonNull Listener listener) {
            super(activity, listener);
        }

        @NonNull
        @Override
        protected Intent makeIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT);
        }

        /**
         * Kept empty, so onActivityResult reports the pick straight away.
         */
        @Override
        protected void persistUri(@NonNull Uri uri) {
        }
    }
}
