/*
 * Lets the user set up the timer for one stored workout and then starts it. The settings are the
 * timer type, time or reps, sets or rounds, and rest. onAttach reads the "workoutId" argument, and
 * setWorkout loads a WorkoutMeta on a background thread. Its onPostExecute copies the stored
 * values into the fields and pickers and recomputes the total. Each picker holds a 1-based index
 * into a string array built lazily by getIntValues. The useTime and useSets flags choose which
 * pickers are shown and which values are saved. saveWorkout writes the settings back when the
 * state is saved and before startWorkout launches the workout screen.
 */
package se.cylanex.miniapps;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;

import net.simonvt.numberpicker.NumberPicker;

@SuppressWarnings("deprecation")
public class WorkoutSetupFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener{
	
	/**
	 * Stored in the "timer_type" column by name() and read back with valueOf, so renaming a
	 * constant breaks rows already stored.
	 */
	enum TimerType { STANDARD, HIIT, TABATA, CIRCUIT, AMRAP };
	
	/**
	 * Each picker's index runs from 1 to max/stride, and the value is index * stride; time, for
	 * example, covers 5..120 s in 24 steps.
	 */
	private static final int timeStride = 5, timeMax = 120; // seconds
	private static final int repsStride = 1, repsMax = 100;
	private static final int restStride = 5, restMax = 120; // seconds
	private static final int setsStride = 1, setsMax = 10;
	private static final int roundsStride = 1, roundsMax = 25;
	
	private long workoutTime = 0;
	/**
	 * These defaults equal the strides, so they match picker index 1 until a workout is loaded.
	 */
	private int time = 5;
	private int reps = 1;
	private int sets = 1;
	private int rounds = 1;
	private int rest = 5;
	/**
	 * When true the time picker is used, otherwise the reps picker; useSets likewise chooses sets
	 * over rounds.
	 */
	private boolean useTime = true;
	private boolean useSets = true;
	private Time totalTime = new Time();
	/**
	 * Stays null until the background load finishes; saveWorkout and startWorkout do nothing while
	 * it is null.
	 */
	private WorkoutMeta currentWorkout;
	private TimerType timerType = TimerType.STANDARD;
	
	private Spinner typeSpinner;
	private NumberPicker trsPicker;
	private NumberPicker setsPicker;
	private NumberPicker restPicker;
	private NumberPicker repsPicker;
	private NumberPicker roundsPicker;
	private TextView trsLabel;
	private TextView setsLabel;
	private View lockedWarning;
	private View totalTimeWrapper;
	private View trsSwitch;
	
