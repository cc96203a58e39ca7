/*
 * Holds one topo: its name, description, grade, image URI, marks, coordinates, location and image
 * size. It is built from a row of the topos_locations view, written to ContentValues for the topos
 * table, and passed through a Parcel. The id -1 means the topo is not stored yet. Storage inserts
 * such a topo and then sets the row id, after which saves become updates. Marks are kept in the
 * database as a JSON string and parsed back when the row is read.
 */
package org.solovyev.android.topomaker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class Topo implements Parcelable {

    public static final Creator<Topo> CREATOR = new Creator<Topo>() {
        public Topo createFromParcel(Parcel in) {
            return new Topo(in);
        }

        public Topo[] newArray(int size) {
            return new Topo[size];
        }
    };

    /**
     * -1 means the topo is not stored yet; isNew tests for it, and Storage sets the generated row
     * id after an insert.
     */
    private long mId = -1;
    private String mName = "";
    private String mDescription = "";
    private Uri mImage = Uri.EMPTY;
    private int mGrade;
    private final Marks mMarks;
    private Coordinates mCoordinates = Coordinates.EMPTY;
    private Location mLocation = Location.EMPTY;
    /**
     * Stays 0x0 until Storage reads the image size while saving.
     */
    private android.graphics.Point mImageSize = new android.graphics.Point(0, 0);

    public Topo() {
        mMarks = new Marks();
    }

    // column 11 is the first column of the joined location
    public Topo(Cursor cursor) {
        // The indices follow the order of the topos table. A null location_id at index 8 gives the
        // empty location instead of reading the joined columns.
        mId = cursor.getInt(0);
        mName = cursor.getString(1);
        mDescription = cursor.getString(2);
        mGrade = cursor.getInt(3);
        // The image is stored as the string from Uri.toString, so parsing it restores the same
        // URI.
        mImage = Uri.parse(cursor.getString(4));
        mMarks = marksFromJson(cursor.getString(5));
        mCoordinates = new Coordinates(cursor.getDouble(6), cursor.getDouble(7));
        mLocation = cursor.isNull(8) ? Location.EMPTY : new Location(cursor, 11);
        mImageSize = new android.graphics.Point(cursor.getInt(9), cursor.getInt(10));
    }

    Topo(Parcel in) {
        // Must read the fields in the order writeToParcel writes them.
        mId = in.readLong();
        mName = in.readString();
        mDescription = in.readString();
        mGrade = in.readInt();
        mImage = in.readParcelable(Uri.class.getClassLoader());
        mMarks = in.readParcelable(Marks.class.getClassLoader());
        mCoordinates = in.readParcelable(Coordinates.class.getClassLoader());
        mLocation = in.readParcelable(Location.class.getClassLoader());
        mImageSize = in.readParcelable(android.graphics.Point.class.getClassLoader());
    }

    static String getName(Topo topo, Context context) {
        final String name = topo.getName();
        // An empty or null name falls back to the generic title string.
        return TextUtils.isEmpty(name) ? context.getString(R.string.title_activity_view_topo) : topo.getName();
    }

    private Marks marksFromJson(String json) {
        Marks result;
        // A null or empty column gives empty marks.
        if (TextUtils.isEmpty(json)) {
            result = new Marks();
        } else {
            try {
                result = new Marks(new JSONObject(json));
            } catch (JSONException e) {
                // Malformed JSON is logged and replaced by empty marks, so a damaged row still
                // loads.
                Log.e("Storage", e.getMessage(), e);
                result = new Marks();
            }
        }
        return result;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match Topo(Parcel).
        dest.writeLong(mId);
        dest.writeString(mName);
        dest.writeString(mDescription);
        dest.writeInt(mGrade);
        dest.writeParcelable(mImage, flags);
        dest.writeParcelable(mMarks, flags);
        dest.writeParcelable(mCoordinates, flags);
        dest.writeParcelable(mLocation, flags);
        dest.writeParcelable(mImageSize, flags);
    }

    ContentValues toContentValue() {
        final ContentValues result = new ContentValues();
        // The id is written only for a stored topo, so an insert lets SQLite assign the primary
        // key.
        if (!isNew()) {
            result.put("id", getId());
        }
        result.put("name", getName());
        result.put("description", getDescription());
        result.put("grade", getGrade());
        result.put("image", getImage().toString());
        // Stored as a JSON string that marksFromJson parses back.
        result.put("marks", mMarks.toJson().toString());
        result.put("latitude", mCoordinates.latitude);
        result.put("longitude", mCoordinates.longitude);
        // location_id is written only when the location has a stored id.
        if (hasLocation()) {
            result.put("location_id", mLocation.getId());
        }
        result.put("image_width", mImageSize.x);
        result.put("image_height", mImageSize.y);
        return result;
    }

    public boolean isNew() {
        return mId == -1;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getGrade() {
        return mGrade;
    }

    public Uri getImage() {
        return mImage;
    }

    void setImage(Uri image) {
        mImage = image;
    }

    public void setGrade(int grade) {
        mGrade = grade;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setName(String name) {
        mName = name;
    }

    public Marks getMarks() {
        return mMarks;
    }

    public boolean hasLocation() {
        // Compares the location id with -1, the same sentinel that isNew uses for topos.
        return mLocation.getId() != -1;
    }

    public Coordinates getCoordinates() {
        return mCoordinates;
    }

    public void setCoordinates(Coordinates coordinates) {
        mCoordinates = coordinates;
    }

    public Location getLocation() {
        return mLocation;
    }

    public void setLocation(Location location) {
        mLocation = location;
    }

    public void setImageSize(android.graphics.Point point) {
        // A null size becomes 0x0, so toContentValue can always read x and y for the not-null
        // image columns.
        mImageSize = point == null ? new android.graphics.Point(0, 0) : point;
    }
}
