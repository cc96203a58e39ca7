/*
 * Lets a user mark up a zoomable image with holds, typed points such as anchors and bolts,
 * finger-drawn routes and one tapped point route. Every mark is stored in coordinates relative to
 * the bitmap and scaled back to pixels when drawn. The current Mode decides what a confirmed
 * single tap does in handleTap (remove the nearest hit mark, else add one) and whether
 * TouchPathTracker records the finger; a finished finger path comes back through onPathReady as a
 * simplified drawn route. Each edit made by taps or drawing is reported to a Listener, which can
 * also veto tap removals, while the setters used for restore and for loading Marks skip the add
 * and remove callbacks. CoordinateConverter must be prepared before converting and released
 * afterwards, and size and colour live in drawables rebuilt by initHolds.
 */
package org.solovyev.android.topomaker;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.solovyev.android.topomaker.graphics.PathSimplifier;

public class EditImage extends ImageViewTouch implements TouchPathTracker.Callback {
	private static final String TAG = "EditImage";
	/**
	 * Used when the theme's colorAccent cannot be read; it is opaque until makeDefaultHoldColor
	 * applies the hold alpha.
	 */
	public static final int DEFAULT_COLOR = Color.parseColor("#E65100");

	/**
	 * Alpha forced onto every hold colour: 204 of 255 is 80 percent opacity. setHoldColor
	 * reapplies it to any colour passed in, and listeners see colours raised back to 255.
	 */
	private final int mHoldColorAlpha = 204;

	/**
	 * Reads the theme during field initialisation, which runs after the super constructor, so
	 * getContext is already set.
	 */
	@ColorInt
	private int mHoldColor = makeDefaultHoldColor();

	/**
	 * Ring drawables per hold type; empty until initHolds first runs from init through
	 * setHoldSize.
	 */
	private final HoldDrawables mHoldDrawables = new HoldDrawables();
	/**
	 * Starts at 0, so the first setHoldSize call always counts as a change and builds all
	 * drawables.
	 */
	private int mHoldSize;

	@NonNull
	private final Holds mHolds = new Holds();
	/**
	 * Holds one entry per PointType once initDrawablePoints has run, and setPoints checks that it
	 * is filled. EnumMap iteration follows PointType declaration order, which is the order
	 * handleTap tests point types in.
	 */
	@NonNull
	private final Map<PointType, DrawablePoints> mDrawablePoints = new EnumMap<>(PointType.class);
	/**
	 * Finger-drawn routes in drawing order; the tapped point route is kept apart in mPointPath.
	 */
	@NonNull
	private final List<RoutePath> mDrawnPaths = new ArrayList<>();

	/**
	 * The single route built by tapping in TAP_ROUTE; always present, possibly empty.
	 */
	@NonNull
	private final RoutePath mPointPath = new RoutePath(new Route(RouteType.PATH_POINT));

	/**
	 * Never null: setListener swaps null for an EmptyListener.
	 */
	private Listener mListener = new EmptyListener();
	
	private Mode mMode = Mode.TAP_HOLDS;
	private final TouchPathTracker mTouchPathTracker = new TouchPathTracker(this);
	private final Paint mRoutePaint = new Paint();
	/**
	 * Reused by getPointBounds, so its contents are only valid until the next call.
	 */
	private final Rect mTmpRect = new Rect();
	/**
	 * Must be prepared before converting coordinates and released afterwards; each prepare in this
	 * class that returns true is followed by release, except where invalidatePoint reuses a
	 * caller's preparation.
	 */
	private final CoordinateConverter mCoordinateConverter = new CoordinateConverter(this);
    private final Matrix mPathMatrix = new Matrix();

	
	/**
	 * Sizes holds at 20 dp, which also builds every drawable and the route paint; without it
	 * HoldDrawables and mDrawablePoints would stay empty.
	 */
	private void init() {
        setHoldSize(dpsToPxs(20));
	}

	private void initDrawablePoints() {
		// Runs from initHolds, so mHoldSize and mHoldColor must already hold their new values.
		for (PointType type : PointType.values()) {
			// A new size or colour only rebuilds the icon: the points stay.
			final DrawablePoints old = mDrawablePoints.get(type);
			mDrawablePoints.put(type, new DrawablePoints(old == null ? new Points() : old.points, makeRoundIcon(type.icon)));
		}
	}

	@ColorInt
	private int makeDefaultHoldColor() {
		return ColorUtils.setAlphaComponent(readAccentColor(), mHoldColorAlpha);
	}

	@ColorInt
	private int readAccentColor() {
		TypedValue typedValue = new TypedValue();

		// Falls back to DEFAULT_COLOR when the attribute yields no colour; the TypedArray is
		// recycled before returning.
		TypedArray a = getContext().obtainStyledAttributes(typedValue.data, new int[] { R.attr.colorAccent });
		int color = a.getColor(0, DEFAULT_COLOR);
		a.recycle();
		return color;
	}

