/*
 * Plays a stored workout as a sequence of work periods, each optionally preceded by a rest.
 * onCreate reads the workout, onCreateView binds the views and sets this fragment as timer and
 * click listener, and onActivityCreated loads the exercises off the main thread. setExercises then
 * expands them into the period list and starts the first period. Timed periods run on the
 * PieTimer, and rep periods wait for the done button. Every completion goes through
 * periodComplete, which beeps and advances or ends. endWorkout stores the score in WorkoutLog and
 * reports it to analytics. The hosting activity reads progress through the public getters and
 * drives pausing with setPaused.
 */
package se.cylanex.miniapps;

import android.app.Activity;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;

import se.cylanex.miniapps.drawable.TimeLine;
import se.cylanex.miniapps.widget.PieTimer;

/**
 * Runs the workout passed under "workout": work periods in order with rest between them, one point
 * per completed work period. States: 0 not started, 1 running, 2 paused, 3 finished.
 */
public class WorkoutModeFragment extends Fragment implements PieTimer.TimerListener, View.OnClickListener {

	private WorkoutMeta workout;
	private String[] names;
	private String[] thumbs;
	/**
	 * Exercise index of each work period, in the order they run.
	 */
	private ArrayList<Integer> periods = new ArrayList<Integer>();
	/**
	 * Index into periods of the current or upcoming work period.
	 */
	private int period;
	/**
	 * True while showing the rest that comes before periods[period].
	 */
	private boolean resting;
	private int state = 0;
	/**
	 * Completed work periods; reset to 0 once endWorkout has saved it.
	 */
	private int score = 0;
	/**
	 * Set once the exercises are read, even if the view is already gone.
	 */
	private boolean loaded;

