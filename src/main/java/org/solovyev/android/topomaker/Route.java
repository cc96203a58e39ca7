/*
 * Pairs a RouteType with a Points list and serializes the pair two ways: to a Parcel as the type
 * ordinal followed by the points, and to JSON as the points object with an optional "type" key.
 * Editing calls (add, remove, set) are passed on to the shared Points instance. RoutePath calls
 * them and then decides whether to rebuild its drawing path.
 */
package org.solovyev.android.topomaker;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;
import org.solovyev.android.topomaker.json.Json;
import org.solovyev.android.topomaker.json.Jsonable;

class Route implements Parcelable, Jsonable {

	/**
	 * Rebuilds a route from the object that toJson produces.
	 */
	public static final Json.Creator<Route> CREATOR_JSON = new Json.Creator<Route>() {
		@Override
		public Route create(JSONObject json) throws JSONException {
			return new Route(json);
		}
	};
	public static final Parcelable.Creator<Route> CREATOR = new Parcelable.Creator<Route>() {
		@Override
		public Route createFromParcel(Parcel in) {
			return new Route(in);
		}

		@Override
		public Route[] newArray(int size) {
			return new Route[size];
		}
	};
	private final RouteType mType;
	private final Points mPoints;

	private Route(Parcel in) {
		// Reads the fields in the order writeToParcel writes them: the type ordinal first, then
		// the points.
		this(RouteType.values()[in.readInt()], in.<Points>readParcelable(Points.class.getClassLoader()));
	}

	Route(RouteType type, Points points) {
		mType = type;
		mPoints = points;
	}

	Route(RouteType type) {
		this(type, new Points());
	}

	Route(JSONObject json) throws JSONException {
		// A missing "type" key falls back to ordinal 0 (PATH_POINT), which matches toJson leaving
		// the key out for that ordinal; an ordinal outside RouteType throws
		// ArrayIndexOutOfBoundsException.
		mType = RouteType.values()[json.optInt("type", 0)];
		mPoints = new Points(json);
	}

	static boolean inRange(float xy) {
		// Closed interval check: 0 and 1 pass, while -0.01 and 1.01 fail.
		return xy >= 0 && xy <= 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The ordinal is what gets stored, so the meaning of saved data depends on the order of
		// the RouteType constants.
		dest.writeInt(mType.ordinal());
		dest.writeParcelable(mPoints, flags);
	}

	@Override
	public JSONObject toJson() throws JSONException {
		final JSONObject result = mPoints.toJson();
		final int type = mType.ordinal();
		// the default type is not stored
		if (type != 0) {
			result.put("type", type);
		}
		return result;
	}

	@Override
	public int hashCode() {
		int result = mType.hashCode();
		result = 31 * result + mPoints.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Route route = (Route) o;

		return mType == route.mType && mPoints.equals(route.mPoints);
	}

	void add(int position, PointF point) {
		mPoints.add(position, point);
	}

	int size() {
		return mPoints.size();
	}

	PointF remove(int position) {
		return mPoints.remove(position);
	}

	boolean set(Route that) {
		// Both routes must have the same type, because only the points are copied. The method
		// returns false when that is this same object, so RoutePath.set skips its rebuild.
		Check.isTrue(mType == that.mType);
		boolean result = false;
		if (this != that) {
			mPoints.set(that.getPoints());
			result = true;
		}
		return result;
	}

	Points getPoints() {
		return mPoints;
	}

	RouteType getType() {
		return mType;
	}
}
