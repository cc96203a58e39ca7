/*
 * An ordered, mutable list of PointF that Marks uses for anchors and bolts, with Parcel and JSON
 * forms. In JSON, x and y values go into two parallel arrays, xs and ys. Each entry is the float's
 * raw bit pattern stored as an int, so coordinates come back bit for bit; for example, 1.0f is
 * written as 1065353216. Equality and hashing delegate to the underlying list.
 */
package org.solovyev.android.topomaker;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.solovyev.android.topomaker.json.Jsonable;

public class Points implements Parcelable, Iterable<PointF>, Jsonable {
    public static final Creator<Points> CREATOR = new Creator<Points>() {
        @Override
        public Points createFromParcel(Parcel in) {
            return new Points(in);
        }

        @Override
        public Points[] newArray(int size) {
            return new Points[size];
        }
    };
    private final List<PointF> mPoints;

    private Points(Parcel in) {
        mPoints = in.createTypedArrayList(PointF.CREATOR);
    }

    Points(@NonNull JSONObject json) throws JSONException {
        final JSONArray xs = json.getJSONArray("xs");
        final JSONArray ys = json.getJSONArray("ys");
        // If the arrays differ in length, the extra entries in the longer one are ignored: 3 xs
        // and 2 ys give 2 points.
        final int size = Math.min(xs.length(), ys.length());
        mPoints = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            final float x = Float.intBitsToFloat(xs.getInt(i));
            final float y = Float.intBitsToFloat(ys.getInt(i));
            mPoints.add(new PointF(x, y));
        }
    }

    @NonNull
    static Points maybeFromJson(@Nullable JSONObject json) throws JSONException {
        // A missing section becomes an empty Points instead of null.
        return json == null ? new Points() : new Points(json);
    }

    /**
     * Wraps the given list as it is, so later changes made through this object also appear in that
     * list.
     */
    Points(List<PointF> points) {
        mPoints = points;
    }

    Points() {
        this(new ArrayList<PointF>(0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mPoints);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        final JSONArray xs = new JSONArray();
        final JSONArray ys = new JSONArray();
        for (int i = 0; i < mPoints.size(); i++) {
            final PointF point = mPoints.get(i);
            xs.put(i, Float.floatToIntBits(point.x));
            ys.put(i, Float.floatToIntBits(point.y));
        }
        json.put("xs", xs);
        json.put("ys", ys);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Points)) return false;

        Points that = (Points) o;

        return mPoints.equals(that.mPoints);
    }

    @Override
    public int hashCode() {
        return mPoints.hashCode();
    }

    void set(Points points) {
        // The list is cleared before the copy, so the argument must be a different object; passing
        // this would end with an empty list.
        mPoints.clear();
        mPoints.addAll(points.mPoints);
    }

    int indexOf(PointF point) {
        return mPoints.indexOf(point);
    }

    PointF remove(int position) {
        return mPoints.remove(position);
    }

    public int size() {
        return mPoints.size();
    }

    public void add(PointF point) {
        mPoints.add(point);
    }

    public void add(int position, PointF point) {
        mPoints.add(position, point);
    }

    PointF get(int position) {
        return mPoints.get(position);
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public Iterator<PointF> iterator() {
        return mPoints.iterator();
    }
}
