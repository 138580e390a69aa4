package se.cylanex.miniapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.cylanex.barbell.MainActivity;
import se.cylanex.miniapps.WorkoutSetupFragment.TimerType;
import se.cylanex.miniapps.dialogs.ListDialogFragment;

/** The workout setup screen's rules, and the dialogs' wiring. */
@RunWith(RobolectricTestRunner.class)
public class SetupDialogsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final VTDatabase db = VTDatabase.getHelper(app);
    private long workout;

    /** Opens the setup of four exercises at 30 s, 3 sets, 10 s rest, changed by set. */
    private WorkoutSetupActivity setup(boolean editable, String set) throws Exception {
        db.syncExercises(VTDatabaseTest.catalogue());
        workout = db.addWorkout("W", db.addProgram("P", editable));
        db.addExercisesToWorkout(workout, new Long[] {501L, 502L, 503L, 501L});
        db.getWritableDatabase().execSQL("UPDATE workouts SET " + set + " WHERE _id = " + workout);
        WorkoutSetupActivity a = TestApp.launch(WorkoutSetupActivity.class, new Intent().putExtra("workoutId", workout));
        assertTrue(TestApp.idleUntil(() -> ((RadioGroup) a.findViewById(R.id.trsSwitch)).getCheckedRadioButtonId() != -1, 5000));
        TestApp.idle();
        return a;
    }

    private static String total(Activity a) {
        String s = "";
        for (int id : new int[] {R.id.totalHours, R.id.totalMinutes, R.id.totalSeconds}) s += ":" + ((TextView) a.findViewById(id)).getText();
        return s.substring(1);
    }

    private static String shown(Activity a, int id) {
        NumberPicker p = (NumberPicker) a.findViewById(id);
        return p.getDisplayedValues()[p.getValue() - 1] + (p.isEnabled() ? "" : " locked");
    }

    private static void type(Activity a, TimerType t) {
        ((Spinner) a.findViewById(R.id.timerTypeSpinner)).setSelection(t.ordinal());
        TestApp.idle();
    }

    @Test
    public void totalTimeForSetsThenRoundsThenHiddenForReps() throws Exception {
        WorkoutSetupActivity a = setup(true, "time = 30");
        assertEquals("00:07:50", total(a));
        type(a, TimerType.CIRCUIT);
        ((NumberPicker) a.findViewById(R.id.roundsPicker)).setValue(2);
        a.findViewById(R.id.trsTime).performClick();
        // 30 s x 4 exercises x 2 rounds, 7 rests of 10 s between.
        assertEquals("00:05:10", total(a));
        a.findViewById(R.id.trsReps).performClick();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.totalTimeWrapper).getVisibility());
    }

    @Test
    public void offStrideValuesFallBackAndTabataLocks20And10() throws Exception {
        WorkoutSetupActivity a = setup(true, "time = 37, rest = 12");
        assertEquals("5 5", shown(a, R.id.trsPicker) + " " + shown(a, R.id.restPicker));
        type(a, TimerType.TABATA);
        assertEquals("20 locked 10 locked", shown(a, R.id.trsPicker) + " " + shown(a, R.id.restPicker));
        // One round: 4 x 20 s, 3 x 10 s rest.
        assertEquals("00:01:50", total(a));
    }

    @Test
    public void builtInWorkoutIsNotWrittenButStartsChanged() throws Exception {
        WorkoutSetupActivity a = setup(false, "time = 30");
        assertEquals(View.VISIBLE, a.findViewById(R.id.lockedWarning).getVisibility());
        ((NumberPicker) a.findViewById(R.id.trsPicker)).setValue(8);
        a.findViewById(R.id.trsTime).performClick();
        a.findViewById(R.id.startButton).performClick();
        TestApp.idle();
        assertEquals(40, ((WorkoutMeta) shadowOf(a).getNextStartedActivity().getParcelableExtra("workout")).time);
        assertEquals(30, DatabaseUtils.longForQuery(db.getReadableDatabase(), "SELECT time FROM workouts WHERE _id = " + workout, null));
    }

    /** Past 30 points the programs tab asks for a rating through its own child dialog. */
    @Test
    public void programsTabRateDialogCallsTheFragmentBack() throws Exception {
        RulesTest.writeLog(app, "31\n");
        MainActivity main = TestApp.launchMain();
        main.getSupportActionBar().setSelectedNavigationItem(1);
        TestApp.idle();
        Fragment programs = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.fragment_pager + ":1");
        AlertDialog d = (AlertDialog) ((DialogFragment) programs.getChildFragmentManager().findFragmentByTag("rateDialog")).getDialog();
        assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        // MainActivity is no OnClickListener: the fragment must take the click.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertFalse(app.getSharedPreferences(VTApplication.PREFS, Context.MODE_PRIVATE).getBoolean("showRateDialog", true));
        assertEquals("market://details?id=se.cylanex.bosu", shadowOf(main).getNextStartedActivity().getDataString());
    }

    public static class ListTarget extends Fragment implements ListDialogFragment.Callbacks {
        ListAdapter adapter;

        @Override
        public ListAdapter onGetListAdapter(String tag) {
            return adapter = new ArrayAdapter<String>(getActivity(), 0);
        }
    }

    private static AlertDialog showList(ListTarget target, Bundle args) {
        ListDialogFragment f = new ListDialogFragment();
        f.setArguments(args);
        f.setTargetFragment(target, 0);
        f.show(target.getFragmentManager(), "list");
        target.getFragmentManager().executePendingTransactions();
        return (AlertDialog) f.getDialog();
    }

    @Test
    public void listDialogTitleAsIdOrTextOptionalHeaderAndTargetsAdapter() {
        WorkoutSetupActivity a = TestApp.launch(WorkoutSetupActivity.class, null);
        ListTarget target = new ListTarget();
        a.getSupportFragmentManager().beginTransaction().add(target, "target").commit();
        a.getSupportFragmentManager().executePendingTransactions();
        Bundle args = new Bundle();
        args.putInt(ListDialogFragment.TITLE, R.string.new_workout);
        args.putInt(ListDialogFragment.HEADER, R.string.rateOk);
        AlertDialog d = showList(target, args);
        ListView list = (ListView) d.findViewById(R.id.list1);
        assertEquals(a.getString(R.string.new_workout), shadowOf(d).getTitle().toString());
        assertEquals(a.getString(R.string.rateOk), ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertSame(target.adapter, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter());

        args = new Bundle();
        args.putCharSequence(ListDialogFragment.TITLE, "Pick one");
        d = showList(target, args);
        assertEquals("Pick one", shadowOf(d).getTitle().toString());
        assertSame(target.adapter, ((ListView) d.findViewById(R.id.list1)).getAdapter());
    }
}
