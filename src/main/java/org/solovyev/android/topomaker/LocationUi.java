/*
 * Drives a screen's coordinates and location inputs for a Topo. onCreate binds the views and loads
 * state from a saved Bundle or from the topo, then may start one background task: reading GPS
 * coordinates from the photo's EXIF data, or looking up a stored location near the current
 * coordinates. Clicks open a menu of coordinate sources, a manual edit dialog or a location
 * chooser activity, and every choice flows through setCoordinates and setLocation. The host must
 * forward onActivityResult, onRequestPermissionsResult, saveState and onDestroy, and call
 * applyInputs to write the values back.
 */
package org.solovyev.android.topomaker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.media.ExifInterface;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

class LocationUi implements View.OnClickListener {

	/**
	 * Each AsyncTask instance can run only once, so onCreate must be called at most once per
	 * LocationUi.
	 */
	private final ExifLocationReader mExifLocationReader = new ExifLocationReader();
	private final StorageLookup mStorageLookup = new StorageLookup();

	/**
	 * Null means the photo has not been read yet. Coordinates.EMPTY means it was read and yielded
	 * nothing, which stops onCreate from reading it again after a restore.
	 */
	@Nullable
	private Coordinates mExifCoordinates;
	/**
	 * True once a stored-location lookup has finished, whether in StorageLookup or inside
	 * ExifLocationReader. It is saved in the Bundle so that a recreated screen does not repeat the
	 * lookup.
	 */
	private boolean mStorageChecked;

	@BindView(R.id.coordinates_layout)
	View mCoordinatesLayout;
	@BindView(R.id.coordinates)
	EditText mCoordinatesView;
	@BindView(R.id.coordinates_label)
	TextInputLayout mCoordinatesLabel;
	@BindView(R.id.location_layout)
	View mLocationLayout;
	@BindView(R.id.location)
	EditText mLocationView;
	@BindView(R.id.location_label)
	TextInputLayout mLocationLabel;

	/**
	 * Each dialog field is non-null only while its dialog is open. The show methods use it to
	 * avoid opening a second copy, and the dialog's onDismiss clears it.
	 */
	@Nullable
	private CoordinatesContextMenu mCoordinatesContextMenu;
	@Nullable
	private EditCoordinatesDialog mEditCoordinatesDialog;

	/**
	 * Both are non-null after onCreate, because restored nulls fall back to the EMPTY constants.
	 */
	@NonNull
	private Coordinates mCoordinates;
	@NonNull
	private Location mLocation;

	@NonNull
	private final Activity mActivity;

	LocationUi(@NonNull Activity activity) {
		mActivity = activity;
	}

