package org.solovyev.android.topomaker;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.solovyev.android.topomaker.LocationUiTest.app;
import static org.solovyev.android.topomaker.LocationUiTest.crag;
import static org.solovyev.android.topomaker.LocationUiTest.idleUntil;
import static org.solovyev.android.topomaker.LocationUiTest.openEditor;
import static org.solovyev.android.topomaker.LocationUiTest.photo;
import static org.solovyev.android.topomaker.LocationUiTest.store;
import static org.solovyev.android.topomaker.LocationUiTest.text;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.solovyev.android.topomaker.stub.CragSearchServer;

@RunWith(RobolectricTestRunner.class)
public class ChooseLocationActivityTest {

    private static void pointAt(int port) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("crag_search_url", "http://127.0.0.1:" + port + "/autocomplete/search?query=").commit();
    }

    private static List<String> names(RecyclerView recycler) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            names.add(((TextView) recycler.getChildAt(i).findViewById(R.id.location_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void typedNameListsOnlineAndStoredCragsByDistanceAndTapReturnsIt() throws Exception {
        HttpServer server = CragSearchServer.start(0, Paths.get("stubs/org/solovyev/android/topomaker/stub/crags.tsv"));
        try {
            pointAt(server.getAddress().getPort());
            store(crag("Siurana", 105, 41.2575, 0.9319), crag("Sella", 900, 46.51, 11.76), crag("Sasso", -1, 46.0, 11.0));
            Topo topo = new Topo();
            topo.setImage(photo());
            topo.setCoordinates(new Coordinates(45.9177, 10.8867));
            EditTopoActivity editor = openEditor(topo);
            editor.findViewById(R.id.location).performClick();
            Intent choose = shadowOf(editor).getNextStartedActivity();
            ChooseLocationActivity activity = Robolectric.buildActivity(ChooseLocationActivity.class, choose).setup().get();
            ((EditText) activity.findViewById(R.id.location)).setText("s");
            RecyclerView recycler = activity.findViewById(R.id.recycler);
            // sectors (El Pati, Massone, Bas Cuvier) and a stored place with no crag are left out
            List<String> expected = Arrays.asList("Sella", "Osp", "Ceuse", "Pottenstein", "Siurana", "Kalymnos");
            idleUntil(() -> recycler.getAdapter().getItemCount() == expected.size());
            assertEquals(expected, names(recycler));

            recycler.getChildAt(1).performClick();
            Intent result = shadowOf(activity).getResultIntent();
            shadowOf(editor).receiveResult(choose, shadowOf(activity).getResultCode(), result);
            assertEquals("Osp", text(editor, R.id.location));
            assertEquals("45.917700, 10.886700", text(editor, R.id.coordinates));

            shadowOf(editor).clickMenuItem(R.id.done);
            List<Location> saved = new ArrayList<>();
            idleUntil(() -> {
                app().storage().load(new Storage.LoadCallback() {
                    @Override
                    public void onLoaded(Cursor cursor) {
                        while (cursor.moveToNext() && saved.isEmpty()) {
                            Location location = new Topo(cursor).getLocation();
                            if (location.getCragId() == 109) saved.add(location);
                        }
                        cursor.close();
                    }

                    @Override
                    public void onFailed() {
                    }
                });
                return !saved.isEmpty();
            });
            ContentValues values = saved.get(0).toContentValues();
            values.remove("id");
            ContentValues chosen = ((Location) result.getParcelableExtra("location")).toContentValues();
            chosen.remove("id");
            assertEquals("SI", chosen.getAsString("country"));
            assertEquals(chosen, values);
        } finally {
            server.stop(0);
        }
    }

    private static String distanceOfOnlyEntry(Intent choose) throws Exception {
        ChooseLocationActivity activity = Robolectric.buildActivity(ChooseLocationActivity.class, choose).setup().get();
        ((EditText) activity.findViewById(R.id.location)).setText("sel");
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        idleUntil(() -> recycler.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Sella"), names(recycler));
        return ((TextView) recycler.getChildAt(0).findViewById(R.id.location_distance)).getText().toString();
    }

    @Test
    public void topoWithoutCoordinatesMeasuresFromTheDeviceOrNotAtAll() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            pointAt(closed.getLocalPort());
        }
        store(crag("Sella", 900, 46.51, 11.76));
        Topo topo = new Topo();
        topo.setImage(photo());
        EditTopoActivity editor = openEditor(topo);
        editor.findViewById(R.id.location).performClick();
        Intent choose = shadowOf(editor).getNextStartedActivity();
        assertEquals("", distanceOfOnlyEntry(choose)); // no permissions
        shadowOf(app()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        assertEquals("", distanceOfOnlyEntry(choose)); // no position
        android.location.Location device = new android.location.Location(LocationManager.GPS_PROVIDER);
        device.setLatitude(46.51);
        device.setLongitude(11.66);
        device.setTime(1000);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, device);
        assertEquals("7.7 km", distanceOfOnlyEntry(choose));
    }

    @Test
    public void noConnectionIsSilentErrorAnswerShowsItsMessageAndEmptyQueryClearsList() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        pointAt(closedPort);
        store(crag("Sella", 900, 46.51, 11.76));
        Intent intent = new Intent(app(), ChooseLocationActivity.class).putExtra("coordinates", new Coordinates(46.0, 11.0));
        ChooseLocationActivity activity = Robolectric.buildActivity(ChooseLocationActivity.class, intent).setup().get();
        EditText name = activity.findViewById(R.id.location);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        name.setText("sel");
        idleUntil(() -> false);
        assertEquals(Arrays.asList("Sella"), names(recycler));
        assertNull(ShadowToast.getLatestToast());

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "\"Too many requests\"".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            pointAt(server.getAddress().getPort());
            name.setText("sell");
            idleUntil(() -> ShadowToast.getLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast().contains("Too many requests"));
        } finally {
            server.stop(0);
        }

        name.setText("");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, recycler.getAdapter().getItemCount());
    }
}
