package org.solovyev.android.topomaker.graphics;

import android.graphics.PointF;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Drops the points of a polyline that lie within a tolerance of the line through their
 * neighbours. The result is a new list of the same point objects, first and last always kept.
 */
public final class PathSimplifier {

    private PathSimplifier() {
    }

    /**
     * @param tolerance      the largest distance, in the points' units, a dropped point may have
     *                       from the simplified line
     * @param highestQuality true runs Douglas-Peucker alone; false first drops points closer than
     *                       the tolerance to the last kept one, which is faster and rougher
     */
    @NonNull
    public static List<PointF> simplify(@NonNull List<PointF> points, float tolerance, boolean highestQuality) {
        if (points.size() <= 2) {
            return new ArrayList<>(points);
        }
        final float sqTolerance = tolerance * tolerance;
        final List<PointF> source = highestQuality ? points : simplifyRadialDistance(points, sqTolerance);
        final List<PointF> result = new ArrayList<>();
        result.add(source.get(0));
        simplifyDouglasPeucker(source, 0, source.size() - 1, sqTolerance, result);
        result.add(source.get(source.size() - 1));
        return result;
    }

    @NonNull
    private static List<PointF> simplifyRadialDistance(@NonNull List<PointF> points, float sqTolerance) {
        final List<PointF> result = new ArrayList<>();
        PointF prev = points.get(0);
        result.add(prev);
        for (int i = 1; i < points.size(); i++) {
            final PointF point = points.get(i);
            if (sqDistance(point, prev) > sqTolerance) {
                result.add(point);
                prev = point;
            }
        }
        if (prev != points.get(points.size() - 1)) {
            result.add(points.get(points.size() - 1));
        }
        return result;
    }

    /**
     * Adds the kept points strictly between first and last, in order.
     */
    private static void simplifyDouglasPeucker(@NonNull List<PointF> points, int first, int last,
                                               float sqTolerance, @NonNull List<PointF> result) {
        float maxSqDistance = sqTolerance;
        int index = -1;
        for (int i = first + 1; i < last; i++) {
            final float sqDistance = sqSegmentDistance(points.get(i), points.get(first), points.get(last));
            if (sqDistance > maxSqDistance) {
                index = i;
                maxSqDistance = sqDistance;
            }
        }
        if (index >= 0) {
            simplifyDouglasPeucker(points, first, index, sqTolerance, result);
            result.add(points.get(index));
            simplifyDouglasPeucker(points, index, last, sqTolerance, result);
        }
    }

    private static float sqDistance(@NonNull PointF a, @NonNull PointF b) {
        final float dx = a.x - b.x;
        final float dy = a.y - b.y;
        return dx * dx + dy * dy;
    }

    private static float sqSegmentDistance(@NonNull PointF p, @NonNull PointF a, @NonNull PointF b) {
        float x = a.x;
        float y = a.y;
        final float dx = b.x - x;
        final float dy = b.y - y;
        if (dx != 0 || dy != 0) {
            final float t = ((p.x - x) * dx + (p.y - y) * dy) / (dx * dx + dy * dy);
            if (t > 1) {
                x = b.x;
                y = b.y;
            } else if (t > 0) {
                x += dx * t;
                y += dy * t;
            }
        }
        final float ex = p.x - x;
        final float ey = p.y - y;
        return ex * ex + ey * ey;
    }
}
