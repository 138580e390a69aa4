/*
 * Keeps the app's SQLite data in five tables: exercises, their muscle links, programs, workouts,
 * and the join of workouts to exercises with a sort order. getHelper hands out one shared helper,
 * and it builds a new one only when the application context changes. The query methods return
 * cursors that the caller must close. The write methods insert, delete, reorder and mark
 * downloads. syncExercises fills exercises from a catalogue JSON object, and syncPrograms fills
 * the built-in programs from a bundled asset. Writes that span several rows or tables run inside
 * one transaction, so an exception leaves none of them committed.
 */
package se.cylanex.miniapps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.cylanex.miniapps.tables.Exercises;
import se.cylanex.miniapps.tables.ExercisesMuscles;
import se.cylanex.miniapps.tables.Programs;
import se.cylanex.miniapps.tables.Workouts;
import se.cylanex.miniapps.tables.WorkoutsExercises;

/**
 * The app's SQLite store. One helper per application context, so loaders and tasks share it.
 */
public class VTDatabase extends SQLiteOpenHelper {

	private static final String DB_NAME = "vt.db";
	private static final int DB_VERSION = 1;
	/**
	 * Shared helper; it is replaced whenever getHelper sees a different application context.
	 */
	private static VTDatabase instance;
	/**
	 * The application context; syncExercises reads display metrics through it and syncPrograms
	 * reads assets.
	 */
	private final Context context;

	/**
	 * One workout's exercises in sort order; _id is the workouts_exercises row. One argument: the
	 * workout id.
	 */
	static final String QUERY_EXERCISES_FOR_WORKOUT = "SELECT we." + WorkoutsExercises.ID + " AS _id, we."
			+ WorkoutsExercises.WORKOUT_ID + " AS workout_id, we." + WorkoutsExercises.EXERCISE_ID + " AS exercise_id, e."
			+ Exercises.NAME + " AS name, e." + Exercises.THUMB + " AS thumb, e." + Exercises.VIDEO + " AS video FROM "
			+ WorkoutsExercises.TABLE_NAME + " we JOIN " + Exercises.TABLE_NAME + " e ON e." + Exercises.ID + " = we."
			+ WorkoutsExercises.EXERCISE_ID + " WHERE we." + WorkoutsExercises.WORKOUT_ID + " = ? ORDER BY we."
			+ WorkoutsExercises.SORT_ORDER;

