package se.cylanex.miniapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of VTDatabase's queries that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class VTDatabaseTest {
    private VTDatabase db;

    /** A catalogue in the form DownloaderFragment fetches: 501 squat (calves, glutes), 502 push-up (chest, triceps), 503 plank (abs). */
    static JSONObject catalogue() throws Exception {
        return new JSONObject().put("exercises", new JSONArray()
                .put(node(501, "Alpha squat", "vader", "rumpa"))
                .put(node(502, "Bravo push-up", "br\u00f6st", "triceps"))
                .put(node(503, "Charlie plank", "mage")));
    }

    static JSONObject node(int id, String name, String... muscles) throws Exception {
        return new JSONObject().put("id", "" + id).put("name", name).put("extype", "bosu")
                .put("thumbnail", "http://m1.api-host.example/resources/k" + id + "/thumbnail")
                .put("muscles", new JSONArray(muscles));
    }

    static long[] column(Cursor c, String name) {
        long[] r = new long[c.getCount()];
        while (c.moveToNext()) {
            r[c.getPosition()] = c.getLong(c.getColumnIndex(name));
        }
        c.close();
        return r;
    }

    static long count(String table) {
        SQLiteDatabase sd = VTDatabase.getHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        return DatabaseUtils.queryNumEntries(sd, table);
    }

    @Before
    public void setUp() throws Exception {
        db = VTDatabase.getHelper(RuntimeEnvironment.getApplication());
        db.syncExercises(catalogue());
    }

    @Test
    public void muscleFilterFollowsLinksRebuiltOnEachSync() throws Exception {
        assertArrayEquals(new long[] {501, 502, 503}, column(db.getExercisesForMuscle(0), "_id"));
        assertArrayEquals(new long[] {501}, column(db.getExercisesForMuscle(12), "_id"));
        assertArrayEquals(new long[] {502}, column(db.getExercisesForMuscle(9), "_id"));
        // The squat moves to the abs: its old links go, and the list stays ordered by name.
        db.syncExercises(new JSONObject().put("exercises", new JSONArray().put(node(501, "Delta squat", "mage"))));
        assertArrayEquals(new long[0], column(db.getExercisesForMuscle(12), "_id"));
        assertArrayEquals(new long[] {503, 501}, column(db.getExercisesForMuscle(5), "_id"));
        assertEquals(3, count("exercises"));
    }

    @Test
    public void moveBetweenWorkoutsTakesTargetOrderAndAppendsAfterIt() {
        long p = db.addProgram("P", true);
        long w1 = db.addWorkout("W1", p), w2 = db.addWorkout("W2", p);
        db.addExercisesToWorkout(w1, new Long[] {501L, 502L});
        db.addExercisesToWorkout(w2, new Long[] {503L});
        long[] rows1 = column(db.getExercisesForWorkout(w1), "_id");
        long[] rows2 = column(db.getExercisesForWorkout(w2), "_id");
        // 501's row dropped into W2's section above 503, as WorkoutsFragment's drop() maps it.
        db.updateSortOrderForWorkout(w2, new long[] {0, rows1[0], rows2[0]});
        db.addExercisesToWorkout(w2, new Long[] {502L});
        assertArrayEquals(new long[] {501, 503, 502}, column(db.getExercisesForWorkout(w2), "exercise_id"));
        assertArrayEquals(new long[] {502}, column(db.getExercisesForWorkout(w1), "exercise_id"));
    }

    @Test
    public void deletesCascadeToTheirRowsOnly() {
        long p = db.addProgram("P", true), q = db.addProgram("Q", true);
        long w1 = db.addWorkout("W1", p), w2 = db.addWorkout("W2", p), w3 = db.addWorkout("W3", q);
        db.addExercisesToWorkout(w1, new Long[] {501L, 502L});
        db.addExercisesToWorkout(w2, new Long[] {503L});
        db.addExercisesToWorkout(w3, new Long[] {501L});
        db.deleteWorkout(w2);
        assertEquals(2, count("workouts"));
        assertEquals(3, count("workouts_exercises"));
        db.deleteProgram(p);
        assertEquals(1, count("programs"));
        assertEquals(1, count("workouts"));
        assertArrayEquals(new long[] {501}, column(db.getExercisesForWorkout(w3), "exercise_id"));
        assertEquals(3, count("exercises"));
    }

    @Test
    public void syncProgramsAgainDuplicatesNothingAndRestoresBuiltIns() {
        long mine = db.addProgram("Mine", true);
        db.syncPrograms();
        long programs = count("programs"), workouts = count("workouts"), rows = count("workouts_exercises");
        assertEquals(4, programs);
        db.getWritableDatabase().execSQL("UPDATE programs SET name = 'x' WHERE editable = 0");
        db.syncPrograms();
        assertEquals(programs, count("programs"));
        assertEquals(workouts, count("workouts"));
        assertEquals(rows, count("workouts_exercises"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "programs", "name = 'x'"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "programs",
                "_id = ? AND editable = 1", new String[] {"" + mine}));
    }
}
