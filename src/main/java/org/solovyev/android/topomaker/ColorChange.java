/*
 * Records a color switch as a reversible history step that can be written to and read from a
 * Parcel. The parcel holds newColor then oldColor, and the reading constructor must keep that
 * order. reverse swaps the two, e.g. ColorChange(5, 3) gives ColorChange(3, 5), so undoing
 * restores the old color.
 */
package org.solovyev.android.topomaker;

import android.os.Parcel;
import android.os.Parcelable;

class ColorChange implements History.Reversable {

	final int newColor;
	final int oldColor;

	ColorChange(int newColor, int oldColor) {
		this.newColor = newColor;
		this.oldColor = oldColor;
	}

	private ColorChange(Parcel in) {
		newColor = in.readInt();
		oldColor = in.readInt();
	}

	public static final Parcelable.Creator<ColorChange> CREATOR = new Parcelable.Creator<ColorChange>() {
		@Override
		public ColorChange createFromParcel(Parcel in) {
			return new ColorChange(in);
		}

		@Override
		public ColorChange[] newArray(int size) {
			return new ColorChange[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(newColor);
		dest.writeInt(oldColor);
	}

	@Override
	public History.Reversable reverse() {
		return new ColorChange(oldColor, newColor);
	}
}