	/**
	 * Builds a hold-coloured ring of mHoldSize and, for a non-zero icon resource, layers the icon
	 * on top, tinted in the hold's RGB at alpha 170 and inset 2 dp from the ring's edge.
	 */
	@NonNull
	private Drawable makeRoundIcon(@DrawableRes int icon) {
		Drawable drawable = makeCircleDrawable(mHoldColor, mHoldSize);
		if (icon != 0) {
			@ColorInt int iconColor = Color.argb(170, Color.red(mHoldColor), Color.green(mHoldColor), Color.blue(mHoldColor));
			Drawable fg = AppCompatResources.getDrawable(getContext(), icon);
			DrawableCompat.setTint(fg, iconColor);
			int padding = dpsToPxs(2);
			drawable = new LayerDrawable(new Drawable[]{drawable, new InsetDrawable(fg, padding)});	
		}
		return drawable;
	}

	/**
	 * The ring stroke is a tenth of the diameter: a 40 px ring gets a 4 px stroke.
	 */
	@NonNull
	private static ShapeDrawable makeCircleDrawable(int color, int size) {
		return makeCircleDrawable(color, size, size / 10);
	}

	/**
	 * Bounds are centred on the origin, so callers translate the canvas to a point and the ring is
	 * drawn around it; for size 40 the bounds run from -20 to 20 on both axes. With stroke 0 and
	 * FILL style set afterwards, it paints a solid disc.
	 */
	@NonNull
	private static ShapeDrawable makeCircleDrawable(int color, int size, int strokeWidth) {
		ShapeDrawable sd = new ShapeDrawable(new OvalShape());
		sd.setBounds(-size / 2, -size / 2, size / 2, size / 2);
		Paint paint = sd.getPaint();
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(color);
		return sd;
	}