	/**
	 * Private, so getHelper is the only way to get an instance.
	 */
	private VTDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	/**
	 * A null context (a fragment not yet attached) gets the existing helper.
	 */
	public static synchronized VTDatabase getHelper(Context context) {
		// A null context reuses the context of the helper that already exists, so the identity
		// check below keeps that helper.
		Context app = context != null ? context.getApplicationContext() : instance.context;
		// Compared by identity, so a different Application object, such as a fresh one in a test,
		// gets a new helper and database handle.
		if (instance == null || instance.context != app) {
			instance = new VTDatabase(app);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every table starts with an autoincrement _id. syncExercises still writes explicit ids
		// into exercises.
		String id = " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
		// downloaded starts at 0 and only updateExerciseDownloaded sets it to 1.
		db.execSQL("CREATE TABLE " + Exercises.TABLE_NAME + id + Exercises.NAME + " TEXT, " + Exercises.EX_ID + " TEXT, "
				+ Exercises.EXTYPE + " TEXT, " + Exercises.THUMB + " TEXT, " + Exercises.VIDEO + " TEXT, "
				+ Exercises.DOWNLOADED + " INTEGER DEFAULT 0)");
		// Many-to-many links read by getExercisesForMuscle, rebuilt per exercise on each catalogue
		// sync.
		db.execSQL("CREATE TABLE " + ExercisesMuscles.TABLE_NAME + id + ExercisesMuscles.EXERCISE_ID + " INTEGER, "
				+ ExercisesMuscles.MUSCLE_ID + " INTEGER)");
		// remote_id is set only for rows written by syncPrograms, and those rows get editable 0.
		// addProgram leaves remote_id and instructions null.
		db.execSQL("CREATE TABLE " + Programs.TABLE_NAME + id + Programs.REMOTE_ID + " INTEGER, " + Programs.NAME
				+ " TEXT, " + Programs.EDITABLE + " INTEGER, " + Programs.INSTRUCTIONS + " TEXT)");
		// time above 0 makes work periods timed; otherwise reps is shown. sets above 0 takes
		// precedence over rounds in the workout mode.
		db.execSQL("CREATE TABLE " + Workouts.TABLE_NAME + id + Workouts.NAME + " TEXT, " + Workouts.REPS + " INTEGER, "
				+ Workouts.SETS + " INTEGER, " + Workouts.TIME + " INTEGER, " + Workouts.REST + " INTEGER, "
				+ Workouts.PROGRAM_ID + " INTEGER, " + Workouts.TIMER_TYPE + " TEXT, " + Workouts.ROUNDS + " INTEGER)");
		// sort_order orders a workout's exercises. addExercisesToWorkout and syncPrograms number
		// from 1.
		db.execSQL("CREATE TABLE " + WorkoutsExercises.TABLE_NAME + id + WorkoutsExercises.WORKOUT_ID + " INTEGER, "
				+ WorkoutsExercises.EXERCISE_ID + " INTEGER, " + WorkoutsExercises.SORT_ORDER + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only one schema version exists so far.
	}

	/**
	 * The inner JOIN drops any join row whose exercise id is absent from exercises.
	 */
	public Cursor getExercisesForWorkout(long workoutId) {
		return getReadableDatabase().rawQuery(QUERY_EXERCISES_FOR_WORKOUT, new String[] { String.valueOf(workoutId) });
	}

	/**
	 * All columns of the single matching workout row; the cursor is empty for an unknown id.
	 */
	public Cursor getWorkout(long workoutId) {
		return getReadableDatabase().query(Workouts.TABLE_NAME, null, Workouts.ID + " = ?",
				new String[] { String.valueOf(workoutId) }, null, null, null);
	}

	/**
	 * Muscle 0 gives every exercise, any other those linked to that muscle; ordered by name.
	 */
	public Cursor getExercisesForMuscle(long muscle) {
		// Both branches select these same four columns, so callers read the same layout either
		// way.
		String columns = "e." + Exercises.ID + ", e." + Exercises.NAME + ", e." + Exercises.THUMB + ", e." + Exercises.VIDEO;
		if (muscle == 0) {
			return getReadableDatabase().rawQuery("SELECT " + columns + " FROM " + Exercises.TABLE_NAME + " e ORDER BY e."
					+ Exercises.NAME, null);
		}
		// DISTINCT collapses an exercise that is linked to the same muscle more than once.
		return getReadableDatabase().rawQuery("SELECT DISTINCT " + columns + " FROM " + Exercises.TABLE_NAME + " e JOIN "
				+ ExercisesMuscles.TABLE_NAME + " m ON m." + ExercisesMuscles.EXERCISE_ID + " = e." + Exercises.ID
				+ " WHERE m." + ExercisesMuscles.MUSCLE_ID + " = ? ORDER BY e." + Exercises.NAME,
				new String[] { String.valueOf(muscle) });
	}

	/**
	 * Returns the new row id, or -1 if SQLite rejects the insert.
	 */
	public long addProgram(String name, boolean editable) {
		ContentValues cv = new ContentValues();
		cv.put(Programs.NAME, name);
		cv.put(Programs.EDITABLE, editable ? 1 : 0);
		return getWritableDatabase().insert(Programs.TABLE_NAME, null, cv);
	}

	/**
	 * A new workout starts as a STANDARD timed workout: 3 sets of 30 s with 10 s rest.
	 */
	public long addWorkout(String name, long programId) {
		ContentValues cv = new ContentValues();
		cv.put(Workouts.NAME, name);
		cv.put(Workouts.PROGRAM_ID, programId);
		// Stored as the enum constant's name, so a reader can map it back with valueOf.
		cv.put(Workouts.TIMER_TYPE, WorkoutSetupFragment.TimerType.STANDARD.name());
		cv.put(Workouts.TIME, 30);
		cv.put(Workouts.REPS, 0);
		cv.put(Workouts.REST, 10);
		cv.put(Workouts.SETS, 3);
		// With sets at 3, rounds 0 is ignored by the workout mode.
		cv.put(Workouts.ROUNDS, 0);
		return getWritableDatabase().insert(Workouts.TABLE_NAME, null, cv);
	}

	/**
	 * Appends the exercises after the workout's current last sort_order.
	 */
	public void addExercisesToWorkout(long workoutId, Long[] exerciseIds) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// COALESCE makes an empty workout start from 0. Example: existing orders 1 and 2 with
			// two new ids give orders 3 and 4. The transaction keeps this read and the inserts
			// together.
			long order = DatabaseUtils.longForQuery(db, "SELECT COALESCE(MAX(" + WorkoutsExercises.SORT_ORDER + "), 0) FROM "
					+ WorkoutsExercises.TABLE_NAME + " WHERE " + WorkoutsExercises.WORKOUT_ID + " = ?",
					new String[] { String.valueOf(workoutId) });
			// An empty array inserts nothing but still commits.
			for (Long exerciseId : exerciseIds) {
				ContentValues cv = new ContentValues();
				cv.put(WorkoutsExercises.WORKOUT_ID, workoutId);
				cv.put(WorkoutsExercises.EXERCISE_ID, exerciseId);
				cv.put(WorkoutsExercises.SORT_ORDER, ++order);
				db.insert(WorkoutsExercises.TABLE_NAME, null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void deleteProgram(long programId) {
		SQLiteDatabase db = getWritableDatabase();
		String[] args = { String.valueOf(programId) };
		db.beginTransaction();
		try {
			// Workouts and their join rows go before the program row, all in the one transaction,
			// so a failure keeps everything.
			deleteWorkoutsOfProgram(db, programId);
			db.delete(Programs.TABLE_NAME, Programs.ID + " = ?", args);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Runs in the caller's transaction. The join rows are deleted first because their subquery
	 * finds the program's workouts, which the second delete removes.
	 */
	private void deleteWorkoutsOfProgram(SQLiteDatabase db, long programId) {
		String[] args = { String.valueOf(programId) };
		db.delete(WorkoutsExercises.TABLE_NAME, WorkoutsExercises.WORKOUT_ID + " IN (SELECT " + Workouts.ID + " FROM "
				+ Workouts.TABLE_NAME + " WHERE " + Workouts.PROGRAM_ID + " = ?)", args);
		db.delete(Workouts.TABLE_NAME, Workouts.PROGRAM_ID + " = ?", args);
	}

	public void deleteWorkout(long workoutId) {
		SQLiteDatabase db = getWritableDatabase();
		String[] args = { String.valueOf(workoutId) };
		db.beginTransaction();
		try {
			// The join rows go before the workout row; both are committed together or not at all.
			db.delete(WorkoutsExercises.TABLE_NAME, WorkoutsExercises.WORKOUT_ID + " = ?", args);
			db.delete(Workouts.TABLE_NAME, Workouts.ID + " = ?", args);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void deleteWorkoutsExercise(long workoutsExerciseId) {
		// Removes one placement by its join-row id and leaves a gap in sort_order. ORDER BY only
		// needs the relative order, so the gap is harmless.
		getWritableDatabase().delete(WorkoutsExercises.TABLE_NAME, WorkoutsExercises.ID + " = ?",
				new String[] { String.valueOf(workoutsExerciseId) });
	}

	/**
	 * mapping[0] is the header row and ignored; each mapping[i] is a workouts_exercises row that
	 * moves to this workout at sort_order i.
	 */
	public void updateSortOrderForWorkout(long workoutId, long[] mapping) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// Starting at 1 skips the header entry. Example: {header, 7, 4} gives row 7 order 1
			// and row 4 order 2. Rows not listed keep their old order.
			for (int i = 1; i < mapping.length; i++) {
				ContentValues cv = new ContentValues();
				// workout_id is written too, so a row dragged in from another workout is moved
				// into this one.
				cv.put(WorkoutsExercises.WORKOUT_ID, workoutId);
				cv.put(WorkoutsExercises.SORT_ORDER, i);
				db.update(WorkoutsExercises.TABLE_NAME, cv, WorkoutsExercises.ID + " = ?",
						new String[] { String.valueOf(mapping[i]) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void updateExerciseDownloaded(String video) {
		ContentValues cv = new ContentValues();
		cv.put(Exercises.DOWNLOADED, 1);
		// Marks every exercise row whose video equals the argument; no match changes nothing.
		getWritableDatabase().update(Exercises.TABLE_NAME, cv, Exercises.VIDEO + " = ?", new String[] { video });
	}

	/**
	 * Stores each catalogue exercise under its numeric catalogue id, inserting or updating it, and
	 * rebuilds its muscle links.
	 */
	public void syncExercises(JSONObject index) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			JSONArray nodes = index.getJSONArray("exercises");
			for (int i = 0; i < nodes.length(); i++) {
				JSONObject node = nodes.getJSONObject(i);
				Exercise ex = new Exercise(node, context.getResources().getDisplayMetrics());
				// The exercise's video value doubles as its local _id. A non-numeric value throws
				// NumberFormatException, which is not caught, so the transaction rolls back and
				// the exception propagates.
				long id = Long.parseLong(ex.getVideo());
				String[] args = { ex.getVideo() };
				ContentValues cv = new ContentValues();
				cv.put(Exercises.NAME, ex.getName());
				cv.put(Exercises.EX_ID, ex.getVideo());
				cv.put(Exercises.EXTYPE, node.getString("extype"));
				cv.put(Exercises.THUMB, ex.getThumb());
				cv.put(Exercises.VIDEO, ex.getVideo());
				// Update first, and insert with the explicit _id only when no row matched. This
				// keeps the ids that workouts_exercises rows point to stable across syncs.
				if (db.update(Exercises.TABLE_NAME, cv, Exercises.ID + " = ?", args) == 0) {
					cv.put(Exercises.ID, id);
					db.insert(Exercises.TABLE_NAME, null, cv);
				}
				// Old links are dropped before the current muscles are inserted, so muscles
				// removed from the catalogue disappear.
				db.delete(ExercisesMuscles.TABLE_NAME, ExercisesMuscles.EXERCISE_ID + " = ?", args);
				for (int muscle : ex.getMuscles()) {
					ContentValues mv = new ContentValues();
					mv.put(ExercisesMuscles.EXERCISE_ID, id);
					mv.put(ExercisesMuscles.MUSCLE_ID, muscle);
					db.insert(ExercisesMuscles.TABLE_NAME, null, mv);
				}
			}
			db.setTransactionSuccessful();
		} catch (JSONException e) {
			// On malformed JSON, setTransactionSuccessful is skipped, so the whole sync rolls back
			// and nothing is thrown to the caller.
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Writes the built-in programs of assets/programs.json as read-only rows keyed by remote_id:
	 * new ones are inserted, existing ones updated and their workouts written afresh.
	 */
	public void syncPrograms() {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			InputStream in = context.getAssets().open("programs.json");
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// file as one token.
			JSONArray programs = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("programs");
			in.close();
			for (int i = 0; i < programs.length(); i++) {
				JSONObject p = programs.getJSONObject(i);
				String[] remote = { p.getString("id") };
				ContentValues cv = new ContentValues();
				cv.put(Programs.NAME, p.getString("name"));
				cv.put(Programs.INSTRUCTIONS, p.getString("instructions"));
				cv.put(Programs.EDITABLE, 0);
				long programId;
				Cursor c = db.query(Programs.TABLE_NAME, new String[] { Programs.ID }, Programs.REMOTE_ID + " = ?", remote,
						null, null, null);
				// An existing program is matched by remote_id, updated in place and its workouts
				// deleted. The workouts are then re-inserted below, so they get new ids on every
				// sync.
				if (c.moveToFirst()) {
					programId = c.getLong(0);
					db.update(Programs.TABLE_NAME, cv, Programs.ID + " = ?", new String[] { String.valueOf(programId) });
					deleteWorkoutsOfProgram(db, programId);
				} else {
					// remote_id is written only on insert, from the same "id" field that the
					// lookup uses as a string.
					cv.put(Programs.REMOTE_ID, p.getLong("id"));
					programId = db.insert(Programs.TABLE_NAME, null, cv);
				}
				c.close();
				JSONArray workouts = p.getJSONArray("workouts");
				for (int j = 0; j < workouts.length(); j++) {
					JSONObject w = workouts.getJSONObject(j);
					ContentValues wv = new ContentValues();
					wv.put(Workouts.NAME, w.getString("name"));
					wv.put(Workouts.PROGRAM_ID, programId);
					wv.put(Workouts.TIMER_TYPE, w.getString("timer_type"));
					wv.put(Workouts.TIME, w.getInt("time"));
					wv.put(Workouts.REPS, w.getInt("reps"));
					wv.put(Workouts.REST, w.getInt("rest"));
					wv.put(Workouts.SETS, w.getInt("sets"));
					wv.put(Workouts.ROUNDS, w.getInt("rounds"));
					long workoutId = db.insert(Workouts.TABLE_NAME, null, wv);
					JSONArray exercises = w.getJSONArray("exercises");
					for (int k = 0; k < exercises.length(); k++) {
						ContentValues ev = new ContentValues();
						ev.put(WorkoutsExercises.WORKOUT_ID, workoutId);
						ev.put(WorkoutsExercises.EXERCISE_ID, exercises.getLong(k));
						// Exercises are numbered from 1 in the asset's array order.
						ev.put(WorkoutsExercises.SORT_ORDER, k + 1);
						db.insert(WorkoutsExercises.TABLE_NAME, null, ev);
					}
				}
			}
			db.setTransactionSuccessful();
		} catch (IOException e) {
			// An unreadable asset or bad JSON rolls back every program written in this call.
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}
}
