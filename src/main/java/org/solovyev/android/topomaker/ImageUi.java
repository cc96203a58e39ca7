/*
 * Shows a topo's image in the bound image view, loading it with Glide while a progress bar stands
 * in, then swapping the two views. If loading fails, it shows a grey placeholder and a dialog
 * offering to pick another image. A pick stores the new Uri in the topo, saves it and reloads.
 * onCreate must run first, since it binds the views and sets the topo that the picker callback and
 * onTopoChanged rely on. The owning activity forwards results and destruction through
 * onActivityResult and onDestroy.
 */
package org.solovyev.android.topomaker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

class ImageUi {
    private final Activity mActivity;
    private final ImagePicker mImagePicker;
    @BindView(R.id.image)
    EditImage mImage;
    @BindView(R.id.progress_bar)
    ProgressBar mProgressBar;
    private Topo mTopo;
    private ChooseImageDialog mChooseImageDialog;

    ImageUi(@NonNull Activity activity) {
        mActivity = activity;
        mImagePicker = ImagePicker.create(mActivity, new ImagePicker.Listener() {
            @Override
            public void onPicked(@NonNull Uri uri) {
                // A pick that arrives before onCreate has set a topo is dropped.
                if (mTopo != null) {
                    mTopo.setImage(uri);
                    TopoMakerApp.get(mActivity).storage().save(mTopo);
                    // The progress bar is shown at once, so the old image is hidden while the new
                    // one loads.
                    showProgressViewNow();
                    reloadImage(mTopo);
                }
            }

            @Override
            public void onCancelled() {
            }
        });
    }

    private void showProgressViewNow() {
        // Running fades are cancelled first so they do not keep changing alpha after this fixed
        // state is set.
        mImage.animate().cancel();
        mImage.setVisibility(View.GONE);
        mProgressBar.animate().cancel();
        mProgressBar.setAlpha(1);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void reloadImage(Topo topo) {
        Glide.with(mActivity).load(topo.getImage()).fitCenter().listener(new ImageListener()).into(mImage);
    }

    private void openChooseImageDialog() {
        // At most one dialog is kept open: an earlier one is dismissed before the new one is made.
        closeChooseImageDialog();
        mChooseImageDialog = new ChooseImageDialog(mActivity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Only OK opens the picker; Cancel just lets the dialog close.
                    case AlertDialog.BUTTON_POSITIVE:
                        mImagePicker.show();
                        dialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clear the reference once the dialog is gone, so closeChooseImageDialog does not
                // dismiss it twice. A dialog closed for a newer one arrives here late and keeps it.
                if (mChooseImageDialog != null && mChooseImageDialog.mDialog == dialog) {
                    mChooseImageDialog = null;
                }
            }
        });
    }

    private void closeChooseImageDialog() {
        if (mChooseImageDialog != null) {
            mChooseImageDialog.close();
            mChooseImageDialog = null;
        }
    }

    void onCreate(Topo topo, @Nullable Bundle in) {
        mTopo = topo;
        ButterKnife.bind(this, mActivity);
        // Only on first creation are marks loaded from the topo and the progress bar faded in from
        // zero; the image is reloaded in both cases.
        if (in == null) {
            mImage.set(topo.getMarks());
            mProgressBar.setAlpha(0);
            mProgressBar.animate().alpha(1).setListener(null);
        }
        reloadImage(topo);
    }

    void onDestroy() {
        closeChooseImageDialog();
    }

    void onTopoChanged(@NonNull Topo topo) {
        // Ignored until onCreate has bound the views and stored a topo.
        if (mImage != null && mTopo != null) {
            Check.isTrue(mTopo.getId() == topo.getId());
            mImage.set(topo.getMarks());
            // The image is reloaded only when its Uri changed, while marks are refreshed on every
            // call.
            if (!mTopo.getImage().equals(topo.getImage())) {
                reloadImage(topo);
            }
            mTopo = topo;
        }
    }

    private void showImageView() {
        mImage.setAlpha(0f);
        mImage.setVisibility(View.VISIBLE);
        mImage.animate().cancel();
        mImage.animate().alpha(1).setListener(null);
        mProgressBar.animate().cancel();
        // The progress bar is hidden only after its fade-out ends, so it stays visible during the
        // cross-fade.
        mProgressBar.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    private void showImageViewNow() {
        mImage.animate().cancel();
        mImage.setVisibility(View.VISIBLE);
        mProgressBar.animate().cancel();
        mProgressBar.setVisibility(View.GONE);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        mImagePicker.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creating one opens the dialog at once, and both buttons report to the same click listener.
     */
    private static class ChooseImageDialog {
        private final Activity mActivity;
        private final AlertDialog mDialog;

        ChooseImageDialog(@NonNull Activity activity,
                          @NonNull DialogInterface.OnClickListener listener,
                          @NonNull DialogInterface.OnDismissListener dismissListener) {
            mActivity = activity;
            final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("Can't open image");
            builder.setMessage("Choose another image");
            builder.setPositiveButton(android.R.string.ok, listener);
            builder.setNegativeButton(android.R.string.cancel, listener);
            builder.setOnDismissListener(dismissListener);
            // The dialog is shown as soon as it is built.
            mDialog = builder.create();
            mDialog.show();
        }

        void close() {
            mDialog.dismiss();
        }
    }

    /**
     * Switches the views according to Glide's outcome for each request made by reloadImage.
     */
    private class ImageListener implements RequestListener<Uri, GlideDrawable> {
        @Override
        public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
            // Nothing is shown for an activity that is already finishing.
            if (!mActivity.isFinishing()) {
                mImage.setImageResource(R.drawable.ic_image_grey);
                showImageViewNow();
                openChooseImageDialog();
            }
            // Returning true keeps the grey placeholder: Glide's own handling would set the request's
            // (absent) error drawable over it.
            return true;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target,
                                       boolean isFromMemoryCache, boolean isFirstResource) {
            // An image from the memory cache appears at once, while one loaded from elsewhere
            // fades in.
            if (isFromMemoryCache) {
                showImageViewNow();
            } else {
                showImageView();
            }
            // Returning false lets Glide place the drawable into the image view.
            return false;
        }
    }
}
