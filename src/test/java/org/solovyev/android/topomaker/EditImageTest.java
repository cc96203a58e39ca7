/*
 * Checks how taps on the topo image edit its marks, in one Robolectric test. In eraser mode each
 * tap at one spot removes a single mark: the nearest hold first, then anchors before bolts, then
 * routes. In hold mode only taps inside the bitmap add holds. Coordinates are bitmap fractions,
 * which Editor turns into view touches.
 */
package org.solovyev.android.topomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditImageTest {

    @Test
    public void tapRemovesNearestMarkInOrderHoldPointRoutePointRouteAndAddsOnlyInsideBitmap() throws Exception {
        Editor editor = new Editor(Editor.topo("order.png"));
        EditImage image = editor.image();
        editor.mode(0, R.id.menu_eraser);
        // The route, route point, bolt and anchor all sit at (0.5, 0.5), while the two holds lie
        // 0.02 and 0.005 to the right, so the closer hold must go first.
        image.addRoute(new Route(RouteType.PATH_DRAWN, new Points(new ArrayList<>(Arrays.asList(new PointF(0.5f, 0.5f), new PointF(0.9f, 0.9f))))));
        image.addRoutePoint(new PointF(0.5f, 0.5f));
        image.addPoint(PointType.BOLT, new PointF(0.5f, 0.5f));
        image.addPoint(PointType.ANCHOR, new PointF(0.5f, 0.5f));
        image.addHold(new PointF(0.52f, 0.5f));
        image.addHold(new PointF(0.505f, 0.5f));

        editor.tap(0.5f, 0.5f);
        assertEquals(1, image.getHolds().size());
        assertEquals(new PointF(0.52f, 0.5f), image.getHolds().pointAt(0));
        editor.tap(0.5f, 0.5f);
        assertTrue(image.getHolds().isEmpty());
        editor.tap(0.5f, 0.5f);
        assertTrue(image.getAnchors().isEmpty());
        assertEquals(1, image.getBolts().size());
        editor.tap(0.5f, 0.5f);
        assertTrue(image.getBolts().isEmpty());
        // Two entries remain here because getRoutes counts the drawn route and the route point
        // added earlier separately.
        assertEquals(2, image.getRoutes().size());
        editor.tap(0.5f, 0.5f);
        // After this tap only the drawn route is left, so the point-route went first.
        assertEquals(RouteType.PATH_DRAWN, image.getRoutes().get(0).getType());
        editor.tap(0.5f, 0.5f);
        assertTrue(image.getRoutes().isEmpty());

        editor.mode(R.id.menu_tap, R.id.menu_holds);
        // A y of 1.2 or -0.1 lies below or above the bitmap, so neither tap may add a hold.
        editor.tap(0.5f, 1.2f);
        editor.tap(0.5f, -0.1f);
        assertTrue(image.getHolds().isEmpty());
        editor.tap(0.5f, 0.5f);
        editor.tap(0.6f, 0.5f);
        assertEquals(2, image.getHolds().size());
    }
}
