package org.solovyev.android.topomaker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.Locale;

/**
 * A latitude and longitude in degrees. EMPTY stands for "no coordinates": it keeps real numbers,
 * which the not-null columns of the database can store, and no real place has them.
 */
class Coordinates implements Parcelable {

    public static final Creator<Coordinates> CREATOR = new Creator<Coordinates>() {
        @Override
        public Coordinates createFromParcel(Parcel in) {
            return new Coordinates(in.readDouble(), in.readDouble());
        }

        @Override
        public Coordinates[] newArray(int size) {
            return new Coordinates[size];
        }
    };
    static final Coordinates EMPTY = new Coordinates(Double.MAX_VALUE, Double.MAX_VALUE);

    final double latitude;
    final double longitude;

    Coordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Takes {latitude, longitude}, as ExifInterface.getLatLong returns them.
     */
    Coordinates(@NonNull double[] latLong) {
        this(latLong[0], latLong[1]);
    }

    /**
     * The device's last known position, the most recent of all providers; EMPTY when there is
     * none. The caller must hold the location permissions.
     */
    @SuppressLint("MissingPermission")
    @NonNull
    static Coordinates current(@NonNull Context context) {
        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        android.location.Location best = null;
        for (String provider : lm.getProviders(true)) {
            final android.location.Location location = lm.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best == null ? EMPTY : new Coordinates(best.getLatitude(), best.getLongitude());
    }

    boolean isEmpty() {
        return latitude == EMPTY.latitude && longitude == EMPTY.longitude;
    }

    @NonNull
    String getDisplayString() {
        return isEmpty() ? "" : String.format(Locale.US, "%.6f, %.6f", latitude, longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }
}
