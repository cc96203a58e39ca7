package org.solovyev.android.topomaker;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point together with its type, so the history knows which points to add it back to.
 */
class TypedPoint implements Parcelable {

    public static final Parcelable.Creator<TypedPoint> CREATOR = new Parcelable.Creator<TypedPoint>() {
        public TypedPoint createFromParcel(Parcel in) {
            return new TypedPoint(in);
        }

        public TypedPoint[] newArray(int size) {
            return new TypedPoint[size];
        }
    };
    final PointType type;
    final PointF point;

    TypedPoint(PointType type, PointF point) {
        this.type = type;
        this.point = point;
    }

    private TypedPoint(Parcel in) {
        // Reads in the order writeToParcel writes: the type ordinal, then the point.
        this.type = PointType.values()[in.readInt()];
        this.point = in.readParcelable(PointF.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type.ordinal());
        dest.writeParcelable(this.point, flags);
    }
}
