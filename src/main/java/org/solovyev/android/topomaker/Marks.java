/*
 * Holds everything drawn over a topo's image: holds, routes, anchor points, bolt points and a
 * colour. It is passed around as a Parcelable and stored as a JSON object whose sections are all
 * optional. Reading JSON turns a missing section into an empty one and a missing colour into 0,
 * while toJson leaves out empty sections and a zero colour, so the two forms round-trip. The
 * setters copy into the existing containers instead of replacing them, so references returned by
 * the getters stay live.
 */
package org.solovyev.android.topomaker;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.solovyev.android.topomaker.json.Json;
import org.solovyev.android.topomaker.json.Jsonable;

class Marks implements Parcelable {
    public static final Parcelable.Creator<Marks> CREATOR = new Parcelable.Creator<Marks>() {
        @Override
        public Marks createFromParcel(Parcel in) {
            return new Marks(in);
        }

        @Override
        public Marks[] newArray(int size) {
            return new Marks[size];
        }
    };
    private final Holds mHolds;
    private final List<Route> mRoutes;
    private final Points mAnchors;
    private final Points mBolts;
    private int mColor;

    /**
     * Fields must be read in exactly the order writeToParcel writes them: holds, routes, anchors,
     * bolts, colour.
     */
    private Marks(Parcel in) {
        mHolds = in.readParcelable(Holds.class.getClassLoader());
        mRoutes = in.createTypedArrayList(Route.CREATOR);
        mAnchors = in.readParcelable(Points.class.getClassLoader());
        mBolts = in.readParcelable(Points.class.getClassLoader());
        mColor = in.readInt();
    }

    Marks(@NonNull JSONObject json) throws JSONException {
        mHolds = Holds.maybeFromJson(json.optJSONObject("holds"));
        final JSONArray routes = json.optJSONArray("routes");
        // A missing routes array gives an empty list, so mRoutes is never null.
        mRoutes = routes == null ? new ArrayList<Route>(0) : Json.fromJson(routes, Route.CREATOR_JSON);
        mAnchors = Points.maybeFromJson(json.optJSONObject("anchors"));
        mBolts = Points.maybeFromJson(json.optJSONObject("bolts"));
        mColor = json.optInt("color");
    }

    Marks() {
        mHolds = new Holds();
        mRoutes = new ArrayList<>(0);
        mAnchors = new Points();
        mBolts = new Points();
        mColor = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mHolds, flags);
        dest.writeTypedList(mRoutes);
        dest.writeParcelable(mAnchors, flags);
        dest.writeParcelable(mBolts, flags);
        dest.writeInt(mColor);
    }

    @NonNull
    JSONObject toJson() {
        final boolean hasHolds = !mHolds.isEmpty(),
                hasRoutes = !mRoutes.isEmpty(),
                hasAnchors = !mAnchors.isEmpty(),
                hasBolts = !mBolts.isEmpty();
        final JSONObject json = new JSONObject();
        maybePutJson(json, hasHolds, mHolds, "holds");
        // If writing the routes fails, the error is logged and the key is left out; the rest of
        // the object is still written.
        if (hasRoutes) {
            try {
                json.put("routes", Json.toJson(mRoutes));
            } catch (JSONException e) {
                Log.e("Storage", e.getMessage(), e);
            }
        }
        maybePutJson(json, hasAnchors, mAnchors, "anchors");
        maybePutJson(json, hasBolts, mBolts, "bolts");
        // optInt also returns 0 for a missing key, so a zero colour does not need to be stored.
        if (mColor != 0) {
            try {
                json.put("color", mColor);
            } catch (JSONException e) {
                Log.e("Storage", e.getMessage(), e);
            }
        }
        return json;
    }

    /**
     * The flag alone decides whether the section is written.
     */
    private void maybePutJson(@NonNull JSONObject json, boolean hasItems, @NonNull Jsonable jsonable, @NonNull String name) {
        if (hasItems) {
            try {
                json.put(name, jsonable.toJson());
            } catch (JSONException e) {
                Log.e("Storage", e.getMessage(), e);
            }
        }
    }

    @NonNull
    List<Route> getRoutes() {
        return mRoutes;
    }

    void setRoutes(@NonNull List<Route> routes) {
        // Copies into the existing list. Passing the list returned by getRoutes would clear it
        // before the copy and leave it empty.
        mRoutes.clear();
        mRoutes.addAll(routes);
    }

    @NonNull
    Holds getHolds() {
        return mHolds;
    }

    @NonNull
    Points getAnchors() {
        return mAnchors;
    }

    @NonNull
    Points getBolts() {
        return mBolts;
    }

    void setHolds(@NonNull Holds holds) {
        mHolds.set(holds);
    }

    void setAnchors(@NonNull Points anchors) {
        // Points.set clears its own list before copying from the argument, so setting a Points
        // onto itself would empty it; this check rules that out.
        Check.isTrue(mAnchors != anchors);
        mAnchors.set(anchors);
    }

    void setBolts(@NonNull Points bolts) {
        Check.isTrue(mBolts != bolts);
        mBolts.set(bolts);
    }

    @ColorInt
    int getColor() {
        return mColor;
    }

    void setColor(@ColorInt int color) {
        mColor = color;
    }
}
