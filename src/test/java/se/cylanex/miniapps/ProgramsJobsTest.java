/*
 * Drives the programs features through the real activities and fragments. The tests cover the
 * programs tab list, the side-by-side program pane on large screens, building a program and
 * workout from a gallery selection, context-menu rename and delete of programs and workouts,
 * removing and reordering exercises, and saving the workout setup screen. setUp loads the test
 * catalogue and adds the program "Mine" with workout W1 (exercises 501, 502) and workout W2
 * (exercise 503). Each test launches the main activity, switches tabs through page, and waits for
 * list loaders to settle before acting and then querying the database.
 */
package se.cylanex.miniapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.cylanex.miniapps.VTDatabaseTest.column;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.mobeta.android.dslv.DragSortListView;

import java.lang.reflect.Field;
import java.util.Arrays;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import se.cylanex.barbell.MainActivity;
import se.cylanex.miniapps.tables.Programs;

/** The programs jobs, each driven from the app's start through its fragments. */
@RunWith(RobolectricTestRunner.class)
public class ProgramsJobsTest {
    /**
     * Database helper shared by setUp and the assertions; every check reads the stored state back
     * through it.
     */
    private VTDatabase db;
    /**
     * Ids of setUp's program and its two workouts; tests use them to find list rows and to query
     * the rows an action changed.
     */
    private long program, w1, w2;

    @Before
    public void setUp() throws Exception {
        db = VTDatabase.getHelper(RuntimeEnvironment.getApplication());
        // Exercises 501 to 503, which the workouts below reference, are expected to come from this
        // catalogue.
        db.syncExercises(VTDatabaseTest.catalogue());
        program = db.addProgram("Mine", true);
        w1 = db.addWorkout("W1", program);
        w2 = db.addWorkout("W2", program);
        db.addExercisesToWorkout(w1, new Long[] {501L, 502L});
        db.addExercisesToWorkout(w2, new Long[] {503L});
    }

