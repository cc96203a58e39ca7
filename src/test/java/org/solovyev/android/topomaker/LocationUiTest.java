/*
 * Robolectric tests for the coordinates and location fields on the INFO step of EditTopoActivity.
 * Photos are real JPEGs whose EXIF may carry GPS tags, and locations are stored by saving a topo
 * for each. The editor is built from the intent MainActivity would start, and the coordinates menu
 * is driven by clicking entries by their label. Storage and EXIF results arrive off the main
 * thread, so any check of a field that fills in later first polls with idleUntil, which keeps
 * draining the main looper so posted results reach the views.
 */
package org.solovyev.android.topomaker;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.media.ExifInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LocationUiTest {

    /**
     * Polls at most 250 times with 20 ms sleeps, about 5 s, idling the main looper on each pass so
     * work posted from background threads runs. It does not fail on timeout; the caller's next
     * assertion reports it. The last idle runs even when done was true at once.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TopoMakerApp app() {
        return (TopoMakerApp) RuntimeEnvironment.getApplication();
    }

    /** A JPEG in the cache dir, with GPS tags in its EXIF unless latLong is empty. */
    static Uri photo(double... latLong) throws Exception {
        // createTempFile gives each call its own name, so topos stored together never share an
        // image file.
        File file = File.createTempFile("photo", ".jpg", app().getCacheDir());
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Only exactly two values add tags; one or three values are ignored just like none.
        if (latLong.length == 2) {
            // saveAttributes rewrites the JPEG in place, so the compressed image must already be
            // on disk.
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setLatLong(latLong[0], latLong[1]);
            exif.saveAttributes();
        }
        return Uri.fromFile(file);
    }

    /**
     * The address's feature name is what the editor shows in the location field, as the "Sella"
     * check below asserts.
     */
    static Location crag(String name, int cragId, double latitude, double longitude) {
        Address address = new Address(Locale.ENGLISH);
        address.setFeatureName(name);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return new Location(-1, address, cragId);
    }

    /** Stores each location with a topo of its own, as saving a topo does. */
    static void store(Location... locations) throws Exception {
        // The array keeps every topo so the wait below can check them all; each gets its own photo
        // without GPS tags.
        Topo[] topos = new Topo[locations.length];
        for (int i = 0; i < locations.length; i++) {
            topos[i] = new Topo();
            topos[i].setImage(photo());
            topos[i].setLocation(locations[i]);
            app().storage().save(topos[i]);
        }
        // save returns before the write is done; a topo stops being new once it is stored.
        idleUntil(() -> java.util.Arrays.stream(topos).noneMatch(Topo::isNew));
    }

    /** Opens the editor as MainActivity does and goes to the INFO step. */
    static EditTopoActivity openEditor(Topo topo) {
        // The editor is started by EditTopoActivity.open from a real activity; the test catches
        // that intent and builds the editor from it, so it gets the same extras as in the app.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditTopoActivity.open(topo, main);
        Intent intent = shadowOf(main).getNextStartedActivity();
        EditTopoActivity editor = Robolectric.buildActivity(EditTopoActivity.class, intent).setup().get();
        shadowOf(editor).clickMenuItem(R.id.next);
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    static String text(EditTopoActivity editor, int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    /**
     * Opens the coordinates menu by clicking the field, clicks the entry whose label equals item,
     * and returns the newest dialog; after "Edit" that is the coordinates dialog the tests fill
     * in. A label that is not offered throws AssertionError, so each call also checks the menu's
     * contents for the topo's state.
     */
    private static AlertDialog pick(EditTopoActivity editor, String item) {
        editor.findViewById(R.id.coordinates).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError(item + " is not in the menu");
    }

    @Test
    public void coordinatesMenuItemsSetCoordinates() throws Exception {
        Topo topo = new Topo();
        topo.setImage(photo(46.5, 11.75));
        EditTopoActivity editor = openEditor(topo);
        // The photo's GPS reaches the field only after EXIF is read in the background; the field
        // shows six decimals, so 46.5 becomes "46.500000".
        idleUntil(() -> !text(editor, R.id.coordinates).isEmpty());
        assertEquals("46.500000, 11.750000", text(editor, R.id.coordinates));
        pick(editor, "Clear");
        assertEquals("", text(editor, R.id.coordinates));

        // a location chosen in ChooseLocationActivity brings its coordinates
        editor.findViewById(R.id.location).performClick();
        // Tapping the location field starts ChooseLocationActivity for a result; its answer
        // carries the chosen Location under the "location" extra.
        Intent choose = shadowOf(editor).getNextStartedActivity();
        assertEquals(ChooseLocationActivity.class.getName(), choose.getComponent().getClassName());
        shadowOf(editor).receiveResult(choose, EditTopoActivity.RESULT_OK,
                new Intent().putExtra("location", crag("Sella", 900, 46.51, 11.76)));
        assertEquals("Sella", text(editor, R.id.location));
        // With a chosen location both sources are offered and each replaces the other: photo gives
        // 46.5, 11.75, location gives 46.51, 11.76.
        pick(editor, "Use photo coordinates");
        assertEquals("46.500000, 11.750000", text(editor, R.id.coordinates));
        pick(editor, "Use location coordinates");
        assertEquals("46.510000, 11.760000", text(editor, R.id.coordinates));

        // current location asks for the permissions first, then takes the last known location
        LocationManager lm = (LocationManager) editor.getSystemService(Context.LOCATION_SERVICE);
        android.location.Location device = new android.location.Location(LocationManager.GPS_PROVIDER);
        device.setLatitude(45.5);
        device.setLongitude(13.5);
        device.setTime(1000);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, device);
        pick(editor, "Use current location");
        // Without the permissions the editor asks with request code 1 and leaves the coordinates
        // as they were, 46.51, 11.76.
        ShadowActivity.PermissionsRequest request = shadowOf(editor).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals("46.510000, 11.760000", text(editor, R.id.coordinates));
        shadowOf(app()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // The answer is delivered by hand; 0 is PackageManager.PERMISSION_GRANTED for both
        // permissions, after which the last known GPS fix, 45.5, 13.5, fills the field.
        editor.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{0, 0});
        assertEquals("45.500000, 13.500000", text(editor, R.id.coordinates));

        AlertDialog edit = pick(editor, "Edit");
        ((EditText) edit.findViewById(R.id.latitude)).setText("-33.5");
        ((EditText) edit.findViewById(R.id.longitude)).setText("151.25");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-33.500000, 151.250000", text(editor, R.id.coordinates));
    }

    @Test
    public void editDialogShowsErrorsAndEnablesOkOnlyWhenValid() throws Exception {
        EditTopoActivity editor = openEditor(new Topo());
        // no photo and no location: the menu is Clear, Use current location, Edit
        AlertDialog dialog = pick(editor, "Edit");
        EditText latitude = dialog.findViewById(R.id.latitude);
        EditText longitude = dialog.findViewById(R.id.longitude);
        TextInputLayout latitudeLabel = dialog.findViewById(R.id.latitude_label);
        TextInputLayout longitudeLabel = dialog.findViewById(R.id.longitude_label);
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        // Errors appear as soon as the text changes: 90.5 is outside [-90, 90], and "1.2.3" is
        // rejected for its extra points.
        latitude.setText("90.5");
        longitude.setText("1.2.3");
        assertEquals("Latitude must be in [-90, 90]", latitudeLabel.getError().toString());
        assertTrue(longitudeLabel.getError().toString().contains("multiple points"));
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        latitude.setText("-90");
        longitude.setText("");
        // -90 lies on the edge and is valid; an empty longitude shows no error yet keeps OK off,
        // since both values are needed.
        assertNull(latitudeLabel.getError());
        assertNull(longitudeLabel.getError());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        // The longitude range is inclusive too: -181 is rejected, 180 is valid, and only then is
        // OK on.
        longitude.setText("-181");
        assertEquals("Longitude must be in [-180, 180]", longitudeLabel.getError().toString());
        longitude.setText("180");
        assertNull(longitudeLabel.getError());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-90.000000, 180.000000", text(editor, R.id.coordinates));
    }

    @Test
    public void photoGpsFillsCoordinatesAndNearestStoredLocationWithin1Km() throws Exception {
        // no location is stored yet, so there is no nearest one
        assertNull(Executors.newSingleThreadExecutor().submit(() -> app().storage().lookupLocation(45.57, 13.86)).get());
        store(crag("Osp", 109, 45.5711, 13.8594), crag("Misja Pec", 901, 45.58, 13.87));
        Topo near = new Topo();
        // The photo lies about 0.38 km from Osp and about 0.91 km from Misja Pec, so both are
        // within 1 km and the nearer, Osp, is chosen.
        near.setImage(photo(45.5740, 13.8620));
        EditTopoActivity editor = openEditor(near);
        idleUntil(() -> !text(editor, R.id.location).isEmpty());
        assertEquals("45.574000, 13.862000", text(editor, R.id.coordinates));
        assertEquals("Osp", text(editor, R.id.location));

        // the nearest stored location, 1.6 km away, is too far
        Topo far = new Topo();
        // Osp, on the same latitude, is about 1.6 km to the west, and Misja Pec is also over 1 km
        // away, so no location is set.
        far.setImage(photo(45.5711, 13.88));
        EditTopoActivity farEditor = openEditor(far);
        // Only the coordinates are polled here, since the location field is expected to stay
        // empty.
        idleUntil(() -> !text(farEditor, R.id.coordinates).isEmpty());
        assertEquals("45.571100, 13.880000", text(farEditor, R.id.coordinates));
        assertEquals("", text(farEditor, R.id.location));
    }
}
