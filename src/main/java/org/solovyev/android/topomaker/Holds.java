/*
 * Holds an ordered list of points plus optional metadata per point, keyed by the point's position,
 * and moves both through Parcels and JSON. Metadata lives in a SparseArray whose keys must equal
 * the positions of their points, so add and remove keep the keys in step. The JSON form is the
 * points' own object with an extra "meta" object keyed by position, written only when some
 * metadata exists. Positions without metadata report HoldMeta.EMPTY.
 */
package org.solovyev.android.topomaker;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.solovyev.android.topomaker.json.Jsonable;

class Holds implements Parcelable, Jsonable {

    public static final Parcelable.Creator<Holds> CREATOR = new Parcelable.Creator<Holds>() {
        public Holds createFromParcel(Parcel in) {
            return new Holds(in);
        }

        public Holds[] newArray(int size) {
            return new Holds[size];
        }
    };
    private final Points mPoints;
    private final SparseArray<HoldMeta> mMeta;

    Holds() {
        mPoints = new Points();
        mMeta = new SparseArray<>();
    }

    private Holds(Parcel in) {
        // Read order must match writeToParcel: points first, then the metadata array.
        mPoints = in.readParcelable(Points.class.getClassLoader());
        mMeta = in.readSparseArray(HoldMeta.class.getClassLoader());
    }

    Holds(JSONObject from) throws JSONException {
        // Points are built before metadata because metaFromJson checks each key against
        // mPoints.size().
        mPoints = new Points(from);
        final JSONObject meta = from.optJSONObject("meta");
        mMeta = meta == null ? new SparseArray<>() : metaFromJson(meta);
    }

    static Holds maybeFromJson(JSONObject from) throws JSONException {
        return from == null ? new Holds() : new Holds(from);
    }

    private SparseArray<HoldMeta> metaFromJson(JSONObject from) throws JSONException {
        final SparseArray<HoldMeta> meta = new SparseArray<>();
        for (Iterator<String> i = from.keys(); i.hasNext(); ) {
            final String key = i.next();
            try {
                // Keys are decimal positions, e.g. "2" for the third point. A key that is not a
                // number, or whose value is not an object, is logged and skipped, and the other
                // entries are still read.
                final int pos = Integer.parseInt(key);
                Check.isTrue(pos >= 0 && pos < mPoints.size());
                meta.append(pos, new HoldMeta(from.getJSONObject(key)));
            } catch (JSONException | NumberFormatException e) {
                Log.e("Storage", e.getMessage(), e);
            }
        }
        return meta;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mPoints, flags);
        dest.writeSparseArray(mMeta);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject result = mPoints.toJson();
        if (mMeta.size() > 0) {
            result.put("meta", metaToJson());
        }
        return result;
    }

    private JSONObject metaToJson() {
        final JSONObject result = new JSONObject();
        for (int i = 0; i < mMeta.size(); i++) {
            try {
                final String key = String.valueOf(mMeta.keyAt(i));
                result.put(key, mMeta.valueAt(i).toJson());
            } catch (JSONException e) {
                Log.e("Storage", e.getMessage(), e);
            }
        }
        return result;
    }

    void add(PointF point, HoldMeta meta) {
        mPoints.add(point);
        if (meta != null) {
            // The new point is the last one, so its key is size minus one: with three points
            // already stored, the fourth gets key 3.
            mMeta.append(mPoints.size() - 1, meta);
        }
    }

    int size() {
        return mPoints.size();
    }

    PointF remove(int pos) {
        final PointF result = mPoints.remove(pos);
        // Drops the removed point's metadata, then shifts every key above pos down by one so each
        // entry still matches its point. For example, removing position 1 moves metadata at key 3
        // to key 2 and leaves key 0 alone.
        mMeta.remove(pos);
        for (int i = 0; i < mMeta.size(); i++) {
            final int key = mMeta.keyAt(i);
            if (key > pos) {
                final HoldMeta value = mMeta.valueAt(i);
                mMeta.removeAt(i);
                mMeta.append(key - 1, value);
            }
        }
        return result;
    }

    int indexOf(PointF point) {
        return mPoints.indexOf(point);
    }

    boolean set(Holds from) {
        boolean result = true;
        // Copying from itself would clear mMeta before reading it, so that case is skipped and
        // reported as false.
        if (this == from) {
            result = false;
        } else {
            mPoints.set(from.getPoints());
            mMeta.clear();
            for (int i = 0; i < from.mMeta.size(); i++) {
                // The HoldMeta objects are shared with from, not copied.
                mMeta.append(from.mMeta.keyAt(i), from.mMeta.valueAt(i));
            }
        }
        return result;
    }

    HoldMeta metaAt(int pos) {
        HoldMeta result = mMeta.get(pos);
        if (result == null) {
            result = HoldMeta.EMPTY;
        }
        return result;
    }

    Points getPoints() {
        return mPoints;
    }

    boolean isEmpty() {
        return size() == 0;
    }

    PointF pointAt(int pos) {
        return mPoints.get(pos);
    }
}
