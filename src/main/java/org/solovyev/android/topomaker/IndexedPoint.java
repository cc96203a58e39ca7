/*
 * Pairs a point with its position in a list so both can travel together through a Parcel.
 */
package org.solovyev.android.topomaker;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

class IndexedPoint implements Parcelable {

    public static final Parcelable.Creator<IndexedPoint> CREATOR = new Parcelable.Creator<IndexedPoint>() {
        public IndexedPoint createFromParcel(Parcel in) {
            return new IndexedPoint(in);
        }

        public IndexedPoint[] newArray(int size) {
            return new IndexedPoint[size];
        }
    };
    final PointF point;
    final int position;

    IndexedPoint(PointF point, int position) {
        this.point = point;
        this.position = position;
    }

    private IndexedPoint(Parcel in) {
        // Fields are read in the order writeToParcel writes them, point and then position;
        // changing one side alone breaks unparceling.
        this.point = in.readParcelable(PointF.class.getClassLoader());
        this.position = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.point, flags);
        dest.writeInt(this.position);
    }
}
