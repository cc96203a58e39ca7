/*
 * An immutable hold type, one of start, finish or intermediate, stored as its enum ordinal in both
 * parcels and JSON. EMPTY is the shared intermediate default.
 */
package org.solovyev.android.topomaker;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

class HoldMeta implements Parcelable {

    public static final HoldMeta EMPTY = new HoldMeta(Type.INTERMEDIATE);

    private final Type mType;

    /**
     * The ordinals are persisted, so reordering or inserting constants changes the meaning of
     * saved data.
     */
    enum Type {
        START,
        FINISH,
        INTERMEDIATE
    }

    HoldMeta(Type type) {
        mType = type;
    }

    HoldMeta(JSONObject json) throws JSONException {
        // A missing key throws JSONException; an out-of-range number throws
        // ArrayIndexOutOfBoundsException.
        mType = Type.values()[json.getInt("type")];
    }

    /*
    ** Parcelable
     */

    public static final Creator<HoldMeta> CREATOR = new Creator<HoldMeta>() {
        @Override
        public HoldMeta createFromParcel(Parcel in) {
            return new HoldMeta(in);
        }

        @Override
        public HoldMeta[] newArray(int size) {
            return new HoldMeta[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    private HoldMeta(Parcel in) {
        mType = Type.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType.ordinal());
    }

    JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();

        json.put("type", mType.ordinal());

        return json;
    }

    public Type getType() {
        return mType;
    }
}