	private TextView nameText;
	private ImageView thumbImage;
	private TextView nextText;
	private TextView secondsText;
	private PieTimer pieTimer;
	private View timeLineView;
	private TimeLine timeLine;
	private View doneButton;
	private TextView resultText;
	private BitmapCache bitmapCache;
	private ToneGenerator toneGenerator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		workout = getArguments().getParcelable("workout");
		// Created once per fragment instance and released in onDestroy.
		toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.workout_mode_fragment, container, false);
		nameText = (TextView) v.findViewById(R.id.exerciseName);
		thumbImage = (ImageView) v.findViewById(R.id.exerciseThumb);
		nextText = (TextView) v.findViewById(R.id.nextText);
		secondsText = (TextView) v.findViewById(R.id.secondsLeft);
		pieTimer = (PieTimer) v.findViewById(R.id.pieTimer);
		pieTimer.setTimerListener(this);
		// The pie timer is also the pause toggle: a tap on it reaches onClick.
		pieTimer.setOnClickListener(this);
		timeLineView = v.findViewById(R.id.timeLine);
		doneButton = v.findViewById(R.id.doneButton);
		doneButton.setOnClickListener(this);
		resultText = (TextView) v.findViewById(R.id.resultText);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bitmapCache = BitmapCache.getCache(getFragmentManager());
		// The activity is passed as the task parameter, and the cursor comes back to the main
		// thread in onPostExecute.
		new AsyncTask<Activity, Void, Cursor>() {
			@Override
			protected Cursor doInBackground(Activity... params) {
				Cursor c = VTDatabase.getHelper(params[0]).getExercisesForWorkout(workout.id);
				// Fills the cursor's window here rather than on the main thread.
				c.getCount();
				return c;
			}

			@Override
			protected void onPostExecute(Cursor c) {
				setExercises(c);
			}
		}.execute(getActivity());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		pieTimer.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		toneGenerator.release();
	}

	/**
	 * With sets, each exercise runs sets times before the next; with rounds, the whole list runs
	 * rounds times.
	 */
	private void setExercises(Cursor c) {
		int n = c.getCount();
		names = new String[n];
		thumbs = new String[n];
		// The loop stops when moveToPosition fails past the last row. The cursor is closed once
		// names and thumbs are copied out.
		for (int i = 0; c.moveToPosition(i); i++) {
			names[i] = c.getString(c.getColumnIndex("name"));
			thumbs[i] = c.getString(c.getColumnIndex("thumb"));
		}
		c.close();
		// Example: 2 exercises with sets 3 give 0,0,0,1,1,1. With sets 0 and rounds 2 they give
		// 0,1,0,1. With both 0 the list is empty.
		if (workout.sets > 0) {
			for (int i = 0; i < n; i++)
				for (int s = 0; s < workout.sets; s++)
					periods.add(i);
		} else {
			for (int r = 0; r < workout.rounds; r++)
				for (int i = 0; i < n; i++)
					periods.add(i);
		}
		loaded = true;
		// With no view, the data is kept but nothing is started.
		if (getView() == null)
			return;
		// At least one segment, so an empty workout still gets a drawable.
		timeLine = new TimeLine(Math.max(periods.size(), 1), 0xFF77CC00, 0xFFCC0000, 0xFFD6D6D6);
		timeLineView.setBackgroundDrawable(timeLine);
		if (periods.isEmpty()) {
			// An empty period list ends at once with score 0.
			endWorkout();
			return;
		}
		state = 1;
		startPeriod();
	}

	public boolean exercisesLoaded() {
		return loaded;
	}

	public int getWorkoutState() {
		return state;
	}

	public int getPendingIntScore() {
		return score;
	}

	/**
	 * Shows work period "period", or the rest before it when resting.
	 */
	private void startPeriod() {
		int ex = periods.get(period);
		nameText.setText(resting ? getString(R.string.workout_mode_rest) : names[ex]);
		if (thumbs[ex] != null)
			BitmapLoader.load(((VTApplication) getActivity().getApplication()).getFilePath(thumbs[ex]), thumbImage, bitmapCache);
		// While resting, the upcoming period is the current one; otherwise it is the next. The
		// text is left blank after the last period.
		int next = resting ? period : period + 1;
		nextText.setText(next < periods.size() ? getString(R.string.workout_mode_next, names[periods.get(next)]) : "");
		timeLine.setActive(period);
		timeLineView.invalidate();
		// Time at or below 0 makes this a reps period: the timer is reset, not started, and only
		// the done button completes it.
		if (!resting && workout.time <= 0) {
			secondsText.setText(getString(R.string.workout_mode_reps, workout.reps));
			doneButton.setVisibility(View.VISIBLE);
			pieTimer.reset();
		} else {
			int seconds = resting ? workout.rest : workout.time;
			secondsText.setText(String.valueOf(seconds));
			doneButton.setVisibility(View.GONE);
			pieTimer.setTime(seconds * 1000L);
			// Timed and rest periods count down from elapsed 0.
			pieTimer.start(0);
		}
	}

	private void periodComplete() {
		playTone();
		// After a rest, the same period's work starts. After work, the workout moves on, resting
		// only when rest is above 0.
		if (resting) {
			resting = false;
		} else {
			score++;
			if (period == periods.size() - 1) {
				endWorkout();
				return;
			}
			period++;
			resting = workout.rest > 0;
		}
		startPeriod();
	}

	private void playTone() {
		// Sound is on when the preference has never been written.
		if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(VTApplication.PREF_WORKOUT_SOUND_ENABLED, true))
			toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
	}

	public void setPaused(boolean paused) {
		// Only running↔paused changes happen here; states 0 and 3 ignore it.
		if (paused && state == 1) {
			state = 2;
			pieTimer.pause();
		} else if (!paused && state == 2) {
			state = 1;
			// A reps period never started the timer, so there is nothing to resume.
			if (resting || workout.time > 0)
				pieTimer.resume();
		}
	}

	/**
	 * Saves the pending points to the WorkoutLog and shows them with the new total.
	 */
	public void endWorkout() {
		// State 3 first, so later clicks and setPaused calls are ignored.
		state = 3;
		pieTimer.pause();
		doneButton.setVisibility(View.GONE);
		WorkoutLog log = WorkoutLog.load(getActivity());
		// The level is read before adding this score, so the comparison below detects crossing
		// into a higher level.
		int level = VTApplication.getScoreLevel(log.getScoreLastSevenDays());
		log.add(score);
		log.save(getActivity());
		VTApplication.getGaTracker().send(MapBuilder.createEvent(VTApplication.CATEGORY_WORKOUT_MODE,
				VTApplication.ACTION_DID_COMPLETE_WORKOUT_MODE_WITH_SCORE, null, (long) score).build());
		int newLevel = VTApplication.getScoreLevel(log.getScoreLastSevenDays());
		if (newLevel > level)
			VTApplication.getGaTracker().send(MapBuilder.createEvent(VTApplication.CATEGORY_WORKOUT_MODE,
					VTApplication.ACTION_DID_REACH_NEW_SCORE_LEVEL, null, (long) newLevel).build());
		resultText.setText(getString(R.string.workout_mode_result, score, log.getScore()));
		resultText.setVisibility(View.VISIBLE);
		// Cleared after saving, so getPendingIntScore reports nothing left to save.
		score = 0;
	}

	@Override
	public void onClick(View v) {
		// The done button counts only while running. A tap elsewhere toggles pause only from state
		// 1 or 2.
		if (v.getId() == R.id.doneButton) {
			if (state == 1)
				periodComplete();
		} else if (state == 1 || state == 2) {
			setPaused(state == 1);
		}
	}

	@Override
	public void onTimerUpdate(long elapsed, float progress) {
		// Ceiling of the remaining milliseconds in seconds. Example: time 30000 with elapsed 29001
		// gives 1, and elapsed 30000 gives 0. max keeps the display from going negative.
		long left = (pieTimer.getTime() - elapsed + 999) / 1000;
		secondsText.setText(String.valueOf(Math.max(left, 0)));
	}

	@Override
	public void onTimerComplete(long elapsed) {
		periodComplete();
	}
}