	/**
	 * Cached arrays shared by the pickers' displayed values and by the parsing in
	 * updateWorkoutTime, so both see the same index-to-value mapping.
	 */
	private String[] timeValues;
	private String[] repsValues;
	private String[] setsValues;
	private String[] roundsValues;
	private String[] restValues;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.workout_setup_fragment, container, false);
		
		typeSpinner = (Spinner)v.findViewById(R.id.timerTypeSpinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.timer_type_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(adapter);
		typeSpinner.setOnItemSelectedListener(this);
		
		trsPicker = (NumberPicker)v.findViewById(R.id.trsPicker);
		setsPicker = (NumberPicker)v.findViewById(R.id.setsPicker);
		restPicker = (NumberPicker)v.findViewById(R.id.restPicker);
		repsPicker = (NumberPicker)v.findViewById(R.id.repsPicker);
		roundsPicker = (NumberPicker)v.findViewById(R.id.roundsPicker);
		trsLabel = (TextView)v.findViewById(R.id.trsLabel);
		setsLabel = (TextView)v.findViewById(R.id.setsLabel);
		totalTimeWrapper = v.findViewById(R.id.totalTimeWrapper);
		trsSwitch = v.findViewById(R.id.trsSwitch);
		
		View trsTime = v.findViewById(R.id.trsTime);
		trsTime.setOnClickListener(this);
		View trsReps = v.findViewById(R.id.trsReps);
		trsReps.setOnClickListener(this);
		
		// One listener for every picker, so any change recomputes the fields and the total.
		NumberPicker.OnValueChangeListener vcl = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateWorkoutTime();
			}
		};
		
		// Picker values are 1-based indices into the displayed value arrays
		trsPicker.setMinValue(timeStride / timeStride);
		// For example, 120 / 5 = 24, the index of the last displayed value "120".
		trsPicker.setMaxValue(timeMax / timeStride);
		trsPicker.setDisplayedValues(getTimeValues());
		trsPicker.setOnValueChangedListener(vcl);
		// Blocking descendant focus keeps the picker's inner text field from taking focus, so
		// values change only by scrolling.
		trsPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		setsPicker.setMinValue(setsStride / setsStride);
		setsPicker.setMaxValue(setsMax / setsStride);
		setsPicker.setDisplayedValues(getSetsValues());
		setsPicker.setOnValueChangedListener(vcl);
		setsPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		restPicker.setMinValue(restStride / restStride);
		restPicker.setMaxValue(restMax / restStride);
		restPicker.setDisplayedValues(getRestValues());
		restPicker.setOnValueChangedListener(vcl);
		restPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		repsPicker.setMinValue(repsStride / repsStride);
		repsPicker.setMaxValue(repsMax / repsStride);
		repsPicker.setDisplayedValues(getRepsValues());
		repsPicker.setOnValueChangedListener(vcl);
		repsPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		roundsPicker.setMinValue(roundsStride / roundsStride);
		roundsPicker.setMaxValue(roundsMax / roundsStride);
		roundsPicker.setDisplayedValues(getRoundsValues());
		roundsPicker.setOnValueChangedListener(vcl);

		lockedWarning = v.findViewById(R.id.lockedWarning);
		
		Button startBtn = (Button)v.findViewById(R.id.startButton);
		startBtn.setOnClickListener(this);
		
		// Shows the right pickers for the default flags before any workout has loaded.
		setUseTime(useTime);
		setUseSets(useSets);

		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// Persists the current picker settings whenever the fragment's state is saved.
		saveWorkout();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach runs before onCreateView, so the load may finish before the view exists;
		// onPostExecute checks getView for that case.
		Bundle args = getArguments();
		if (args != null) {
			setWorkout(args.getLong("workoutId"));
		}
	}
	
	/**
	 * Updates the lock warning, reads every picker index back into the fields and, in time mode,
	 * shows the total duration.
	 */
	private void updateWorkoutTime() {
		if (lockedWarning != null) {
			// The warning also shows while no workout has loaded yet.
			if (currentWorkout != null && currentWorkout.editable) {
				lockedWarning.setVisibility(View.INVISIBLE);
			} else {
				lockedWarning.setVisibility(View.VISIBLE);
				lockedWarning.setSelected(true);
			}
		}
		View view = getView();
		if (view == null) return;
		
		// Before a workout loads, the total is figured for a single exercise.
		int exCount = currentWorkout != null ? currentWorkout.exerciseCount : 1;
		// The picker value is 1-based and the array is 0-based; rest index 2 gives "10".
		this.rest = Integer.parseInt(getRestValues()[restPicker.getValue() - 1]);
		this.sets = Integer.parseInt(getSetsValues()[setsPicker.getValue() - 1]);
		this.rounds = Integer.parseInt(getRoundsValues()[roundsPicker.getValue() - 1]);
		
		if (useTime) {
			// Clearing to UTC lets set(millis) be formatted as a plain duration with no zone
			// offset in %H, %M and %S.
			totalTime.clear("UTC");
			this.time = Integer.parseInt(getTimeValues()[trsPicker.getValue() - 1]);
			if (useSets) {
				// Rest falls only between periods, not after the last. For 30 s, 4 exercises, 3
				// sets and 10 s rest: 30*12 + 10*11 = 470 s, shown as 00:07:50.
				// A workout without exercises totals 0, not minus one rest.
				totalTime.set(Math.max(0, time * exCount * sets + rest * (sets * exCount - 1)) * 1000);
			} else {
				// The same formula as above, but with rounds in place of sets.
				totalTime.set(Math.max(0, time * exCount * rounds + rest * (rounds * exCount - 1)) * 1000);
			}
			totalTimeWrapper.setVisibility(View.VISIBLE);
			TextView hours = (TextView)totalTimeWrapper.findViewById(R.id.totalHours);
			hours.setText(totalTime.format("%H"));
			TextView minutes = (TextView)totalTimeWrapper.findViewById(R.id.totalMinutes);
			minutes.setText(totalTime.format("%M"));
			TextView seconds = (TextView)totalTimeWrapper.findViewById(R.id.totalSeconds);
			seconds.setText(totalTime.format("%S"));
		} else {
			// In reps mode the duration can't be computed, so the total is hidden.
			this.reps = Integer.parseInt(getRepsValues()[repsPicker.getValue() - 1]);
			totalTimeWrapper.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * The background task makes three lookups: the exercise count, the workout row and the
	 * editable flag of the workout's program. The activity passed to execute supplies the database
	 * helper.
	 */
	public void setWorkout(final long workoutId) {
		(new AsyncTask<Activity, Integer, WorkoutMeta>() {
			protected WorkoutMeta doInBackground(Activity... params) {
				VTDatabase dbh = VTDatabase.getHelper(params[0]);
				Cursor c = dbh.getExercisesForWorkout(workoutId);
				WorkoutMeta wm = new WorkoutMeta();
				wm.exerciseCount = c.getCount();
				wm.id = workoutId;
				c.close();
				
				c = dbh.getWorkout(workoutId);
				c.moveToFirst();
				long programId = c.getLong(c.getColumnIndex("program_id"));
				int ttI = c.getColumnIndex("timer_type");
				int timeI = c.getColumnIndex("time");
				int repsI = c.getColumnIndex("reps");
				int restI = c.getColumnIndex("rest");
				int setsI = c.getColumnIndex("sets");
				int roundsI = c.getColumnIndex("rounds");
				String type = c.getString(ttI);
				// A NULL timer type falls back to STANDARD.
				wm.type = type != null ? TimerType.valueOf(type) : TimerType.STANDARD;
				// NULL columns become 0, which later means that mode is not in use.
				wm.time = c.isNull(timeI) ? 0 : c.getInt(timeI);
				wm.reps = c.isNull(repsI) ? 0 : c.getInt(repsI);
				wm.rest = c.isNull(restI) ? 0 : c.getInt(restI);
				wm.sets = c.isNull(setsI) ? 0 : c.getInt(setsI);
				wm.rounds = c.isNull(roundsI) ? 0 : c.getInt(roundsI);
				wm.name = c.getString(c.getColumnIndex("name"));
				c.close();
				
				c = dbh.getReadableDatabase().query(
						"programs", 
						new String[] {"editable"}, 
						"_id=" + programId,
						null, null, null, null
					);
				c.moveToFirst();
				// Only a stored value of exactly 1 counts as editable.
				wm.editable = c.getInt(c.getColumnIndex("editable")) == 1;
				c.close();
				
				return wm;
			}
			
			protected void onPostExecute(WorkoutMeta wm) {
				currentWorkout = wm;

				// Zero reps means a time-based workout, and zero rounds means a sets-based one,
				// matching how saveWorkout zeroes the unused field.
				useTime = wm.reps == 0;
				useSets = wm.rounds == 0;
				
				// Values that aren't positive, or aren't a multiple of the stride, fall back to
				// the stride. Time 30 maps to picker index 6, while 32 falls back to 5.
				time = wm.time > 0 && wm.time % timeStride == 0 ? wm.time : timeStride;
				reps = wm.reps > 0 && wm.reps % repsStride == 0 ? wm.reps : repsStride;
				rest = wm.rest > 0 && wm.rest % restStride == 0 ? wm.rest : restStride;
				sets = wm.sets > 0 && wm.sets % setsStride == 0 ? wm.sets : setsStride;
				rounds = wm.rounds > 0 && wm.rounds % roundsStride == 0 ? wm.rounds : roundsStride;
				
				// Without a view only the fields change; updateWorkoutTime then returns early
				// after its warning check.
				View v = getView();
				if (v != null) {
					trsPicker.setValue(time / timeStride);
					repsPicker.setValue(reps / repsStride);
					restPicker.setValue(rest / restStride);
					setsPicker.setValue(sets / setsStride);
					roundsPicker.setValue(rounds / roundsStride);
					
					setUseTime(useTime);
					setUseSets(useSets);
					// setTimerType may override the pickers (TABATA forces fixed indices) and
					// recomputes the total.
					setTimerType(wm.type);
					// Spinner positions 0 to 3 equal the ordinals of the first four constants, the
					// same mapping onItemSelected uses.
					typeSpinner.setSelection(wm.type.ordinal());

					((RadioGroup)v.findViewById(R.id.trsSwitch)).clearCheck();
					((RadioButton)v.findViewById(R.id.trsTime)).setChecked(useTime);
					((RadioButton)v.findViewById(R.id.trsReps)).setChecked(!useTime);
				}
				
				// Runs even when there is no view, so the lock warning still reflects the loaded
				// editable flag.
				updateWorkoutTime();
			}
		}).execute(getActivity());
	}
	
	
	/**
	 * Built on first use, then reused for the fragment's lifetime.
	 */
	private String[] getTimeValues() {
		if (timeValues == null) {
			timeValues = getIntValues(timeStride, timeMax, timeStride);
		}
		return timeValues;
	}
	
	private String[] getRepsValues() {
		if (repsValues == null) {
			repsValues = getIntValues(repsStride, repsMax, repsStride);
		}
		return repsValues;
	}
	
	private String[] getSetsValues() {
		if (setsValues == null) {
			setsValues = getIntValues(setsStride, setsMax, setsStride);
		}
		return setsValues;
	}
	
	private String[] getRestValues() {
		if (restValues == null) {
			restValues = getIntValues(restStride, restMax, restStride);
		}
		return restValues;
	}
	
	private String[] getRoundsValues() {
		if (roundsValues == null) {
			roundsValues = getIntValues(roundsStride, roundsMax, roundsStride);
		}
		return roundsValues;
	}

	/**
	 * Returns max/stride strings starting at min. For (5, 120, 5) that gives "5", "10" … "120", 24
	 * entries. Since every caller passes min equal to stride, the last entry is max.
	 */
	private String[] getIntValues(int min, int max, int stride) {
		String[] vals = new String[max / stride];
		for (int i = 0, v = min; i < vals.length; i++, v += stride) {
			vals[i] = Integer.toString(v);
		}
		return vals;
	}
	
	/**
	 * Applies a timer type's rules for which pickers are visible and enabled, then recomputes.
	 * STANDARD uses sets, HIIT and TABATA use rounds with time only, and CIRCUIT uses rounds with
	 * time or reps. Any other type only updates timerType before the recompute.
	 */
	private void setTimerType(TimerType t) {
		timerType = t;
		switch (t) {
		case STANDARD:
			setUseSets(true);
			trsPicker.setEnabled(true);
			restPicker.setEnabled(true);
			trsSwitch.setVisibility(View.VISIBLE);
			// Reapplies the current time/reps choice and syncs the radio buttons to it.
			setUseTime(useTime);
			
			((RadioGroup)getView().findViewById(R.id.trsSwitch)).clearCheck();
			((RadioButton)getView().findViewById(R.id.trsTime)).setChecked(useTime);
			((RadioButton)getView().findViewById(R.id.trsReps)).setChecked(!useTime);
			break;
		case HIIT:
			setUseSets(false);
			setUseTime(true);
			trsPicker.setEnabled(true);
			restPicker.setEnabled(true);
			trsSwitch.setVisibility(View.INVISIBLE);
			break;
		case TABATA:
			setUseSets(false);
			setUseTime(true);
			// Index 4 is 20 s and index 2 is 10 s, both fixed and locked for TABATA.
			trsPicker.setValue(4);
			restPicker.setValue(2);
			trsPicker.setEnabled(false);
			restPicker.setEnabled(false);
			trsSwitch.setVisibility(View.INVISIBLE);
			break;
		case CIRCUIT:
			setUseSets(false);
			trsPicker.setEnabled(true);
			restPicker.setEnabled(true);
			trsSwitch.setVisibility(View.VISIBLE);
			setUseTime(useTime);

			((RadioGroup)getView().findViewById(R.id.trsSwitch)).clearCheck();
			((RadioButton)getView().findViewById(R.id.trsTime)).setChecked(useTime);
			((RadioButton)getView().findViewById(R.id.trsReps)).setChecked(!useTime);
			break;
		default:
			break;
		}
		updateWorkoutTime();
	}
	
	/**
	 * The sets and rounds pickers share one label, which is switched to match the one shown.
	 */
	private void setUseSets(boolean useSets) {
		this.useSets = useSets;
		if (useSets) {
			setsLabel.setText(R.string.sets_picker_label);
			setsPicker.setVisibility(View.VISIBLE);
			roundsPicker.setVisibility(View.GONE);
		} else {
			setsLabel.setText(R.string.rounds_picker_label);
			setsPicker.setVisibility(View.INVISIBLE);
			roundsPicker.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The time and reps pickers share trsLabel in the same way.
	 */
	private void setUseTime(boolean useTime) {
		this.useTime = useTime;
		if (useTime) {
			trsLabel.setText(R.string.time_picker_label);
			trsPicker.setVisibility(View.VISIBLE);
			repsPicker.setVisibility(View.GONE);
		} else {
			trsLabel.setText(R.string.reps_picker_label);
			trsPicker.setVisibility(View.INVISIBLE);
			repsPicker.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The radio buttons change useTime and then reapply the current type, so its rules stay in
	 * force.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.trsTime) {
			useTime = true;
			setTimerType(timerType);
		} else if (id == R.id.trsReps) {
			useTime = false;
			setTimerType(timerType);
		} else if (id == R.id.startButton) {
			startWorkout();
		}
	}

	
	/**
	 * Spinner: ITEM SELECTED
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Positions must follow the order of timer_type_array; positions outside 0 to 3 are
		// ignored.
		switch (position) {
		case 0:
			setTimerType(TimerType.STANDARD);
			break;
		case 1:
			setTimerType(TimerType.HIIT);
			break;
		case 2:
			setTimerType(TimerType.TABATA);
			break;
		case 3:
			setTimerType(TimerType.CIRCUIT);
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	/**
	 * Copies the current settings into currentWorkout and zeroes the unused option of each pair,
	 * so a later load can tell the modes apart. The database is written only for an editable
	 * program; otherwise only the in-memory object changes, which startWorkout still passes on.
	 */
	public void saveWorkout() {
		if (currentWorkout != null) {
			final WorkoutMeta wm = currentWorkout;
			wm.type = timerType;
			wm.time = useTime ? time : 0;
			wm.reps = useTime ? 0 : reps;
			wm.rest = rest;
			wm.sets = useSets ? sets : 0;
			wm.rounds = useSets ? 0 : rounds;

			if (wm.editable) {
				final ContentValues values = new ContentValues();
				values.put("timer_type", wm.type.name());
				values.put("time", wm.time);
				values.put("reps", wm.reps);
				values.put("rest", wm.rest);
				values.put("sets", wm.sets);
				values.put("rounds", wm.rounds);
	
				(new AsyncTask<Activity, Integer, Void>() {
					@Override
					protected Void doInBackground(Activity... params) {
						VTDatabase dbh = VTDatabase.getHelper(params[0]);
						// Updates the workout row matching the loaded id, off the main thread.
						dbh.getWritableDatabase().update("workouts", values, "_id = ? ", new String[] {wm.id + ""});
						return null;
					}
					protected void onPostExecute(Void n) {}
				}).execute(getActivity());
			}
		}
	}
	
	/**
	 * Saves first so the launched screen and the database get the same settings, logs a start
	 * event tagged with the timer type, then opens WorkoutModeActivity with the workout as an
	 * extra.
	 */
	public void startWorkout() {
		if (currentWorkout != null) {
			saveWorkout();

    		VTApplication.getGaTracker().send(MapBuilder
    				.createEvent(VTApplication.CATEGORY_WORKOUT_MODE, VTApplication.ACTION_DID_START_WORKOUT_MODE, currentWorkout.type.name(), null)
    				.build()
    			);
			
			Intent i;
			i = new Intent(getActivity(), WorkoutModeActivity.class);
			i.putExtra("workout", currentWorkout);
			startActivity(i);
		}
	}
}
