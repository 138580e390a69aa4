/*
 * String constants naming the workouts table and its columns, including the program_id that links
 * a workout to a program.
 */
package se.cylanex.miniapps.tables;

import android.provider.BaseColumns;

public class Workouts
{
    public static final String ID = BaseColumns._ID;
    public static final String TABLE_NAME = "workouts";
    public static final String NAME = "name";
    public static final String REPS = "reps";
    public static final String SETS = "sets";
    public static final String TIME = "time";
    public static final String REST = "rest";
    public static final String PROGRAM_ID = "program_id";
    public static final String TIMER_TYPE = "timer_type";
    public static final String ROUNDS = "rounds";
}
