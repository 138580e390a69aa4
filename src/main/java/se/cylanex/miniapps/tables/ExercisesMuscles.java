/*
 * Names the exercises_muscles table, which pairs exercise IDs with muscle IDs and is keyed by the
 * standard _id column.
 */
package se.cylanex.miniapps.tables;

import android.provider.BaseColumns;

public class ExercisesMuscles
{
    public static final String ID = BaseColumns._ID;
    public static final String TABLE_NAME = "exercises_muscles";
    public static final String EXERCISE_ID = "exercise_id";
    public static final String MUSCLE_ID = "muscle_id";
}