	/**
	 * Round joins and caps make each drawPoint call a dot and smooth the corners between route
	 * segments.
	 */
	private void initPathPaint(@NonNull Paint paint) {
		paint.setAntiAlias(true);
		paint.setColor(mHoldColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	public EditImage(Context context) {
		super(context, null);

		init();
	}

	public EditImage(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public EditImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	@NonNull
	public Mode getMode() {
		return mMode;
	}

	/**
	 * Marks are drawn only when the converter can be prepared; otherwise just the image appears.
	 */
	@Override
	protected void onDraw(@NonNull Canvas canvas) {
		super.onDraw(canvas);

		if (mCoordinateConverter.prepare()) {
            final CoordinateConverter.State state = mCoordinateConverter.getState();

			canvas.save();
            // After this translation a relative point p lands at state.bitmap.x * p.x,
            // state.bitmap.y * p.y; with a bitmap state of 800 x 600, p = (0.5, 0.25) is drawn
            // 400, 150 from the offset.
            canvas.translate(state.offset.x, state.offset.y);

            // draw holds
            for (int i = 0; i < mHolds.size(); i++) {
                drawHold(canvas, state.bitmap, mHolds.pointAt(i), mHolds.metaAt(i));
            }

            // draw points
            for (DrawablePoints drawablePoints : mDrawablePoints.values()) {
                drawablePoints.draw(canvas, state.bitmap, mHoldSize);
            }

            // draw paths
            final int stroke = mHoldSize / 4;
            mRoutePaint.setStrokeWidth(stroke);
            for (RoutePath drawnPath : mDrawnPaths) {
                drawPointPath(canvas, state.bitmap, drawnPath.getRoute());
            }

            // draw point path AFTER the paths to have it on the top of them
            drawPointPath(canvas, state.bitmap, mPointPath.getRoute());

            canvas.restore();

            // draw path of the finger
            mRoutePaint.setStrokeWidth(stroke);
            // Drawn after restore, in untranslated view coordinates, because the tracker's path is
            // built from touch event positions.
            canvas.drawPath(mTouchPathTracker.getPath(), mRoutePaint);

			mCoordinateConverter.release();
		}
	}

    /**
     * Joins each point to its predecessor with a line and dots the first and last points, so a
     * one-point route shows as a single dot and a two-point route as a line with both ends marked.
     */
    private void drawPointPath(@NonNull Canvas canvas, @NonNull PointF bitmapXY, @NonNull Route route) {
        final Points points = route.getPoints();
        for (int i = 0; i < points.size(); i++) {
            PointF p = points.get(i);
            PointF pred = null;
            if (i > 0) {
                pred = points.get(i - 1);
            }
            if (pred != null) {
                canvas.drawLine(bitmapXY.x * pred.x, bitmapXY.y * pred.y, bitmapXY.x * p.x, bitmapXY.y * p.y, mRoutePaint);
            }
            if (i == points.size() - 1 || i == 0) {
                // draw for the first point also
                canvas.drawPoint(bitmapXY.x * p.x, bitmapXY.y * p.y, mRoutePaint);
            }
        }
    }

	/**
	 * Picks the ring for the hold's type from HoldDrawables and centres it on the point.
	 */
	private void drawHold(@NonNull Canvas canvas, @NonNull PointF bitmapXY, @NonNull PointF p, @NonNull HoldMeta meta) {
		Drawable drawable = mHoldDrawables.get(meta.getType());
		drawPoint(canvas, bitmapXY, p, drawable);
	}

	private void drawPoint(@NonNull Canvas canvas, @NonNull PointF bitmapXY, @NonNull PointF p, @NonNull Drawable drawable) {
		canvas.save();

		canvas.translate(bitmapXY.x * p.x, bitmapXY.y * p.y);

		drawable.draw(canvas);
		canvas.restore();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		return new SavedState(super.onSaveInstanceState(), mHolds, getRoutes(), getPoints(), mMode, mHoldColor);
	}

	@NonNull
	private Map<PointType, Points> getPoints() {
		Map<PointType, Points> points = new EnumMap<>(PointType.class);
		for (Map.Entry<PointType, DrawablePoints> entry : mDrawablePoints.entrySet()) {
			points.put(entry.getKey(), entry.getValue().points);
		}
		return points;
	}

	@Override
	public void onRestoreInstanceState(Parcelable in) {
		if (!(in instanceof SavedState)) {
			// just go with default behavior
			super.onRestoreInstanceState(in);
		} else {
			final SavedState ss = (SavedState) in;
			super.onRestoreInstanceState(ss.getSuperState());

			// Cleared first because setRoutes requires an empty list.
			mDrawnPaths.clear();

			mHolds.set(ss.mHolds);

			// Fills the existing per-type Points; types missing from the saved map become empty.
			setPoints(ss.mPoints);

			setRoutes(ss.mRoutes);

			// Passes initial as false; the listener hears of it only when the restored mode
			// differs from the current one.
			setMode(ss.mMode, false);

			// A restored colour is no edit, so the listener (and the history) is not told.
			mHoldColor = ss.mHoldColor;
			// Rebuilds every drawable and the route paint in the restored colour.
			initHolds();
		}
	}

	/**
	 * Does nothing when the mode is unchanged, and then the listener is not called either.
	 */
	public void setMode(@NonNull Mode mode, boolean initial) {
		if (mMode != mode) {
			mMode = mode;

			switch (mMode) {
				case TAP_ANCHORS:
				case TAP_BOLTS:
				case TAP_HOLDS:
				case TAP_HOLDS_START:
				case TAP_HOLDS_FINISH:
				case TAP_ROUTE:
				case VIEW:
				case ERASE:
					// Tap modes keep panning, pinch zoom and double-tap zoom; the tracker is
					// stopped so no finger path is recorded.
					setScrollEnabled(true);
					setScaleEnabled(true);
					setDoubleTapEnabled(true);

					mTouchPathTracker.stop(); // just in case
					break;
				case FREEZE:
					// FREEZE locks the image in place.
					setScrollEnabled(false);
					setScaleEnabled(false);
					setDoubleTapEnabled(false);

					mTouchPathTracker.stop(); // just in case
					break;
				case DRAW_ROUTE:
					// Scrolling is off so a one-finger drag feeds the tracker instead of panning;
					// pinch zoom stays on.
					setScrollEnabled(false);
					setScaleEnabled(true);
					setDoubleTapEnabled(true);

					mTouchPathTracker.start();
					break;
			}

			mListener.onModeChanged(mMode, initial);
		}
	}

	@NonNull
	List<Route> getRoutes() {
		final List<Route> routes = new ArrayList<>(mDrawnPaths.size());
		for (RoutePath path : mDrawnPaths) {
			routes.add(path.getRoute());
		}
        Route route = mPointPath.getRoute();
        if (route.size() != 0) {
            routes.add(route);
        }
		return routes;
	}

    @NonNull
	Holds getHolds() {
		return mHolds;
	}
    
    @NonNull
    Points getAnchors() {
        return getAnchorDrawablePoints().points;
    }

    @NonNull
    private DrawablePoints getAnchorDrawablePoints() {
        return mDrawablePoints.get(PointType.ANCHOR);
    }

    @NonNull
    Points getBolts() {
        return getBoltDrawablePoints().points;
    }

    @NonNull
    private DrawablePoints getBoltDrawablePoints() {
        return mDrawablePoints.get(PointType.BOLT);
    }

    private void setPoints(@NonNull Map<PointType, Points> points) {
		Check.isTrue(!mDrawablePoints.isEmpty());
		for (Map.Entry<PointType, DrawablePoints> entry : mDrawablePoints.entrySet()) {
			Points newPoints = points.get(entry.getKey());
			DrawablePoints drawablePoints = entry.getValue();
			if (newPoints == null) {
				newPoints = new Points();
			}
			drawablePoints.set(newPoints);
		}
    }

    /**
     * Requires mDrawnPaths to be empty. PATH_DRAWN routes are appended; a PATH_POINT route
     * replaces mPointPath, so with several only the last remains; other types are ignored. No
     * listener calls are made.
     */
    void setRoutes(@NonNull List<Route> routes) {
        Check.isTrue(mDrawnPaths.isEmpty());
        for (Route route : routes) {
            switch (route.getType()) {
                case PATH_DRAWN:
                    mDrawnPaths.add(new RoutePath(route));
                    break;
                case PATH_POINT:
                    mPointPath.set(route);
                    break;
            }
        }
        invalidate();
    }
    
	/**
	 * Replaces the holds without listener calls.
	 */
	void setHolds(@NonNull Holds holds) {
        mHolds.set(holds);
		invalidate();
	}

    void set(@NonNull Marks marks) {
        // Cleared first to meet the precondition of setRoutes, and so that marks without a point
        // route leave none.
        mDrawnPaths.clear();
        mPointPath.set(new Route(RouteType.PATH_POINT));

        setRoutes(marks.getRoutes());
        setHolds(marks.getHolds());
        setAnchors(marks.getAnchors());
        setBolts(marks.getBolts());
        // A colour of 0 means the marks carry none, so the current colour stays; otherwise
        // setHoldColor applies the alpha and notifies the listener.
        int holdColor = marks.getColor();
        if (holdColor != 0) {
            setHoldColor(holdColor);
        }
    }

	/**
	 * Passing null installs an EmptyListener, which allows every removal.
	 */
	public void setListener(@Nullable Listener listener) {
		mListener = listener != null ? listener : new EmptyListener();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The tracker only draws while started (DRAW_ROUTE); the zoom view still gets every event,
		// so that two fingers keep scaling.
		if (mTouchPathTracker.onTouchEvent(event)) {
			invalidate();
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onSingleTapConfirmed(@NonNull MotionEvent e) {
		final boolean result;

		// In VIEW, FREEZE and DRAW_ROUTE (where the finger draws), or when the image has no
		// coordinates yet, taps only reach the zoom view. Otherwise the tap is handled and still
		// passed on.
		if (mMode == Mode.VIEW || mMode == Mode.FREEZE || mMode == Mode.DRAW_ROUTE || !mCoordinateConverter.prepare()) {
			result = super.onSingleTapConfirmed(e);
		} else {
			final PointF tap = new PointF();
			tap.set(mCoordinateConverter.toRelative(e.getX(), e.getY()));

			handleTap(tap);

			// Released only after handleTap, whose hit tests and invalidation use the prepared
			// converter.
			mCoordinateConverter.release();

			result = super.onSingleTapConfirmed(e);
		}

		return result;
	}

	/**
	 * Tries removal before adding, in a fixed order: nearest hold, then the first point type with
	 * a hit, then a point of the point route, then in ERASE a drawn route. A hold hit the listener
	 * refuses falls through to the later checks and may end in adding a mark. Only when nothing is
	 * removed and the tap is in range on both axes does the mode pick what to add; ERASE adds
	 * nothing.
	 */
	private void handleTap(@NonNull PointF tap) {
		Check.isTrue(mMode != Mode.DRAW_ROUTE);

		final int holdPosition = findHitPoint(tap, mHolds.getPoints());
		if (holdPosition >= 0 && mListener.allowRemoveHold(mHolds.metaAt(holdPosition))) {
			removeHold(holdPosition);
		} else {
			// Removes from the first type whose nearest point is hit, even if a later type has a
			// closer one.
			for (Map.Entry<PointType, DrawablePoints> entry : mDrawablePoints.entrySet()) {
				PointType type = entry.getKey();
				if (mListener.allowRemovePoint(type)) {
					final int pointPosition = findHitPoint(tap, entry.getValue().points);
					if (pointPosition >= 0) {
						removePoint(type, pointPosition);
						return;
					}
				}
			}
			if (mListener.allowRemoveRoutePoint()) {
                int routePointPosition = findHitPoint(tap, mPointPath.getRoute().getPoints());
                if (routePointPosition >= 0) {
                    removeRoutePoint(routePointPosition);
                    return;
                }
            }
            if (mMode == Mode.ERASE && mListener.allowRemoveRoute()) {
                int routePosition = findHitRoute(tap);
                if (routePosition >= 0) {
                    removeRoute(routePosition);
                    return;
                }
            }
			// Taps outside the range Route.inRange accepts on either axis add nothing.
			if (Route.inRange(tap.x) && Route.inRange(tap.y)) {
				switch (mMode) {
                    case TAP_ROUTE:
                        addRoutePoint(tap);
                        break;
					case TAP_HOLDS:
					case TAP_HOLDS_START:
					case TAP_HOLDS_FINISH:
						addHold(tap);
						break;
                    case TAP_BOLTS:
                        addPoint(PointType.BOLT, tap);
                        break;
					case TAP_ANCHORS:
						addPoint(PointType.ANCHOR, tap);
						break;
				}
			}
		}
	}

    /**
     * Appends at the end of the point route.
     */
    void addRoutePoint(PointF point) {
        addRoutePoint(point, mPointPath.size());
    }

    /**
     * Inserts at position, shifting later points, and reports that same position to the listener.
     */
    public void addRoutePoint(PointF point, int position) {
        mPointPath.add(position, point);
        mListener.onRoutePointAdded(point, position);
        invalidate();
    }

    /**
     * Returns the index of the point closest to hit among those within 16 dp on both axes, or -1
     * if none is. The slop is converted per axis to relative units, so the catch area is a box;
     * distances are compared squared. Offsets of (0.01, 0.02) and (0.02, 0) give 0.0005 and
     * 0.0004, so the second wins; a tie keeps the earlier index. Needs the converter prepared, as
     * handleTap ensures.
     */
    private int findHitPoint(@NonNull PointF hit, @NonNull Points points) {
		final int touchSlopParam = 16; // touch slop (width) in dps within which a touch hits a point

		final int diff = dpsToPxs(touchSlopParam);
		final PointF touchSlop = mCoordinateConverter.toRelativeSize(diff, diff);

		int minPoint = -1;
		float minDist = Float.MAX_VALUE;

		for (int i = 0; i < points.size(); i++) {
			PointF p = points.get(i);

			final float dx = Math.abs(p.x - hit.x);
			final float dy = Math.abs(p.y - hit.y);

			if (dx < touchSlop.x && dy < touchSlop.y) {
				float dist = Math.abs(dx * dx + dy * dy);
				if (dist < minDist) {
					minPoint = i;
					minDist = dist;
				}
			}
		}

		return minPoint;
	}

    /**
     * Only vertices count: a tap near the middle of a long segment but far from both ends hits
     * nothing. Picks the route whose nearest hit vertex is closest, keeping the lower index on a
     * tie.
     */
    private int findHitRoute(@NonNull PointF hit) {
        int minPath = -1;
        float minDist = Float.MAX_VALUE;

        for (int path = 0; path < mDrawnPaths.size(); path++) {
            RoutePath drawnPath = mDrawnPaths.get(path);
            final Points points = drawnPath.getRoute().getPoints();

            int hitPoint = findHitPoint(hit, points);
            if (hitPoint >= 0) {
                PointF p = points.get(hitPoint);
                final float dx = Math.abs(p.x - hit.x);
                final float dy = Math.abs(p.y - hit.y);

                float dist = Math.abs(dx * dx + dy * dy);
                if (dist < minDist) {
                    minPath = path;
                    minDist = dist;
                }
            }
        }

        return minPath;
    }

    /**
     * Reports the removed point, then repaints just the area around it.
     */
    private void removeHold(int position) {
        PointF removed = mHolds.remove(position);
        mListener.onHoldRemoved(removed);
        invalidateHold(removed);
    }

	/**
	 * Returns false without any callback when p is not present; the listener's allow methods are
	 * not consulted here.
	 */
	boolean removePoint(@NonNull PointType type, @NonNull PointF p) {
		DrawablePoints drawablePoints = mDrawablePoints.get(type);
		int position = drawablePoints.points.indexOf(p);
		if (position < 0) {
			return false;
		} else {
			removePoint(type, position);
			return true;
		}
	}

	void removePoint(@NonNull PointType type, int position) {
		DrawablePoints drawablePoints = mDrawablePoints.get(type);
		final PointF removed = drawablePoints.points.remove(position);
		mListener.onPointRemoved(type, removed);
		// Repaints only the area covered by this type's icon around the removed point.
		invalidatePoint(removed, drawablePoints.drawable);
	}

	boolean removeHold(@NonNull PointF p) {
		int position = mHolds.indexOf(p);
		if (position < 0) {
			return false;
		} else {
			removeHold(position);
			return true;
		}
	}

    /**
     * Repaints an area the size of a plain hold around the removed point.
     */
    void removeRoutePoint(int position) {
        PointF removed = mPointPath.remove(position);
        mListener.onRoutePointRemoved(removed, position);
        invalidateHold(removed);
    }

	public void addPoint(@NonNull PointType type, @NonNull PointF point) {
		DrawablePoints drawablePoints = mDrawablePoints.get(type);
		drawablePoints.points.add(point);
		mListener.onPointAdded(type, point);
		Log.d(TAG, "New point: " + point);
		invalidatePoint(point, drawablePoints.drawable);
	}

	/**
	 * Plain TAP_HOLDS stores null meta; TAP_HOLDS_START and TAP_HOLDS_FINISH tag the hold START or
	 * FINISH.
	 */
	void addHold(@NonNull PointF p) {
		mHolds.add(p, makeHoldMeta());
		mListener.onHoldAdded(p);
		Log.d(TAG, "New hold: " + p);
		invalidateHold(p);
	}

	@Nullable
	private HoldMeta makeHoldMeta() {
		HoldMeta meta;
		switch (mMode) {
			case TAP_HOLDS_START:
				meta = new HoldMeta(HoldMeta.Type.START);
				break;
			case TAP_HOLDS_FINISH:
				meta = new HoldMeta(HoldMeta.Type.FINISH);
				break;
			default:
				meta = null;
				break;
		}

		return meta;
	}

	/**
	 * Uses the INTERMEDIATE ring's bounds as the repaint area whatever the hold's type.
	 */
	private void invalidateHold(@NonNull PointF p) {
		invalidatePoint(p, mHoldDrawables.get(HoldMeta.Type.INTERMEDIATE));
	}

	/**
	 * Reuses a converter the caller already prepared without releasing it; otherwise prepares and
	 * releases its own. If it cannot prepare, the whole view is invalidated.
	 */
	private void invalidatePoint(@NonNull PointF p, @NonNull Drawable drawable) {
		if (mCoordinateConverter.isPrepared()) {
			invalidate(getPointBounds(p, drawable));
		} else {
			if (!mCoordinateConverter.prepare()) {
				invalidate();
			} else {
				invalidate(getPointBounds(p, drawable));
				mCoordinateConverter.release();
			}
		}
	}

	/**
	 * Truncates toward zero: 20 dp at density 1.5 is 30 px, and 1 dp at density 0.75 becomes 0.
	 */
	private int dpsToPxs(int value) {
		return dpsToPxs(value, getResources());
	}

	static int dpsToPxs(int value, @NonNull Resources res) {
		final DisplayMetrics dm = res.getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, dm);
	}

	/**
	 * Centres a rect of the drawable's size on the point's view position: a point at view (100,
	 * 200) and a 40 x 40 drawable give (80, 180, 120, 220). The rect is the shared mTmpRect, so
	 * use it before the next call.
	 */
	@NonNull
	private Rect getPointBounds(@NonNull PointF p, @NonNull Drawable drawable) {
		PointF viewHold = mCoordinateConverter.toView(p.x, p.y);

		int x = (int) viewHold.x;
		int y = (int) viewHold.y;

		final Rect holdBounds = drawable.getBounds();
		int holdWidth = holdBounds.width();
		int holdHeight = holdBounds.height();

		mTmpRect.set(x, y, x + holdWidth, y + holdHeight);
		mTmpRect.offset(-holdWidth / 2, -holdHeight / 2);

		return mTmpRect;
	}

    /**
     * Finds the drawn route by equals; returns false when none matches.
     */
    boolean removeRoute(@NonNull Route route) {
        int position = findPath(route);
        if (position < 0) {
            return false;
        } else {
            return removeRoute(position);
        }
    }

    /**
     * Always returns true; the index must be valid.
     */
    private boolean removeRoute(int position) {
        RoutePath removed = mDrawnPaths.remove(position);
        mListener.onRouteRemoved(removed.getRoute());
        invalidate();
        return true;
    }

    private int findPath(@NonNull Route route) {
        int i = 0;
        for (; i < mDrawnPaths.size(); i++) {
            RoutePath path = mDrawnPaths.get(i);
            if (path.getRoute().equals(route)) {
                return i;
            }
        }
        return -1;
    }
    
	/**
	 * Called by the tracker with a finished finger path in view pixels. When the view has a size
	 * the points are simplified with a 1 dp tolerance, then converted in place to relative
	 * coordinates and added as a PATH_DRAWN route, which notifies the listener. If the converter
	 * cannot be prepared the path is dropped.
	 */
	@Override
    public void onPathReady(@NonNull Path path, @NonNull List<PointF> points) {
        final float size = Math.max(getWidth(), getHeight());
        if (mCoordinateConverter.prepare()) {
            final List<PointF> simplified;
            if (size > 0) {
                float eps = dpsToPxs(1);
                // we simplify path to decrease the number of points
                simplified = PathSimplifier.simplify(points, eps, true);
                Log.d(TAG, "Original: " + points.size() + ", simplified: " + simplified.size() + ", eps=" + eps);
            } else {
                simplified = new ArrayList<>(points);
            }
            for (PointF p : simplified) {
                p.set(mCoordinateConverter.toRelative(p));
            }
            addRoute(new Route(RouteType.PATH_DRAWN, new Points(simplified)));
            mCoordinateConverter.release();
        }
    }

	/**
	 * Appends and notifies; unlike setRoutes it does not look at the route's type.
	 */
	void addRoute(@NonNull Route route) {
        mDrawnPaths.add(new RoutePath(route));
		mListener.onRouteAdded(route);
		invalidate();
	}

    /**
     * The Points object is kept and refilled by set rather than replaced, so the anchor icon stays
     * paired with it.
     */
    void setAnchors(@NonNull Points anchors) {
        getAnchorDrawablePoints().points.set(anchors);
        invalidate();
    }

    void setBolts(@NonNull Points bolts) {
        getBoltDrawablePoints().points.set(bolts);
        invalidate();
    }

	/**
	 * Pairs one point type's points with the single icon drawn at each of them.
	 */
	private static class DrawablePoints {
		@NonNull
		final Points points;

		@NonNull
		final Drawable drawable;

		private DrawablePoints(@NonNull Points points, @NonNull Drawable drawable) {
			this.points = points;
			this.drawable = drawable;
		}

		/**
		 * Resets the icon's bounds to a holdSize square centred on the origin before each pass,
		 * then translates to each point the way holds are placed.
		 */
		void draw(@NonNull Canvas canvas, @NonNull PointF bitmap, int holdSize) {
			drawable.setBounds(-holdSize / 2, -holdSize / 2, holdSize / 2, holdSize / 2);
			for (int i = 0; i < points.size(); i++) {
				final PointF p = points.get(i);

				canvas.save();

				canvas.translate(bitmap.x * p.x, bitmap.y * p.y);

				drawable.draw(canvas);
				canvas.restore();
			}
		}

		void set(@NonNull Points points) {
			this.points.set(points);
		}
	}

	/**
	 * Inner class: makeDrawable reads mHoldSize and mHoldColor, so init must run again after
	 * either changes. get returns null for every type before the first init.
	 */
	private class HoldDrawables {
		private Map<HoldMeta.Type, Drawable> mMap = new EnumMap<>(HoldMeta.Type.class);

		@Nullable
		Drawable get(@NonNull HoldMeta.Type type) {
			return mMap.get(type);
		}

		void init() {
			for (HoldMeta.Type type : HoldMeta.Type.values()) {
				mMap.put(type, makeDrawable(type));
			}
		}

		/**
		 * START is two rings, one of hold size and one 11/8 as wide; FINISH adds a filled disc of
		 * half size. With mHoldSize 40: 4 px strokes, rings of 40 and 55, centre disc 20. Every
		 * other type is a single ring.
		 */
		@NonNull
		private Drawable makeDrawable(HoldMeta.Type type) {
			final Drawable drawable;
			switch (type) {
				case START:
				case FINISH:
					int strokeWidth = mHoldSize / 10;
					ShapeDrawable inner = makeCircleDrawable(mHoldColor, mHoldSize, strokeWidth);
					ShapeDrawable outer = makeCircleDrawable(mHoldColor, mHoldSize * 11 / 8, strokeWidth);

					if (type == HoldMeta.Type.START) {
						drawable = new LayerDrawable(new Drawable[]{inner, outer});
					} else {
						ShapeDrawable center = makeCircleDrawable(mHoldColor, mHoldSize / 2, 0);
						center.getPaint().setStyle(Paint.Style.FILL);
						drawable = new LayerDrawable(new Drawable[]{inner, outer, center});
					}
					break;
				default:
					drawable = makeCircleDrawable(mHoldColor, mHoldSize);
			}

			return drawable;
		}
	}

	/**
	 * Parcel layout, which reading and writing must keep in step: super state, holds, routes, one
	 * Points entry per PointType in declaration order, mode ordinal, colour. Because the mode is
	 * stored by ordinal, reordering the Mode constants changes what saved state restores to.
	 */
	private static class SavedState extends View.BaseSavedState {

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		@NonNull
		private final Holds mHolds;
		@NonNull
		private final List<Route> mRoutes;
		@NonNull
		private final Map<PointType, Points> mPoints;
		@NonNull
		private final Mode mMode;
		@ColorInt
		private final int mHoldColor;

		SavedState(@NonNull Parcelable superState,
				   @NonNull Holds holds,
				   @NonNull List<Route> routes,
				   @NonNull Map<PointType, Points> points,
				   @NonNull Mode mode,
				   @ColorInt int holdColor) {
			super(superState);
			mHolds = holds;
			mRoutes = routes;
			mPoints = points;
			mMode = mode;
			mHoldColor = holdColor;
		}

		SavedState(@NonNull Parcel parcel) {
			super(parcel);
			mHolds = parcel.readParcelable(Holds.class.getClassLoader());

			mRoutes = new ArrayList<>();
			parcel.readTypedList(mRoutes, Route.CREATOR);

			mPoints = new EnumMap<>(PointType.class);
			for (PointType pointType : PointType.values()) {
				// A null entry means the type had no points when written, so it is left out of the
				// map and setPoints gives it an empty list.
				Points points = parcel.readParcelable(Points.class.getClassLoader());
				if (points != null) {
					mPoints.put(pointType, points);
				}
			}

			mMode = Mode.values()[parcel.readInt()];

			mHoldColor = parcel.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeParcelable(mHolds, flags);
			dest.writeTypedList(mRoutes);

			for (PointType pointType : PointType.values()) {
				// Writes null for a type missing from the map, keeping exactly one entry per type.
				dest.writeParcelable(mPoints.get(pointType), flags);
			}

			dest.writeInt(mMode.ordinal());

			dest.writeInt(mHoldColor);
		}
	}

	public int getHoldSize() {
		return mHoldSize;
	}

	/**
	 * Clamps to at least 20 px and, only on a real change, rebuilds the drawables, resizes the
	 * tracker and redraws. Marks are relative, so they keep their places.
	 */
	public void setHoldSize(int holdSize) {
		holdSize = Math.max(20, holdSize);
		if (mHoldSize != holdSize) {
			mHoldSize = holdSize;
			initHolds();
			mTouchPathTracker.init(mHoldSize);
			invalidate();
		}
	}

	/**
	 * Rebuilds hold rings, point icons and the route paint from the current mHoldSize and
	 * mHoldColor, so callers assign those first.
	 */
	private void initHolds() {
		mHoldDrawables.init();
		initDrawablePoints();
		initPathPaint(mRoutePaint);
	}

	@ColorInt
	public int getHoldColor() {
		return mHoldColor;
	}

	/**
	 * Compares against the theme accent with the hold alpha applied, read fresh on each call.
	 */
	public boolean isDefaultHoldColor() {
		return mHoldColor == makeDefaultHoldColor();
	}

	/**
	 * The incoming alpha is replaced by 204 before comparing, so colours differing only in alpha
	 * count as unchanged. The listener gets both colours at full alpha: an input of 0x80112233 is
	 * stored as 0xCC112233 and reported as 0xFF112233.
	 */
	public void setHoldColor(@ColorInt int holdColor) {
		holdColor = ColorUtils.setAlphaComponent(holdColor, mHoldColorAlpha);
		if (mHoldColor != holdColor) {
			@ColorInt int oldHoldColor = mHoldColor;
			mHoldColor = holdColor;
			initHolds();
			mListener.onHoldColorChanged(ColorUtils.setAlphaComponent(holdColor, 255), ColorUtils.setAlphaComponent(oldHoldColor, 255));
			invalidate();
		}
	}

	/**
	 * Edit callbacks fire after the change is made; the allow methods gate only removals made by
	 * taps in handleTap.
	 */
	interface Listener {

		void onModeChanged(@NonNull Mode mode, boolean initial);

		void onHoldAdded(@NonNull PointF hold);

		void onPointAdded(@NonNull PointType pointType, @NonNull PointF point);

		void onHoldRemoved(@NonNull PointF hold);

		void onPointRemoved(@NonNull PointType pointType, @NonNull PointF point);

		void onRouteRemoved(@NonNull Route route);

		void onRouteAdded(@NonNull Route route);

        void onRoutePointAdded(PointF point, int position);

        void onRoutePointRemoved(PointF point, int position);

		void onHoldColorChanged(@ColorInt int color, @ColorInt int oldHoldColor);

		boolean allowRemoveHold(@Nullable HoldMeta meta);
        
        boolean allowRemoveRoutePoint(); 
        
        boolean allowRemoveRoute();

		boolean allowRemovePoint(@NonNull PointType point);
	}

	/**
	 * Used when no listener is set: ignores every callback and allows every removal.
	 */
	private static class EmptyListener implements Listener {

		@Override
		public void onModeChanged(@NonNull Mode mode, boolean initial) {

		}

		@Override
		public void onHoldAdded(@NonNull PointF hold) {

		}

		@Override
		public void onPointAdded(@NonNull PointType pointType, @NonNull PointF point) {

		}

		@Override
		public void onHoldRemoved(@NonNull PointF hold) {

		}

		@Override
		public void onPointRemoved(@NonNull PointType pointType, @NonNull PointF point) {

		}

		@Override
		public void onRouteRemoved(@NonNull Route route) {

		}

		@Override
		public void onRouteAdded(@NonNull Route route) {

		}

        @Override
        public void onRoutePointAdded(PointF point, int position) {

        }

        @Override
        public void onRoutePointRemoved(PointF point, int position) {
            
        }

		@Override
		public void onHoldColorChanged(@ColorInt int color, @ColorInt int oldHoldColor) {

		}

		@Override
		public boolean allowRemoveHold(@Nullable HoldMeta meta) {
			return true;
		}

        @Override
        public boolean allowRemoveRoutePoint() {
            return true;
        }

        @Override
        public boolean allowRemoveRoute() {
            return true;
        }

		@Override
		public boolean allowRemovePoint(@NonNull PointType point) {
			return true;
		}
	}

	/**
	 * Each mode carries a drawable resource as icon; FREEZE has none and keeps 0.
	 */
	enum Mode {
		TAP_HOLDS(R.drawable.ic_stone),
		TAP_HOLDS_START(R.drawable.ic_person_pin),
		TAP_HOLDS_FINISH(R.drawable.ic_location_on),
		TAP_ANCHORS(R.drawable.ic_device_hub),
		TAP_BOLTS(R.drawable.ic_carabiner),
		DRAW_ROUTE(R.drawable.ic_gesture),
		TAP_ROUTE(R.drawable.ic_show_chart),
		ERASE(R.drawable.ic_eraser),
		VIEW(R.drawable.ic_open_with),
		FREEZE;

		@DrawableRes
		public final int icon;

		Mode() {
			this(0);
		}

		Mode(@DrawableRes int icon) {
			this.icon = icon;
		}
	}
}
