/*
 * Renders a topo, meaning its photo with all marks drawn on top, into one Bitmap. The size starts
 * from the photo's pixel dimensions and is halved until half the free heap can hold it at 4 bytes
 * per pixel. An ExportEditImage is laid out at that size. Glide loads the photo into it on the
 * main thread while the calling thread waits up to 5 seconds, and the view is then drawn onto the
 * bitmap. If allocation runs out of memory, the whole render is retried at half the size.
 */
package org.solovyev.android.topomaker;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class Rasterizer {
    @NonNull
    private final Topo mTopo;
    @NonNull
    private final Context mContext;

    Rasterizer(@NonNull Topo topo, @NonNull Context context) {
        mTopo = topo;
        mContext = context.getApplicationContext();
    }

    @Nullable
    Bitmap rasterize() {
        // A Looper is prepared only on a thread that has none; the main thread already has its
        // own.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        Bitmap bitmap = null;
        final Point bitmapSize = calculateBitmapSize();
        if (bitmapSize != null) {
            // At most 4 attempts are made, and each OutOfMemoryError halves both sides: 4000x3000,
            // 2000x1500, 1000x750, 500x375, after which null is returned. A null result from a
            // timed-out image load ends the loop without a retry.
            for (int i = 0; i < 4; i++) {
                try {
                    bitmap = rasterize(bitmapSize);
                    break;
                } catch (OutOfMemoryError e) {
                    Log.w("Rasterizer", "OOM with size: x=" + bitmapSize.x + ", y=" + bitmapSize.y);
                    bitmapSize.x /= 2;
                    bitmapSize.y /= 2;
                }
            }
        }
        return bitmap;
    }

    /**
     * @param size bitmap size
     * @return null if bitmap can't be created
     */
    @Nullable
    private Bitmap rasterize(@NonNull Point size) throws OutOfMemoryError {
        final ExportEditImage view = new ExportEditImage(mContext);
        final Point viewSize = new Point(size);
        // Padding is added to the requested size so the area inside the padding is exactly that
        // size; for example, 1000x750 with 16px padding on each side gives a 1032x782 bitmap.
        viewSize.offset(view.getPaddingLeft() + view.getPaddingRight(), view.getPaddingTop() + view.getPaddingBottom());
        final Bitmap bitmap = createBitmap(viewSize);
        final DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // Hold size is scaled by how much larger the output is than the screen, using the smaller
        // of the two ratios. A 2160x3840 output on a 1080x1920 screen gives scale 2 and doubles
        // the hold size.
        final float widthScale = ((float) size.x) / dm.widthPixels;
        final float heightScale = ((float) size.y) / dm.heightPixels;
        final float scale = Math.min(widthScale, heightScale);
        final EditImage image = view.getEditImage();
        image.setHoldSize((int) (image.getHoldSize() * scale));
        image.set(mTopo.getMarks());
        // The first layout gives the view its final dimensions before Glide loads into it, so
        // fitCenter has a known size to scale to.
        layoutView(bitmap, view);
        final ImageListener imageListener = new ImageListener(image);
        // The load is posted to the main thread while this thread blocks on the listener. On the
        // main thread the posted load could not run until the wait timed out, so callers must use
        // a background thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Glide.with(mContext)
                        .load(mTopo.getImage())
                        .asBitmap()
                        .dontAnimate()
                        .fitCenter()
                        .listener(imageListener)
                        .into(image);
            }
        });
        boolean success = imageListener.await();
        final Bitmap result;
        if (!success) {
            Log.w("Rasterizer", "Can't wait longer for an image");
            result = null;
        } else {
            // The view is laid out again now that the image holds the loaded bitmap, then drawn
            // into the bitmap whose size was fixed above.
            layoutView(bitmap, view);
            final Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
            result = bitmap;
        }
        return result;
    }

    @NonNull
    private Bitmap createBitmap(@NonNull Point size) {
        try {
            final Bitmap result = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
            // A null result or a NullPointerException is rethrown as OutOfMemoryError, so the
            // retry loop in rasterize() halves the size as it does for any other allocation
            // failure.
            if (result == null) {
                throw new OutOfMemoryError("Bitmap is null");
            }
            return result;
        } catch (NullPointerException e) {
            throw new OutOfMemoryError(e.getMessage());
        }
    }

    private void layoutView(@NonNull Bitmap bitmap, @NonNull View view) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        view.measure(widthSpec, heightSpec);
        view.layout(0, 0, width, height);
    }

    @Nullable
    private Point calculateBitmapSize() {
        final Point result;
        final Point imageSize = readImageSize(mContext, mTopo.getImage());
        if (imageSize == null) {
            result = null;
        } else {
            // The budget in pixels is the free heap divided by 4 bytes per ARGB_8888 pixel, then
            // by 2. With 64 MiB free that is 8,388,608 pixels, so a 4000x3000 photo (12,000,000
            // pixels) is halved once to 2000x1500.
            final long availablePixelsPerBitmap = getAvailableMemory() / 4 / 2;
            result = new Point(imageSize);
            while (availablePixelsPerBitmap < result.x * result.y) {
                result.x /= 2;
                result.y /= 2;
            }
            Log.d("Rasterizer", "Allocating a bitmap: size=" + result.x + "x" + result.y + ", original=" + imageSize.x + "x" + imageSize.y);
        }
        return result;
    }

    @Nullable
    static Point readImageSize(@NonNull Context context, @NonNull Uri image) {
        final ContentResolver cr = context.getContentResolver();
        InputStream is = null;
        try {
            is = cr.openInputStream(image);
            if (is == null) {
                return null;
            }
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is decoded, so the dimensions are known without allocating the
            // photo's pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            return new Point(options.outWidth, options.outHeight);
        } catch (IOException e) {
            Log.e("Rasterizer", e.getMessage(), e);
            return null;
        } finally {
            Utils.close("Rasterizer", is);
        }
    }

    private long getAvailableMemory() {
        final Runtime runtime = Runtime.getRuntime();
        final long usedMemory = (runtime.totalMemory() - runtime.freeMemory());
        final long maxMemory = runtime.maxMemory();
        return maxMemory - usedMemory;
    }

    /**
     * Links Glide's callback on the main thread to the waiting rasterizing thread through a
     * one-shot latch; the flag records whether a bitmap arrived.
     */
    private static class ImageListener implements RequestListener<Uri, Bitmap> {
        private final CountDownLatch mLatch = new CountDownLatch(1);
        private final AtomicBoolean mResult = new AtomicBoolean();
        @NonNull
        private final EditImage mView;

        ImageListener(@NonNull EditImage view) {
            mView = view;
        }

        @Override
        public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource) {
            mResult.set(false);
            mLatch.countDown();
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Uri model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
            mResult.set(true);
            mView.setImageBitmap(resource);
            mLatch.countDown();
            return true;
        }

        boolean await() {
            final boolean result;
            try {
                // The return value of the wait is ignored. On a timeout the flag still holds its
                // initial false, so a timeout and a load failure both give false.
                mLatch.await(5, TimeUnit.SECONDS);
                result = mResult.get();
            } catch (InterruptedException e) {
                Log.e("Rasterizer", e.getMessage(), e);
                return false;
            }
            return result;
        }
    }
}
