/*
 * Unit checks of the helpers the screens rely on. They cover the workout log's file format and
 * seven-day pruning, score levels, program colours, the API URL builders, WorkoutMeta's parcel
 * round trip, BitmapCache and ThumbnailAdapter selection, the program list background's state
 * tints, and PieTimer's ring colour. The last tests build WorkoutsExercisesAdapter from
 * MatrixCursors, with header ids 100 upward, and record each mapping change in moves. That way
 * both the row layout and the sequence of drops can be compared as strings.
 */
package se.cylanex.miniapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.SimpleCursorAdapter;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCanvas;

import se.cylanex.miniapps.WorkoutsFragment.WorkoutsExercisesAdapter;
import se.cylanex.miniapps.drawable.ProgramListBackground;
import se.cylanex.miniapps.tables.Programs;
import se.cylanex.miniapps.widget.PieTimer;

/** Rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Application context for file, resource and view setup.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Overwrites the log file in the files dir so that WorkoutLog.load reads a crafted log: a
     * total line, then one "seconds#points" line per entry.
     */
    static void writeLog(Context c, String text) throws Exception {
        Files.write(c.getFilesDir().toPath().resolve(WorkoutLog.LOG_FILE_NAME), text.getBytes());
    }

    @Test
    public void workoutLogPrunesWeekOldEntriesKeepsTotalAndFormat() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // The entry at now-604800 is exactly seven days old and is pruned; the one at now-604700
        // is 100 s younger and kept. So the seven-day score is 250, while the total stays 1000.
        writeLog(app, "1000\n" + (now - 604800) + "#300\n" + (now - 604700) + "#250\n");
        WorkoutLog log = WorkoutLog.load(app);
        assertEquals(1000, log.getScore());
        assertEquals(250, log.getScoreLastSevenDays());
        // Adding 5 makes the total 1005 and appends an entry stamped with the current time,
        // matched by \d+#5; the pruned line is absent from the saved file.
        log.add(5);
        log.save(app);
        String saved = new String(Files.readAllBytes(app.getFilesDir().toPath().resolve(WorkoutLog.LOG_FILE_NAME)));
        assertTrue(saved, saved.matches("1005\n" + (now - 604700) + "#250\n\\d+#5\n"));
    }

    @Test
    public void scoreLevelsProgramColorsAndApiUrls() {
        // Each pair straddles a level boundary: 49/50, 199/200 and 499/500.
        int[] scores = {49, 50, 199, 200, 499, 500};
        // The array is reused to hold the computed levels.
        for (int i = 0; i < 6; i++) scores[i] = VTApplication.getScoreLevel(scores[i]);
        assertArrayEquals(new int[] {0, 1, 1, 2, 2, 3}, scores);
        assertEquals(0xFF669900, Programs.getColor(23));
        assertEquals(0xFF0099CC, Programs.getColor(10));
        String r = "http://m1.api-host.example/";
        assertEquals(r + "resources/k1", VTAPIHelper.getThumbUrl("k1"));
        assertEquals(r + "videos/v2?filetype=mp4&width=640", VTAPIHelper.getVideoUrl("v2", 640));
        DisplayMetrics dm = new DisplayMetrics();
        dm.density = 1.5f;
        // The size is the dp size times density: 100x60 at 1.5 gives 150x90. At 1.33, 60 gives
        // 79.8, which becomes 79, so the fraction is cut, not rounded.
        assertEquals(r + "resources/k3/thumbnail/150x90", VTAPIHelper.getThumbnailForResource("k3", dm, 100, 60));
        dm.density = 1.33f;
        assertEquals(r + "resources/k3/thumbnail/133x79", VTAPIHelper.getThumbnailForResource("k3", dm, 100, 60));
    }

    @Test
    public void workoutMetaCrossesAParcel() {
        MatrixCursor c = new MatrixCursor(new String[] {"_id", "name", "timer_type", "time", "reps", "rest", "sets", "rounds", "program_id"});
        // 1L << 40 does not fit in an int, so the round trip checks that program_id keeps all its
        // bits.
        c.addRow(new Object[] {7, "Legs", "CIRCUIT", 40, 0, 15, 0, 3, 1L << 40});
        c.moveToFirst();
        WorkoutMeta wm = new WorkoutMeta(c, true);
        Parcel p = Parcel.obtain();
        wm.writeToParcel(p, 0);
        // The parcel is rewound before reading back what was just written.
        p.setDataPosition(0);
        WorkoutMeta back = WorkoutMeta.CREATOR.createFromParcel(p);
        // One string holds toString, program_id and the editable flag, so a single comparison
        // covers all three.
        assertEquals(wm.toString() + wm.program_id + wm.editable, back.toString() + back.program_id + back.editable);
    }

    @Test
    public void bitmapCacheKeepsFirstAndThumbnailSelectionToggles() {
        WorkoutSetupActivity a = TestApp.launch(WorkoutSetupActivity.class, null);
        // addBitmap keeps the first bitmap for a key; the later 3x3 one under "k" is ignored.
        BitmapCache cache = BitmapCache.getCache(a.getSupportFragmentManager());
        Bitmap first = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        cache.addBitmap("k", first);
        cache.addBitmap("k", Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888));
        assertSame(first, cache.getBitmap("k"));

        ThumbnailAdapter ta = new ThumbnailAdapter(a, null);
        View v1 = ta.newView(a, null, null), v2 = ta.newView(a, null, null);
        // toggleCell returns the cell's new selected state; positions 1 and 2 both become
        // selected.
        assertTrue(ta.toggleCell(1, v1) && ta.toggleCell(2, v2));
        // Toggling position 1 again returns false and clears its view's selected flag.
        assertFalse(ta.toggleCell(1, v1) || v1.findViewById(R.id.thumb).isSelected());
        assertEquals(1, ta.getSelectedItemCount());
        // clearSelection returns how many were cleared, here only position 2, and unselects its
        // view.
        assertEquals(1, ta.clearSelection());
        assertFalse(v2.findViewById(R.id.thumb).isSelected());
    }

    @Test
    public void listBackgroundTintsCheckedAndPressedCheckedWins() {
        StateListDrawable d = ProgramListBackground.create(app.getResources(), 0xFF123456, ProgramListBackground.SQUARE);
        int checked = android.R.attr.state_checked, pressed = android.R.attr.state_pressed;
        int[][] states = {{checked}, {pressed}, {android.R.attr.state_focused}, {}};
        int[] tints = new int[4];
        for (int i = 0; i < 4; i++) {
            d.setState(states[i]);
            // The current child keeps the filter.
            PorterDuffColorFilter f = (PorterDuffColorFilter) d.getCurrent().getColorFilter();
            // A child with no filter counts as tint 0.
            tints[i] = f == null ? 0 : f.getColor();
        }
        // Checked and pressed both tint with the colour; focused and the empty state get no tint.
        assertArrayEquals(new int[] {0xFF123456, 0xFF123456, 0, 0}, tints);
        d.setState(new int[] {pressed, checked});
        // With pressed and checked both set, child 0 is current, so the first state entry is
        // matched ahead of the pressed one.
        assertSame(d.getStateDrawable(0), d.getCurrent());
    }

    @Test
    public void pieTimerRingBackgroundTakesTheColourSet() {
        PieTimer pie = new PieTimer(app);
        // Laying out gives the view a 100x100 size to draw into.
        pie.layout(0, 0, 100, 100);
        // The second colour is the ring background, which the assertion below reads back.
        pie.setColor(0xFF00FF00, 0xFF0000FF);
        Canvas canvas = new Canvas();
        pie.draw(canvas);
        // The ring background is the last oval; the arc drawn over it is no oval.
        ShadowCanvas drawn = Shadows.shadowOf(canvas);
        assertEquals(0xFF0000FF, drawn.getDrawnOval(drawn.getOvalPaintHistoryCount() - 1).paint.getColor());
    }

    private final List<String> moves = new ArrayList<>();

    /**
     * A one-column cursor of the given ids, with no columns bound to views.
     */
    private SimpleCursorAdapter rows(long... ids) {
        MatrixCursor c = new MatrixCursor(new String[] {"_id"});
        for (long id : ids) c.addRow(new Object[] {id});
        return new SimpleCursorAdapter(app, android.R.layout.simple_list_item_1, c, new String[0], new int[0], 0);
    }

    /**
     * The header cursor gets ids 100, 101 and so on, one per group, and each group cursor holds
     * its exercise ids. The listener logs each move as "from>to sFrom>To #order".
     */
    private WorkoutsExercisesAdapter adapter(long[]... groups) {
        long[] headers = new long[groups.length];
        for (int i = 0; i < groups.length; i++) headers[i] = 100 + i;
        WorkoutsExercisesAdapter a = new WorkoutsExercisesAdapter();
        a.setHeaderAdapter(rows(headers));
        for (long[] g : groups) a.addGroup(rows(g));
        a.setOnMappingChangedListener((from, to, fromSection, toSection, order) -> moves.add(from + ">" + to + " s" + fromSection + ">" + toSection + " #" + order));
        return a;
    }

    /** Workouts list rows as id, "h" for a header (ids 100..), "/" and section. */
    private static String shown(WorkoutsExercisesAdapter a) {
        StringBuilder s = new StringBuilder();
        // View type 1 marks a header row.
        for (int i = 0; i < a.getCount(); i++) s.append(a.getItemId(i)).append(a.getItemViewType(i) == 1 ? "h/" : "/").append(a.getSectionForPosition(i)).append(' ');
        return s.toString().trim();
    }

    @Test
    public void rowMapForGroupsOfTwoNoneOneAndThree() {
        WorkoutsExercisesAdapter a = adapter(new long[] {1, 2}, new long[0], new long[] {3}, new long[] {4, 5, 6});
        // Each header is followed by its exercises. The empty second group leaves header 101
        // directly followed by header 102.
        assertEquals("100h/0 1/0 2/0 101h/1 102h/2 3/2 103h/3 4/3 5/3 6/3", shown(a));
        // The section's mapped ids begin with a 0 entry before the exercise ids 4, 5 and 6.
        assertArrayEquals(new long[] {0, 4, 5, 6}, a.getMappedIdsForSection(3));
    }

    /** Four one-exercise workouts: moves across and within sections; no drop above the first header. */
    @Test
    public void dropsBetweenAndWithinOneItemSections() {
        // The rows start as 100h, 1, 101h, 2, 102h, 3, 103h, 4, at positions 0 to 7.
        WorkoutsExercisesAdapter a = adapter(new long[] {1}, new long[] {2}, new long[] {3}, new long[] {4});
        assertArrayEquals(new long[] {0, 1}, a.getMappedIdsForSection(0));
        // Above the last header: exercise 4 joins workout 2, then goes before 3.
        a.drop(7, 6);
        // Dropping row 7 (exercise 4) at row 6, above header 103, makes it the last item of
        // section 2, leaving section 3 with only its 0 entry.
        assertArrayEquals(new long[] {0}, a.getMappedIdsForSection(3));
        // Exercise 4 now sits at row 6 and exercise 3 at row 5, so dropping at 5 puts 4 before 3.
        a.drop(6, 5);
        assertArrayEquals(new long[] {0, 4, 3}, a.getMappedIdsForSection(2));
        // Down into workout 1, after its exercise.
        a.drop(1, 3);
        // Row 1 (exercise 1) dropped at row 3 lands after exercise 2 in section 1.
        assertArrayEquals(new long[] {0}, a.getMappedIdsForSection(0));
        assertArrayEquals(new long[] {0, 2, 1}, a.getMappedIdsForSection(1));
        // Row 3 is now exercise 1, and row 0 lies above the first header, so nothing moves and no
        // entry is logged.
        a.drop(3, 0);
        // A reload with the same row count keeps the dropped order.
        a.notifyDataSetChanged();
        assertEquals("100h/0 101h/1 2/1 1/1 102h/2 4/2 3/2 103h/3", shown(a));
        // The # value is the moved item's index in its section's mapped ids: 4 at 2 in {0, 3, 4},
        // then at 1 in {0, 4, 3}, and 1 at 2 in {0, 2, 1}.
        assertEquals("[7>6 s3>2 #2, 6>5 s2>2 #1, 1>3 s0>1 #2]", moves.toString());
    }
}
