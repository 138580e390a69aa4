/*
 * Runs the workout screen under Robolectric, moving the main looper's clock by hand so every
 * countdown, tone and period change happens at a known time. setUp puts Squat and Plank into the
 * database. Each test then either goes through the setup screen or builds a workout row plus a
 * matching WorkoutMeta and launches WorkoutModeActivity with it. The tests check the text shown,
 * the fragment's state number, the score stored by WorkoutLog, the tones played and the analytics
 * lines logged.
 */
package se.cylanex.miniapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToneGenerator;

import se.cylanex.barbell.MainActivity;
import se.cylanex.miniapps.drawable.TimeLine;

@RunWith(RobolectricTestRunner.class)
public class WorkoutModeTest {

	private VTDatabase db;
	private long squat, plank;

	@Before
	public void setUp() {
		db = VTDatabase.getHelper(RuntimeEnvironment.getApplication());
		squat = exercise(1, "Squat");
		plank = exercise(2, "Plank");
	}

	/** A built-in workout from its setup screen to its end, then back to the programs tab. */
	@Test
	public void timedWorkoutRunsToEndAndSavesScore() {
		// Adds Squat and Plank again under ids 102 and 104 before syncPrograms runs; the later
		// assertions expect these names in the built-in Tabata Four workout.
		exercise(102, "Squat");
		exercise(104, "Plank");
		db.syncPrograms();
		Cursor c = db.getReadableDatabase().rawQuery("SELECT _id FROM workouts WHERE name = 'Tabata Four'", null);
		c.moveToFirst();
		WorkoutSetupActivity setup = TestApp.launch(WorkoutSetupActivity.class, new Intent().putExtra("workoutId", c.getLong(0)));
		c.close();
		setup.findViewById(R.id.startButton).performClick();
		WorkoutModeActivity act = (WorkoutModeActivity) TestApp.nextStarted(setup);
		WorkoutModeFragment f = fragment(act);
		assertTrue(TestApp.idleUntil(f::exercisesLoaded, 5000));
		assertEquals(1, f.getWorkoutState());
		assertEquals("Squat", text(act, R.id.exerciseName));
		assertEquals("Next: Plank", text(act, R.id.nextText));
		assertEquals(8, ((TimeLine) act.findViewById(R.id.timeLine).getBackground()).getLength());
		// After 10.5 s the countdown shows 10. By 20.5 s the first period has ended: Rest is shown
		// and one point is pending.
		advance(10500);
		assertEquals("10", text(act, R.id.secondsLeft));
		advance(10000);
		assertEquals("Rest", text(act, R.id.exerciseName));
		assertEquals(1, f.getPendingIntScore());
		// A further 220 s runs the workout to state 3. By then 15 tones have played and 8 points
		// are saved.
		advance(220000);
		assertEquals(3, f.getWorkoutState());
		assertEquals(15, ShadowToneGenerator.getPlayedTones().size());
		assertEquals(8, WorkoutLog.load(act).getScore());
		assertEquals("8 points earned, 8 in total", text(act, R.id.resultText));
		// The analytics Tracker logs each hit under tag GAV3, so ShadowLog can confirm the score
		// event; "&ev" is the event value field.
		assertTrue(ShadowLog.getLogsForTag("GAV3").stream().anyMatch(l -> l.msg.contains("didCompleteWorkoutModeWithScore") && l.msg.contains("&ev=8")));

		act.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		MainActivity main = (MainActivity) TestApp.nextStarted(act);
		assertEquals("8", text(main, R.id.totalNumber));
		assertEquals("8", text(main, R.id.lastSevenNumber));
	}

	/** Sets: each exercise sets times in a row; reps periods wait for the done button. */
	@Test
	public void repsWithSetsWaitForDoneTaps() {
		// Time 0, 10 reps, 5 s rest, 2 sets, no rounds. A full minute passes with Squat still on
		// screen, which shows that a reps period waits for the done button.
		WorkoutModeActivity act = start(meta(0, 10, 5, 2, 0));
		WorkoutModeFragment f = fragment(act);
		advance(60000);
		assertEquals("Squat", text(act, R.id.exerciseName));
		assertEquals("10 reps", text(act, R.id.secondsLeft));
		assertEquals(0, f.getPendingIntScore());
		// There are four work periods, each worth one point, so the score is 4.
		assertEquals(Arrays.asList("Squat", "Rest", "Squat", "Rest", "Plank", "Rest", "Plank"), run(act));
		assertEquals(4, WorkoutLog.load(act).getScore());
	}

	/** Rounds: the whole list per round; rest between periods only, none after the last. */
	@Test
	public void timedRoundsRestBetweenPeriods() {
		// A 5 s time, 10 s rest and 2 rounds also give four periods and a score of 4.
		WorkoutModeActivity act = start(meta(5, 0, 10, 0, 2));
		assertEquals(Arrays.asList("Squat", "Rest", "Plank", "Rest", "Squat", "Rest", "Plank"), run(act));
		assertEquals(4, WorkoutLog.load(act).getScore());
	}