	void onCreate(@NonNull Topo topo, @Nullable Bundle in) {
		ButterKnife.bind(this, mActivity);

		mCoordinatesLayout.setOnClickListener(this);
		mCoordinatesView.setOnClickListener(this);
		// should be able to focus label
		mCoordinatesLabel.setAddStatesFromChildren(false);

		mLocationLayout.setOnClickListener(this);
		mLocationView.setOnClickListener(this);
		// should be able to focus label
		mLocationLabel.setAddStatesFromChildren(false);

		if (in != null) {
			mExifCoordinates = in.getParcelable("exif-coordinates");
			mStorageChecked = in.getBoolean("storage-checked");

			Coordinates maybeCoordinates = in.getParcelable("coordinates");
			if (maybeCoordinates == null) {
				maybeCoordinates = Coordinates.EMPTY;
			}
			mCoordinates = maybeCoordinates;

			Location maybeLocation = in.getParcelable("location");
			if (maybeLocation == null) {
				maybeLocation = Location.EMPTY;
			}
			mLocation = maybeLocation;
		} else {
			// Coordinates are set before the location, so setLocation copies the location's
			// coordinates only when the topo had none.
			setCoordinates(topo.getCoordinates());
			setLocation(topo.getLocation());
		}

		// At most one background task starts. For example, a topo with an image and empty
		// coordinates reads EXIF once per saved state, while one with coordinates, no location and
		// no finished lookup searches storage.
		final Uri image = topo.getImage();
		if (mCoordinates.isEmpty()) {
			if (!image.equals(Uri.EMPTY) && mExifCoordinates == null) {
				mExifLocationReader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, image);
			}
		} else {
			if (mLocation.isEmpty() && !mStorageChecked) {
				mStorageLookup.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mCoordinates);
			}
		}
	}

	void onDestroy() {
		// Cancelling with interruption keeps onPostExecute from running on the destroyed screen,
		// and dismissing open dialogs keeps their windows from outliving the activity.
		mExifLocationReader.cancel(true);
		mStorageLookup.cancel(true);

		if (mCoordinatesContextMenu != null) {
			mCoordinatesContextMenu.dismiss();
			// Nulling the field here makes the later onDismiss callback see null and skip its
			// identity check.
			mCoordinatesContextMenu = null;
		}
		if (mEditCoordinatesDialog != null) {
			mEditCoordinatesDialog.dismiss();
			mEditCoordinatesDialog = null;
		}
	}

	/**
	 * Must write every key that onCreate reads back, under the same names.
	 */
	void saveState(@NonNull Bundle out) {
		out.putParcelable("exif-coordinates", mExifCoordinates);
		out.putBoolean("storage-checked", mStorageChecked);

		out.putParcelable("coordinates", mCoordinates);
		out.putParcelable("location", mLocation);
	}

	@Override
	public void onClick(@NonNull View v) {
		Utils.hideIme(mActivity);

		switch (v.getId()) {
			case R.id.coordinates:
			case R.id.coordinates_layout:
				showCoordinatesContextMenu();
				break;

			case R.id.location:
			case R.id.location_layout:
				chooseLocation();
				break;
		}
	}

	private void chooseLocation() {
		// Request code 0 ties the returned result to the matching case in onActivityResult.
		ChooseLocationActivity.startForResult(mActivity, 0, mLocation, mCoordinates);
	}

	private void showCoordinatesContextMenu() {
		// The constructor itself shows the menu, so creating it is enough; a menu that is already
		// open is left as is.
		if (mCoordinatesContextMenu == null) {
			mCoordinatesContextMenu = new CoordinatesContextMenu();
		}
	}

	private void showEditCoordinatesDialog() {
		if (mEditCoordinatesDialog == null) {
			mEditCoordinatesDialog = new EditCoordinatesDialog();
		}
	}

	private void setCoordinates(@NonNull Coordinates coordinates) {
		mCoordinates = coordinates;
		// Every coordinate change passes through here, so the text view always shows mCoordinates.
		mCoordinatesView.setText(mCoordinates.getDisplayString());
	}

	private void setLocation(@NonNull Location location) {
		mLocation = location;
		mLocationView.setText(mLocation.getName());
		// A location with coordinates fills empty coordinates but never overwrites ones already
		// set.
		if (mCoordinates.isEmpty() && mLocation.hasCoordinates()) {
			setCoordinates(mLocation.getCoordinates());
		}
	}

	@SuppressLint("MissingPermission")
	private void useCurrentCoordinates() {
		// Reads the current position only when requestMissingPermissions returns false. Otherwise
		// the grant arrives in onRequestPermissionsResult with request code 1, which calls this
		// method again.
		if (!TopoMakerApp.requestMissingPermissions(mActivity, 1, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)) {
			setCoordinates(Coordinates.current(mActivity));
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 0:
				// A cancelled or empty result leaves the current location unchanged.
				if (resultCode == Activity.RESULT_OK && data != null) {
					final Location maybeLocation = data.getParcelableExtra("location");
					if (maybeLocation != null) {
						setLocation(maybeLocation);
					}
				}
		}
	}

	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (TopoMakerApp.gotPermissions(permissions, grantResults, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)) {
					useCurrentCoordinates();
				}
				break;
		}
	}

	void applyInputs(@NonNull Topo topo) {
		// The only place this class writes its values into the topo.
		topo.setCoordinates(mCoordinates);
		topo.setLocation(mLocation);
	}

	private final class StorageLookup extends AsyncTask<Coordinates, Void, Location> {

		@Override
		protected Location doInBackground(Coordinates... coordinates) {
			// onCreate executes this task with exactly one Coordinates argument.
			Check.isTrue(coordinates.length == 1);
			return lookupInStorage(coordinates[0]);
		}

		@Nullable
		private Location lookupInStorage(@NonNull Coordinates coordinates) {
			final Storage storage = TopoMakerApp.get(mActivity).storage();
			Location location = storage.lookupLocation(coordinates);
			// a stored location too far away from the coordinates doesn't count
			if (location != null && location.distanceTo(coordinates) > 1000) {
				location = null;
			}
			return location;
		}

		@Override
		protected void onPostExecute(@Nullable Location location) {
			// Set even when nothing was found, so the lookup is not repeated after a restore.
			mStorageChecked = true;
			if (location != null) {
				// set only if user did not choose anything
				if (mLocation.isEmpty()) {
					setLocation(location);
				}
			}
		}
	}

	private final class ExifLocationReader extends AsyncTask<Uri, Void, ExifLocationReader.Result> {

		private static final String TAG = "LocationReader";

		/**
		 * Carries both the EXIF coordinates and the stored location found for them, so the UI
		 * thread can apply them together.
		 */
		final class Result {
			final Coordinates coordinates;
			final Location location;

			private Result(@NonNull Coordinates coordinates, @NonNull Location location) {
				this.coordinates = coordinates;
				this.location = location;
			}
		}

		@Override
		protected Result doInBackground(Uri... images) {
			InputStream stream = null;
			try {
				Check.isTrue(images.length == 1);
				final Uri image = images[0];
				final ContentResolver resolver = mActivity.getContentResolver();
				stream = resolver.openInputStream(image);
				if (stream != null) {
					final ExifInterface exifInterface = new ExifInterface(stream);
					double[] latLong = exifInterface.getLatLong();
					if (latLong != null) {
						Coordinates coordinates = new Coordinates(latLong);
						// The storage lookup runs here on the background thread, so a finished
						// read also counts as a completed storage check.
						Location location = mStorageLookup.lookupInStorage(coordinates);
						if (location == null) {
							location = Location.EMPTY;
						}
						return new Result(coordinates, location);
					}
				}
			} catch (SecurityException e) {
				Log.e(TAG, e.getMessage(), e);
			} catch (IOException e) {
				Log.w(TAG, e.getMessage(), e);
			} finally {
				Utils.close(TAG, stream);
			}
			// Null covers a missing stream, no GPS tags in the EXIF data, and security or I/O
			// failures; the finally block closes the stream in every case.
			return null;
		}

		@Override
		protected void onPostExecute(@Nullable Result result) {
			// Failure is recorded as EMPTY rather than null, so onCreate won't read the same image
			// again after a restore and the menu hides the photo option.
			mExifCoordinates = result == null ? Coordinates.EMPTY : result.coordinates;

			mStorageChecked = true;
			if (result != null) {
				// Each value is applied only if the user has not set one in the meantime.
				if (mCoordinates.isEmpty()) {
					setCoordinates(result.coordinates);
				}
				if (mLocation.isEmpty()) {
					setLocation(result.location);
				}
			}
		}
	}

	private class CoordinatesContextMenu implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
		/**
		 * Option ids are stored in mOptions, which has room for all five.
		 */
		private static final int CLEAR = 0;
		private static final int USE_CURRENT_LOCATION = 1;
		private static final int USE_EXIF = 2;
		private static final int USE_LOCATION = 3;
		private static final int EDIT = 4;

		private final List<CharSequence> mItems = new ArrayList<>();
		/**
		 * Maps a list position to its option id, because optional items shift positions. With no
		 * photo coordinates and a location lacking coordinates, the list is Clear, Use current
		 * location, Edit, so which = 2 maps to EDIT.
		 */
		private final int[] mOptions = new int[5];
		private final AlertDialog mDialog;

		CoordinatesContextMenu() {
			final AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
			addItem(CLEAR, "Clear");
			addItem(USE_CURRENT_LOCATION, "Use current location");
			// Offered only when EXIF reading found coordinates.
			if (mExifCoordinates != null && !mExifCoordinates.isEmpty()) {
				addItem(USE_EXIF, "Use photo coordinates");
			}
			if (mLocation.hasCoordinates()) {
				addItem(USE_LOCATION, "Use location coordinates");
			}
			addItem(EDIT, "Edit");

			b.setItems(mItems.toArray(new CharSequence[mItems.size()]), this);
			b.setOnDismissListener(this);
			mDialog = b.show();
		}

		private void addItem(int option, @NonNull String title) {
			mOptions[mItems.size()] = option;
			mItems.add(title);
		}

		@Override
		public void onClick(@NonNull DialogInterface dialog, int which) {
			switch (mOptions[which]) {
				case CLEAR:
					setCoordinates(Coordinates.EMPTY);
					break;

				case USE_CURRENT_LOCATION:
					useCurrentCoordinates();
					break;

				case USE_EXIF:
					// Reachable only when the item was added, which required non-null photo
					// coordinates.
					Check.isNotNull(mExifCoordinates);
					setCoordinates(mExifCoordinates);
					break;

				case USE_LOCATION:
					setCoordinates(mLocation.getCoordinates());
					break;

				case EDIT:
					showEditCoordinatesDialog();
					break;
			}
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			// The field is null when onDestroy already cleared it before this dismiss callback
			// arrived.
			if (mCoordinatesContextMenu != null) {
				Check.isTrue(mCoordinatesContextMenu == this);
				mCoordinatesContextMenu = null;
			}
		}

		void dismiss() {
			mDialog.dismiss();
		}
	}

	class EditCoordinatesDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, DialogInterface.OnShowListener, TextWatcher {

		@BindView(R.id.latitude_label)
		TextInputLayout mLatitudeLabel;
		@BindView(R.id.latitude)
		EditText mLatitude;
		@BindView(R.id.longitude_label)
		TextInputLayout mLongitudeLabel;
		@BindView(R.id.longitude)
		EditText mLongitude;

		private final AlertDialog mDialog;

		EditCoordinatesDialog() {
			final AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
			b.setView(R.layout.dialog_edit_coordinates);
			b.setOnDismissListener(this);
			b.setNegativeButton(android.R.string.cancel, this);
			b.setPositiveButton(android.R.string.ok, this);
			mDialog = b.create();

			// Set before show(), which is when the dialog queues its onShow call.
			mDialog.setOnShowListener(this);
			mDialog.show();

			// Bound after show(), once the dialog has inflated its layout, because the fields are
			// looked up inside the dialog.
			ButterKnife.bind(this, mDialog);

			// Listeners are added before setText, so filling the fields also runs validation. With
			// empty coordinates nothing changes the text, so afterTextChanged is called directly
			// to disable OK.
			mLatitude.addTextChangedListener(this);
			mLongitude.addTextChangedListener(this);

			if (!mCoordinates.isEmpty()) {
				mLatitude.setText(String.valueOf(mCoordinates.latitude));
				mLongitude.setText(String.valueOf(mCoordinates.longitude));
			} else {
				afterTextChanged(null);
			}
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			if (mEditCoordinatesDialog != null) {
				Check.isTrue(mEditCoordinatesDialog == this);
				mEditCoordinatesDialog = null;
			}
		}

		void dismiss() {
			mDialog.dismiss();
		}

		@Override
		public void onClick(@NonNull DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					final Coordinates coordinates = validate();
					// OK is enabled only when validate succeeds, but the input is checked again
					// here before it is applied.
					if (coordinates != null) {
						setCoordinates(coordinates);
					}
					break;
			}
		}

		@Override
		public void onShow(DialogInterface dialog) {
			// Skips showing the keyboard if the dialog was dismissed, and its field cleared,
			// before this queued callback ran.
			if (mEditCoordinatesDialog != null) {
				Utils.showIme(mLatitude);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Enables OK only while both fields parse and lie within range.
			final boolean valid = validate() != null;
			mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(valid);
		}

		@Nullable
		private Coordinates validate() {
			// Old errors are cleared first, so an error disappears as soon as its field becomes
			// valid.
			mLatitudeLabel.setError(null);
			mLongitudeLabel.setError(null);

			final double latitude = validateLatitude();
			final double longitude = validateLongitude();

			// Double.MIN_VALUE marks an invalid field. For example, latitude "95" sets the range
			// error and returns it, so validate returns null.
			if (latitude != Double.MIN_VALUE && longitude != Double.MIN_VALUE) {
				return new Coordinates(latitude, longitude);
			} else {
				return null;
			}
		}

		private double validateLongitude() {
			double longitude;
			try {
				longitude = Double.parseDouble(mLongitude.getText().toString());
				if (longitude > 180.0 || longitude < -180.0) {
					mLongitudeLabel.setError("Longitude must be in [-180, 180]");
					longitude = Double.MIN_VALUE;
				}
			} catch (NumberFormatException e) {
				// An empty field is invalid but shows no error, so a fresh empty dialog is not
				// flagged.
				if (mLongitude.getText().length() > 0) {
					mLongitudeLabel.setError(e.getLocalizedMessage());
				}
				longitude = Double.MIN_VALUE;
			}
			return longitude;
		}

		/**
		 * Follows the same rules as validateLongitude, with the range [-90, 90].
		 */
		private double validateLatitude() {
			double latitude;
			try {
				latitude = Double.parseDouble(mLatitude.getText().toString());
				if (latitude > 90.0 || latitude < -90.0) {
					mLatitudeLabel.setError("Latitude must be in [-90, 90]");
					latitude = Double.MIN_VALUE;
				}
			} catch (NumberFormatException e) {
				if (mLatitude.getText().length() > 0) {
					mLatitudeLabel.setError(e.getLocalizedMessage());
				}
				latitude = Double.MIN_VALUE;
			}
			return latitude;
		}
	}
}
