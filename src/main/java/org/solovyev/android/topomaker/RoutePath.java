package org.solovyev.android.topomaker;

import android.graphics.Path;
import android.graphics.PointF;

/**
 * Keeps an android Path in step with its route. Route changes must go through this class, or the
 * path no longer matches the points.
 */
class RoutePath {

	private final Route mRoute;
	private final Path mPath = new Path();

	RoutePath(Route route) {
		mRoute = route;
		rebuildPath();
	}

	private void rebuildPath() {
		mPath.reset();
		switch (mRoute.getType()) {
			case PATH_POINT:
				linearPath();
				break;
			case PATH_DRAWN:
				quadPath(mPath, mRoute.getPoints());
				break;
			default:
				Check.isTrue(false);
		}
	}

	private void linearPath() {
		for (PointF point : mRoute.getPoints()) {
			addPathPoint(point);
		}
	}

	// every odd point is a control point of a quadratic curve ending in the next point
	private static void quadPath(Path path, Points points) {
		final int size = points.size();
		for (int i = 0; i < size; i += i == 0 ? 1 : 2) {
			final PointF point = points.get(i);
			if (i == 0) {
				path.moveTo(point.x, point.y);
			} else if (i < size - 1) {
				final PointF next = points.get(i + 1);
				path.quadTo(point.x, point.y, next.x, next.y);
			} else {
				path.lineTo(point.x, point.y);
			}
		}
	}

	private void addPathPoint(PointF point) {
		if (!mPath.isEmpty()) {
			mPath.lineTo(point.x, point.y);
		} else {
			mPath.moveTo(point.x, point.y);
		}
	}

	Route getRoute() {
		return mRoute;
	}

	void add(int position, PointF point) {
		// The size is taken before the insert, so position equal to the old size means an append.
		// Appends to a point route extend the path; other inserts, and drawn routes, rebuild it.
		final int size = mRoute.size();
		mRoute.add(position, point);
		if (size != position || mRoute.getType() == RouteType.PATH_DRAWN) {
			rebuildPath();
		} else {
			addPathPoint(point);
		}
	}

	int size() {
		return mRoute.size();
	}

	PointF remove(int position) {
		final PointF result = mRoute.remove(position);
		rebuildPath();
		return result;
	}

	void set(Route route) {
		// Rebuilds only when the route reports that its points were replaced.
		if (mRoute.set(route)) {
			rebuildPath();
		}
	}
}