    /**
     * Selecting the tab moves the pager, and the page is then found by the tag
     * FragmentPagerAdapter gives each page, "android:switcher:<pager id>:<index>". The result is
     * null if that page was never instantiated.
     */
    private static Fragment page(MainActivity a, int index) {
        a.getSupportActionBar().setSelectedNavigationItem(index);
        // Idling lets the fragment transaction that attaches the page run before the lookup.
        TestApp.idle();
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.fragment_pager + ":" + index);
    }

    private ListView programsList(MainActivity a) {
        ListView lv = (ListView) page(a, 1).getView().findViewById(R.id.programsList);
        // The list loads asynchronously. Waiting until its count equals the programs table's row
        // count means the adapter holds current data, including any program a test added or
        // deleted.
        assertTrue(TestApp.idleUntil(() -> lv.getCount() == DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "programs"), 5000));
        return lv;
    }

    /** Picks an item of a row's context menu as the list's long press would deliver it. */
    private static AlertDialog contextItem(Fragment f, AdapterView<?> lv, int pos, int group, int item) {
        lv.getItemAtPosition(pos);
        // Builds the menu info that a long press would attach, with no target view, only the row's
        // position and id.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, pos, lv.getItemIdAtPosition(pos));
        // An anonymous subclass overrides getMenuInfo so the fragment can read which row was
        // chosen.
        RoboMenuItem mi = new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
        // The item carries the fragment's group id, as a menu built by that fragment would.
        mi.setGroupId(group);
        f.onContextItemSelected(mi);
        TestApp.idle();
        // Returns the newest alert dialog, such as a rename or delete confirmation; if the item
        // showed none, this is an older dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog d, String name) {
        // A null name leaves the text field untouched, for confirm-only dialogs such as delete.
        if (name != null) ((EditText) d.findViewById(R.id.create_text)).setText(name);
        // The positive button commits the action, and the idle lets the resulting reload run.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    private String name(String table, long id) {
        // Only fixed table names are concatenated in; the id is bound as a string argument.
        return DatabaseUtils.stringForQuery(db.getReadableDatabase(), "SELECT name FROM " + table + " WHERE _id = ?", new String[] {"" + id});
    }

    @Test
    public void programsTabListsBuiltInProgramsAfterFirstLaunch() {
        // A second program with no workouts, used for the row-recycling check below.
        long empty = db.addProgram("Empty", true);
        ListView lv = programsList(TestApp.launchMain());
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < lv.getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            shown.append(((TextView) row.findViewById(R.id.programName)).getText()).append('|')
                    .append(((TextView) row.findViewById(R.id.workouts)).getText()).append('|');
        }
        // The five built-in program names and setUp's program must each appear somewhere in the
        // rendered rows.
        for (String s : new String[] {"Bosu Basics", "Bosu Burn", "Full Body Bosu", "Balance Strength", "Tabata Four", "Mine"}) {
            assertTrue(shown.toString(), shown.toString().contains(s));
        }
        // A row recycled from a program with workouts shows none for one without, in its own tint.
        View row = lv.getAdapter().getView(TestApp.position(lv, program), null, lv);
        // Passing row as convertView rebinds the view that showed "Mine" to "Empty", so stale
        // workout text would remain if binding did not clear it.
        lv.getAdapter().getView(TestApp.position(lv, empty), row, lv);
        assertEquals("", ((TextView) row.findViewById(R.id.workouts)).getText().toString());
        int co = Programs.getColor(empty);
        // The expected tint is the program's colour at alpha 31, read from the background
        // drawable's checkedColor field.
        assertEquals(Color.argb(31, Color.red(co), Color.green(co), Color.blue(co)), (int) ReflectionHelpers.getField(row.getBackground(), "checkedColor"));
    }

    @Test
    @Config(qualifiers = "large")
    public void programShownBesideTheListFallsBackToTheFirstWhenRemovedElsewhere() {
        // The large qualifier selects the layout that shows the workouts pane beside the programs
        // list.
        MainActivity a = TestApp.launchMain();
        ListView lv = programsList(a);
        int last = lv.getCount() - 1;
        // Clicking the last row shows that program in the side pane.
        lv.performItemClick(null, last, lv.getItemIdAtPosition(last));
        TestApp.idle();
        // The program is deleted straight from the database, so the fragment learns of it only
        // when it reloads.
        db.deleteProgram(lv.getItemIdAtPosition(last));
        // Shown again, the tab reloads its programs.
        page(a, 0);
        // Switching to tab 0 and back to tab 1 triggers the reload; programsList then waits until
        // the count matches the shrunken table.
        programsList(a);
        // The workouts pane is a child fragment of the programs page.
        WorkoutsFragment w = (WorkoutsFragment) page(a, 1).getChildFragmentManager().findFragmentById(R.id.workouts_view);
        // With the shown program gone, the pane falls back to row 0's program, and the list checks
        // that same row.
        assertEquals(lv.getItemIdAtPosition(0), w.getShownProgram());
        assertEquals(0, lv.getCheckedItemPosition());
    }

    @Test
    public void gallerySelectionCreatesProgramAndWorkoutWithTheSelectedExercises() throws Exception {
        MainActivity a = TestApp.launchMain();
        // Page 0 is the gallery.
        GalleryFragment g = (GalleryFragment) page(a, 0);
        GridView grid = (GridView) g.getView().findViewById(R.id.galleryGrid);
        // This waits until at least the three catalogue exercises are in the grid, so that
        // positions exist for 501 and 503.
        assertTrue(TestApp.idleUntil(() -> grid.getCount() >= 3, 5000));
        RoboMenu menu = new RoboMenu(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // menu_selection starts the action mode held in the fragment's cab field; the clicks below
        // then select 501 and 503.
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_selection));
        for (long id : new long[] {501, 503}) {
            // TestApp.position maps an exercise id to its grid position.
            int pos = TestApp.position(grid, id);
            grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, id);
        }
        // cab is read by reflection. Running menu_add_to_program on its menu opens the program
        // selector dialog.
        Field cab = GalleryFragment.class.getDeclaredField("cab");
        cab.setAccessible(true);
        ((ActionMode) cab.get(g)).getMenu().performIdentifierAction(R.id.menu_add_to_program, 0);
        TestApp.idle();
        // Row 0 of the program selector is "new program".
        ListView choices = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.programsList);
        choices.performItemClick(null, 0, 0);
        TestApp.idle();
        // The new-program dialog takes the name; confirming it opens the new-workout dialog, which
        // the title check identifies.
        ok(ShadowAlertDialog.getLatestAlertDialog(), "Gallery program");
        AlertDialog workoutDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.new_workout), shadowOf(workoutDialog).getTitle().toString());
        ok(workoutDialog, "Gallery workout");
        // longForQuery throws when no row matches, so this line also asserts that the program was
        // stored with editable = 1.
        long p = DatabaseUtils.longForQuery(db.getReadableDatabase(), "SELECT _id FROM programs WHERE name = 'Gallery program' AND editable = 1", null);
        long w = DatabaseUtils.longForQuery(db.getReadableDatabase(), "SELECT _id FROM workouts WHERE name = 'Gallery workout' AND program_id = ?", new String[] {"" + p});
        long[] exercises = column(db.getExercisesForWorkout(w), "exercise_id");
        // The lists are sorted because the order in which the two exercises were added is not
        // asserted.
        Arrays.sort(exercises);
        assertArrayEquals(new long[] {501, 503}, exercises);
    }

    @Test
    public void renameAndDeleteProgram() {
        MainActivity a = TestApp.launchMain();
        ListView lv = programsList(a);
        Fragment f = page(a, 1);
        // ok types "Renamed" into the rename dialog and confirms it.
        ok(contextItem(f, lv, TestApp.position(lv, program), ProgramsFragment.FRAGMENT_GROUP_ID, ProgramsFragment.RENAME_ITEM), "Renamed");
        assertEquals("Renamed", name("programs", program));
        // Delete takes no name; its dialog is only confirmed.
        ok(contextItem(f, lv, TestApp.position(lv, program), ProgramsFragment.FRAGMENT_GROUP_ID, ProgramsFragment.DELETE_ITEM), null);
        // The list reloads to three rows, and the deleted program's workouts go with it.
        assertTrue(TestApp.idleUntil(() -> lv.getCount() == 3, 5000));
        assertEquals(0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "workouts", "program_id = ?", new String[] {"" + program}));
    }

    /**
     * On a normal screen, clicking a program starts WorkoutsActivity rather than filling a side
     * pane; nextStarted returns that activity.
     */
    private WorkoutsActivity openProgram(MainActivity a) {
        ListView lv = programsList(a);
        int pos = TestApp.position(lv, program);
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, program);
        return (WorkoutsActivity) TestApp.nextStarted(a);
    }

    /**
     * The count covers both workout header rows and exercise rows.
     */
    private static DragSortListView workoutsList(WorkoutsActivity wa, int rows) {
        DragSortListView lv = (DragSortListView) wa.findViewById(R.id.workoutsList);
        assertTrue(TestApp.idleUntil(() -> lv.getCount() == rows, 5000));
        return lv;
    }

    @Test
    public void removeExerciseRenameAndDeleteWorkout() {
        WorkoutsActivity wa = openProgram(TestApp.launchMain());
        // The workouts fragment sits in the activity's content view.
        Fragment f = wa.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Rows: W1, 501, 502, W2, 503.
        DragSortListView lv = workoutsList(wa, 5);
        // Row 2 is exercise 502 in W1; deleting it leaves W1 holding only 501.
        ok(contextItem(f, lv, 2, WorkoutsFragment.FRAGMENT_GROUP_ID, WorkoutsFragment.DELETE_ITEM), null);
        assertArrayEquals(new long[] {501}, column(db.getExercisesForWorkout(w1), "exercise_id"));
        // The rows are now W1, 501, W2, 503.
        workoutsList(wa, 4);
        // Row 0 is W1's header, so renaming it renames the workout.
        ok(contextItem(f, lv, 0, WorkoutsFragment.FRAGMENT_GROUP_ID, WorkoutsFragment.RENAME_ITEM), "Legs");
        assertEquals("Legs", name("workouts", w1));
        // Row 2 is now W2's header. Deleting it removes the workout and its exercise link, which
        // leaves two rows: W1 and 501.
        ok(contextItem(f, lv, 2, WorkoutsFragment.FRAGMENT_GROUP_ID, WorkoutsFragment.DELETE_ITEM), null);
        workoutsList(wa, 2);
        assertEquals(0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "workouts_exercises", "workout_id = ?", new String[] {"" + w2}));
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "workouts", "program_id = ?", new String[] {"" + program}));
    }

    @Test
    public void dragReordersExercisesInAnEditableProgram() {
        WorkoutsActivity wa = openProgram(TestApp.launchMain());
        DragSortListView lv = workoutsList(wa, 5);
        // Dragging is on for this program, which setUp created with the true flag.
        assertTrue(lv.isDragEnabled());
        WorkoutsFragment.WorkoutsExercisesAdapter adapter = (WorkoutsFragment.WorkoutsExercisesAdapter) lv.getInputAdapter();
        // Dropping row 2 (exercise 502) at row 1 puts it above 501, so W1's stored order becomes
        // 502, 501.
        adapter.drop(2, 1);
        TestApp.idle();
        assertArrayEquals(new long[] {502, 501}, column(db.getExercisesForWorkout(w1), "exercise_id"));
    }

    @Test
    public void setupScreenSavesItsValues() {
        // The workoutId extra tells the setup screen which workout to load and save.
        WorkoutSetupActivity sa = TestApp.launch(WorkoutSetupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WorkoutSetupActivity.class).putExtra("workoutId", w1));
        NumberPicker time = (NumberPicker) sa.findViewById(R.id.trsPicker);
        // Waiting for 6, the value loaded from W1, makes sure the stored values are bound before
        // the test changes them.
        assertTrue(TestApp.idleUntil(() -> time.getValue() == 6, 5000));
        time.setValue(8);
        ((NumberPicker) sa.findViewById(R.id.restPicker)).setValue(4);
        ((NumberPicker) sa.findViewById(R.id.roundsPicker)).setValue(5);
        Spinner types = (Spinner) sa.findViewById(R.id.timerTypeSpinner);
        StringBuilder offered = new StringBuilder();
        for (int i = 0; i < types.getCount(); i++) offered.append(types.getItemAtPosition(i)).append(' ');
        assertEquals("Standard HIIT Tabata Circuit ", offered.toString());
        // The spinner's items follow the TimerType order, so the ordinal selects Circuit.
        types.setSelection(WorkoutSetupFragment.TimerType.CIRCUIT.ordinal());
        TestApp.idle();
        // Start saves the screen's values to the workout.
        sa.findViewById(R.id.startButton).performClick();
        TestApp.idle();
        Cursor c = db.getWorkout(w1);
        c.moveToFirst();
        // Time and rest are stored as picker value times 5: picker 8 gives 40 and picker 4 gives
        // 20. Rounds stays 5, and reps and sets are 0 for a circuit.
        assertEquals("CIRCUIT 40 0 20 0 5", c.getString(c.getColumnIndex("timer_type")) + " " + c.getInt(c.getColumnIndex("time"))
                + " " + c.getInt(c.getColumnIndex("reps")) + " " + c.getInt(c.getColumnIndex("rest"))
                + " " + c.getInt(c.getColumnIndex("sets")) + " " + c.getInt(c.getColumnIndex("rounds")));
        c.close();
    }
}
