/*
 * Names the workouts_exercises table that links workouts to exercises, with sort_order for their
 * sequence.
 */
package se.cylanex.miniapps.tables;

import android.provider.BaseColumns;

public class WorkoutsExercises
{
    public static final String ID = BaseColumns._ID;
    public static final String TABLE_NAME = "workouts_exercises";
    public static final String WORKOUT_ID = "workout_id";
    public static final String EXERCISE_ID = "exercise_id";
    public static final String SORT_ORDER = "sort_order";
}
