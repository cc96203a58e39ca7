package org.solovyev.android.topomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EditTopoActivityTest {

    @Test
    public void fabPicksImageAndOpensEditorWithNewTopo() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(main);
        main.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(0, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertEquals(chooser.intent, shadow.getNextStartedActivity());

        shadow.receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivity());

        Uri uri = Editor.picture("picked.png");
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Intent edit = shadow.getNextStartedActivity();
        assertEquals(EditTopoActivity.class.getName(), edit.getComponent().getClassName());
        Topo topo = edit.getParcelableExtra("topo");
        assertTrue(topo.isNew());
        assertEquals(uri, topo.getImage());
    }

    @Test
    public void dragDrawsSimplifiedRouteAndPinchStillZooms() throws Exception {
        Editor editor = new Editor(Editor.topo("draw.png"));
        EditImage image = editor.image();
        assertEquals(EditImage.Mode.DRAW_ROUTE, image.getMode());
        float[][] path = new float[21][];
        for (int i = 0; i <= 20; i++) {
            path[i] = new float[]{0.1f + i * 0.04f, 0.5f};
        }
        path[10][1] = 0.2f;
        editor.drag(path);
        List<Route> routes = image.getRoutes();
        assertEquals(1, routes.size());
        assertEquals(RouteType.PATH_DRAWN, routes.get(0).getType());
        Points points = routes.get(0).getPoints();
        assertTrue(points.size() >= 3 && points.size() < 21);
        PointF first = points.get(0);
        assertEquals(0.1f, first.x, 0.01f);
        assertEquals(0.5f, first.y, 0.01f);
        assertTrue(editor.activity().findViewById(R.id.fab_undo).isEnabled());

        editor.pinch();
        assertTrue(image.getScale() > 1.1f);
        assertEquals(1, image.getRoutes().size());
    }
}