	@Test
	public void quitMidwayCancelThenSave() {
		WorkoutModeActivity act = start(meta(5, 0, 5, 1, 0));
		WorkoutModeFragment f = fragment(act);
		advance(6000);
		assertEquals(1, f.getPendingIntScore());
		// The cancel button closes the dialog, but the state stays 2. A further 30 s leaves Rest
		// on screen until the pie timer is tapped, which sets state 1 again.
		quitDialog(act).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestApp.idle();
		advance(30000);
		assertEquals(2, f.getWorkoutState());
		assertEquals("Rest", text(act, R.id.exerciseName));
		act.findViewById(R.id.pieTimer).performClick();
		assertEquals(1, f.getWorkoutState());
		advance(6000);
		assertEquals("Plank", text(act, R.id.exerciseName));

		// Saving while Plank runs stores only the 1 point earned for the finished Squat period.
		quitDialog(act).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertEquals(3, f.getWorkoutState());
		assertEquals(1, WorkoutLog.load(act).getScore());
		act.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(MainActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void quitMidwayWithoutSaving() {
		WorkoutModeActivity act = start(meta(5, 0, 5, 1, 0));
		advance(6000);
		// Quitting with the neutral button finishes the activity and stores no score.
		quitDialog(act).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		TestApp.idle();
		assertTrue(act.isFinishing());
		assertEquals(0, WorkoutLog.load(act).getScore());
	}

	/**
	 * Inserts with an explicit _id and returns what insert gives, the new row id or -1 on failure.
	 */
	private long exercise(long id, String name) {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("name", name);
		cv.put("thumb", name.toLowerCase());
		cv.put("video", String.valueOf(id));
		return db.getWritableDatabase().insert("exercises", null, cv);
	}

	/** A workout of Squat then Plank in an editable program. */
	private long workout(int time, int reps, int rest, int sets, int rounds) {
		long wid = db.addWorkout("W", db.addProgram("P", true));
		db.addExercisesToWorkout(wid, new Long[] {squat, plank});
		ContentValues cv = new ContentValues();
		cv.put("time", time);
		cv.put("reps", reps);
		cv.put("rest", rest);
		cv.put("sets", sets);
		cv.put("rounds", rounds);
		// The timing columns are written after the workout is created, so the row and the meta
		// carry the same values.
		db.getWritableDatabase().update("workouts", cv, "_id = ?", new String[] {String.valueOf(wid)});
		return wid;
	}

	private WorkoutMeta meta(int time, int reps, int rest, int sets, int rounds) {
		WorkoutMeta wm = new WorkoutMeta();
		wm.id = workout(time, reps, rest, sets, rounds);
		wm.name = "W";
		wm.type = WorkoutSetupFragment.TimerType.STANDARD;
		wm.time = time;
		wm.reps = reps;
		wm.rest = rest;
		wm.sets = sets;
		wm.rounds = rounds;
		return wm;
	}

	private WorkoutModeActivity start(WorkoutMeta wm) {
		// The meta travels as the "workout" extra; the method returns only once the fragment
		// reports its exercises loaded, or fails after 5 s.
		WorkoutModeActivity act = TestApp.launch(WorkoutModeActivity.class, new Intent().putExtra("workout", wm));
		assertTrue(TestApp.idleUntil(fragment(act)::exercisesLoaded, 5000));
		return act;
	}

	/** Runs the workout to its end, tapping done on reps periods; returns the names shown. */
	private List<String> run(WorkoutModeActivity act) {
		List<String> shown = new ArrayList<String>();
		// Records the name on show, then either taps done once or advances in 1 s steps until the
		// name changes. Each period is therefore recorded once, as long as neighbouring periods
		// show different names.
		while (fragment(act).getWorkoutState() != 3) {
			shown.add(text(act, R.id.exerciseName));
			View done = act.findViewById(R.id.doneButton);
			if (done.getVisibility() == View.VISIBLE)
				done.performClick();
			else
				while (fragment(act).getWorkoutState() != 3 && shown.get(shown.size() - 1).equals(text(act, R.id.exerciseName)))
					advance(1000);
		}
		return shown;
	}

	private AlertDialog quitDialog(WorkoutModeActivity act) {
		// Back opens the quit dialog and sets state 2, which the assertion below checks. The
		// dialog is then fetched by its fragment tag.
		act.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		TestApp.idle();
		assertEquals(2, fragment(act).getWorkoutState());
		return (AlertDialog) ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
	}

	private static WorkoutModeFragment fragment(WorkoutModeActivity act) {
		return (WorkoutModeFragment) act.getSupportFragmentManager().findFragmentByTag("workoutFrag");
	}

	private static String text(android.app.Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	private static void advance(long ms) {
		// Runs every main-looper task that falls due within the given time, so timer callbacks
		// fire as if that much time had passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
