/*
 * Wraps an Address (name, locality, country, coordinates, url) with a row id and an optional crag
 * id, and moves it between cursor rows, ContentValues and Parcels. An id of -1 marks a location
 * not yet stored, and a crag id of -1 marks none; EMPTY has both and no coordinates.
 */
package org.solovyev.android.topomaker;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Address;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.Locale;

class Location implements Parcelable {

    public static final Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };
    static final Location EMPTY = new Location(-1L, new Address(Locale.ENGLISH), -1);
    private final Address mAddress;
    private final long mCragId;
    private long mId;

    /**
     * cragId is widened from int to the long field.
     */
    Location(long id, @NonNull Address address, int cragId) {
        mId = id;
        mAddress = address;
        mCragId = cragId;
    }

    Location(@NonNull Cursor cursor) {
        this(cursor, 0);
    }

    /**
     * Columns are read relative to offset, so the location can sit after other columns in a row:
     * offset+1 is the name, +3 locality, +4 country, +5 and +6 latitude and longitude, +7 url and
     * +8 crag id; offset+2 is not read.
     */
    Location(@NonNull Cursor cursor, int offset) {
        mId = cursor.getLong(offset);
        mAddress = new Address(Locale.ENGLISH);
        mAddress.setFeatureName(cursor.getString(offset + 1));
        mAddress.setLocality(cursor.getString(offset + 3));
        mAddress.setCountryCode(cursor.getString(offset + 4));
        mAddress.setLatitude(cursor.getDouble(offset + 5));
        mAddress.setLongitude(cursor.getDouble(offset + 6));
        mAddress.setUrl(Utils.nonNull(cursor.getString(offset + 7)));
        // A NULL crag column becomes -1, the no-crag value.
        mCragId = cursor.isNull(offset + 8) ? -1 : cursor.getLong(offset + 8);
    }

    protected Location(Parcel in) {
        mId = in.readLong();
        mAddress = in.readParcelable(Address.class.getClassLoader());
        // Read order matches writeToParcel: id, address, then crag id.
        mCragId = in.readLong();
    }

    ContentValues toContentValues() {
        final ContentValues result = new ContentValues();
        // A new location puts no id, and one without a crag puts no crag_id.
        if (!isNew()) {
            result.put("id", getId());
        }
        result.put("name", mAddress.getFeatureName());
        result.put("locality", mAddress.getLocality());
        result.put("country", mAddress.getCountryCode());
        // Address.getLatitude and getLongitude throw IllegalStateException when unset, so this
        // needs coordinates, which rows read from a cursor always have.
        result.put("latitude", mAddress.getLatitude());
        result.put("longitude", mAddress.getLongitude());
        result.put("url", mAddress.getUrl());
        if (hasCragId()) {
            result.put("crag_id", mCragId);
        }
        return result;
    }

    public float distanceTo(@NonNull final Coordinates coordinates) {
        return distanceTo(coordinates.latitude, coordinates.longitude);
    }

    /**
     * Returns the distance in meters between this location's coordinates and the given ones, as
     * computed by android.location.Location; it also needs coordinates to be set.
     */
    public float distanceTo(double latitude, double longitude) {
        final android.location.Location one = new android.location.Location(LocationManager.GPS_PROVIDER);
        one.setLatitude(mAddress.getLatitude());
        one.setLongitude(mAddress.getLongitude());
        final android.location.Location two = new android.location.Location(LocationManager.GPS_PROVIDER);
        two.setLatitude(latitude);
        two.setLongitude(longitude);
        return one.distanceTo(two);
    }

    public long getId() {
        return mId;
    }

    @NonNull
    public String getName() {
        final String name = mAddress.getFeatureName();
        return name == null ? "" : name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeParcelable(mAddress, flags);
        dest.writeLong(mCragId);
    }

    public boolean isEmpty() {
        // Empty means nothing usable: unsaved, no crag, and at least one coordinate missing.
        return isNew() && !hasCragId() && (!mAddress.hasLatitude() || !mAddress.hasLongitude());
    }

    public boolean isNew() {
        return mId == -1L;
    }

    boolean hasCragId() {
        return mCragId != -1L;
    }

    boolean hasCoordinates() {
        return mAddress.hasLatitude() && mAddress.hasLongitude();
    }

    Coordinates getCoordinates() {
        return !hasCoordinates() ? Coordinates.EMPTY :
                new Coordinates(mAddress.getLatitude(), mAddress.getLongitude());
    }

    public void setId(long id) {
        mId = id;
    }

    public long getCragId() {
        return mCragId;
    }
}
