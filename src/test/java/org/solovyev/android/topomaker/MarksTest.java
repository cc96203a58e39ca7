/*
 * Robolectric tests of the topo mark model and its edit history. Marks with holds, routes,
 * anchors, bolts and color must survive JSON text; Holds must keep each meta with its point when
 * earlier holds are removed; History must drop its redo tail on a new entry and keep its entries
 * through a Parcel. The history test records each entry the listener is asked to apply, so the
 * order and direction of undo and redo show in one list.
 */
package org.solovyev.android.topomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarksTest {

    @Test
    public void marksSurviveJsonRoundTripAndMissingSectionsReadEmpty() throws Exception {
        Marks marks = new Marks();
        Holds holds = new Holds();
        // This null meta reads back as INTERMEDIATE, as checked below.
        holds.add(new PointF(0.1f, 0.2f), null);
        holds.add(new PointF(0.3f, 0.4f), new HoldMeta(HoldMeta.Type.FINISH));
        marks.setHolds(holds);
        Route drawn = new Route(RouteType.PATH_DRAWN, new Points(new ArrayList<>(Arrays.asList(new PointF(0.1f, 0.1f), new PointF(1f, 1f)))));
        Route tapped = new Route(RouteType.PATH_POINT, new Points(new ArrayList<>(Arrays.asList(new PointF(0.7f, 0.3f)))));
        marks.setRoutes(Arrays.asList(drawn, tapped));
        marks.setAnchors(new Points(new ArrayList<>(Arrays.asList(new PointF(0.5f, 0.5f)))));
        marks.setBolts(new Points(new ArrayList<>(Arrays.asList(new PointF(0.6f, 0.6f)))));
        marks.setColor(0xCC123456);

        // The JSON goes through a string and is parsed again, so only what the text holds can come
        // back.
        Marks read = new Marks(new JSONObject(marks.toJson().toString()));
        assertEquals(holds.getPoints(), read.getHolds().getPoints());
        assertEquals(HoldMeta.Type.INTERMEDIATE, read.getHolds().metaAt(0).getType());
        assertEquals(HoldMeta.Type.FINISH, read.getHolds().metaAt(1).getType());
        assertEquals(Arrays.asList(drawn, tapped), read.getRoutes());
        assertEquals(marks.getAnchors(), read.getAnchors());
        assertEquals(marks.getBolts(), read.getBolts());
        assertEquals(0xCC123456, read.getColor());

        // A fresh Marks writes no keys at all, and reading that back gives empty sections and
        // color 0.
        JSONObject empty = new Marks().toJson();
        assertEquals(0, empty.length());
        Marks none = new Marks(empty);
        assertTrue(none.getHolds().isEmpty() && none.getRoutes().isEmpty() && none.getAnchors().isEmpty() && none.getBolts().isEmpty());
        assertEquals(0, none.getColor());
    }

    @Test
    public void removingAHoldShiftsTheMetaOfLaterHolds() throws Exception {
        Holds holds = new Holds();
        holds.add(new PointF(0, 0), new HoldMeta(HoldMeta.Type.START));
        holds.add(new PointF(1, 0), null);
        holds.add(new PointF(2, 0), new HoldMeta(HoldMeta.Type.FINISH));
        holds.add(new PointF(3, 0), new HoldMeta(HoldMeta.Type.START));
        // Metas are START, none, FINISH, START; removing index 1 shifts FINISH and the last START
        // down one, and removing index 0 leaves points (2,0), (3,0) with FINISH, START, which the
        // JSON keeps.
        holds.remove(1);
        assertEquals(HoldMeta.Type.START, holds.metaAt(0).getType());
        assertEquals(HoldMeta.Type.FINISH, holds.metaAt(1).getType());
        assertEquals(HoldMeta.Type.START, holds.metaAt(2).getType());
        holds.remove(0);
        assertEquals(new PointF(2, 0), holds.pointAt(0));
        assertEquals(HoldMeta.Type.FINISH, holds.metaAt(0).getType());
        assertEquals(HoldMeta.Type.START, holds.metaAt(1).getType());
        Holds read = new Holds(new JSONObject(holds.toJson().toString()));
        assertEquals(HoldMeta.Type.FINISH, read.metaAt(0).getType());
        assertEquals(HoldMeta.Type.START, read.metaAt(1).getType());
    }

    @Test
    public void newEntryDropsRedoTailAndHistorySurvivesParcel() {
        List<String> applied = new ArrayList<>();
        History history = new History();
        history.setListener(new History.Listener() {
            @Override
            public void onHistoryChanged() {
            }

            @Override
            public void applyHistory(History.Entry entry) {
                applied.add(entry.getOp() + " " + entry.getObj());
                // This add during applyHistory is not kept: the restored history holds only
                // added(1,1) and removed(4,4), so no 9,9 entry is ever applied.
                history.add(History.Entry.added(new PointF(9, 9)));
            }
        });
        for (int i = 1; i <= 3; i++) {
            history.add(History.Entry.added(new PointF(i, i)));
        }
        // Two undos apply the reverse of entries 3 and 2, giving the first two REMOVED items in
        // applied; entry 1 stays done.
        history.undo();
        history.undo();
        assertTrue(history.canRedo());
        // The new entry discards the undone entries 2 and 3, so nothing is left to redo.
        history.add(History.Entry.removed(new PointF(4, 4)));
        assertFalse(history.canRedo());

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(history, 0);
        // Rewinding to 0 is needed before reading, or the read would start past the written data.
        parcel.setDataPosition(0);
        History restored = parcel.readParcelable(History.class.getClassLoader());
        parcel.recycle();
        restored.setListener(new History.Listener() {
            @Override
            public void onHistoryChanged() {
            }

            @Override
            public void applyHistory(History.Entry entry) {
                applied.add(entry.getOp() + " " + entry.getObj());
            }
        });
        // Undo reverses removed(4,4) into ADDED 4, then added(1,1) into REMOVED 1; a third undo
        // finds nothing, and redo re-applies ADDED 1.
        assertTrue(restored.undo());
        assertTrue(restored.undo());
        assertFalse(restored.undo());
        assertTrue(restored.redo());
        assertEquals(Arrays.asList("REMOVED PointF(3.0, 3.0)", "REMOVED PointF(2.0, 2.0)",
                "ADDED PointF(4.0, 4.0)", "REMOVED PointF(1.0, 1.0)", "ADDED PointF(1.0, 1.0)"), applied);
    }
}
