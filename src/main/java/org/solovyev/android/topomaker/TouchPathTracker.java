package org.solovyev.android.topomaker;

import android.graphics.Path;
import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a one-finger drag into a path while started. A second finger abandons the path, so that
 * pinch zoom can go on. Points and path are in view pixels.
 */
class TouchPathTracker {

    interface Callback {
        void onPathReady(@NonNull Path path, @NonNull List<PointF> points);
    }

    @NonNull
    private final Callback mCallback;
    private final Path mPath = new Path();
    private final List<PointF> mPoints = new ArrayList<>();
    private boolean mStarted;
    private boolean mTracking;
    /**
     * A move shorter than this, in pixels, adds no point.
     */
    private float mTolerance;

    TouchPathTracker(@NonNull Callback callback) {
        mCallback = callback;
    }

    /**
     * The tolerance follows the size of the marks: a tenth of it.
     */
    void init(int holdSize) {
        mTolerance = holdSize / 10f;
    }

    void start() {
        mStarted = true;
    }

    void stop() {
        mStarted = false;
        reset();
    }

    @NonNull
    Path getPath() {
        return mPath;
    }

    /**
     * @return true if the event changed the path
     */
    boolean onTouchEvent(@NonNull MotionEvent event) {
        if (!mStarted) {
            return false;
        }
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                reset();
                mTracking = true;
                mPath.moveTo(x, y);
                mPoints.add(new PointF(x, y));
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mTracking && event.getPointerCount() == 1) {
                    final PointF last = mPoints.get(mPoints.size() - 1);
                    if (Math.abs(x - last.x) >= mTolerance || Math.abs(y - last.y) >= mTolerance) {
                        // The path curves through the midpoints, with the touch points as controls.
                        mPath.quadTo(last.x, last.y, (x + last.x) / 2, (y + last.y) / 2);
                        mPoints.add(new PointF(x, y));
                        return true;
                    }
                }
                return false;
            case MotionEvent.ACTION_UP:
                if (mTracking && mPoints.size() > 1) {
                    final Path path = new Path(mPath);
                    path.lineTo(x, y);
                    final List<PointF> points = new ArrayList<>(mPoints);
                    reset();
                    mCallback.onPathReady(path, points);
                } else {
                    reset();
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                final boolean tracking = mTracking;
                reset();
                return tracking;
            default:
                return false;
        }
    }

    private void reset() {
        mTracking = false;
        mPath.reset();
        mPoints.clear();
    }
}
