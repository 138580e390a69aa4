/*
 * String constants naming the exercises table and its columns, used for building SQL and reading
 * cursors. ID reuses Android's standard _id column name.
 */
package se.cylanex.miniapps.tables;

import android.provider.BaseColumns;

public class Exercises
{
    public static final String ID = BaseColumns._ID;
    public static final String TABLE_NAME = "exercises";
    public static final String NAME = "name";
    public static final String EX_ID = "ex_id";
    public static final String EXTYPE = "extype";
    public static final String THUMB = "thumb";
    public static final String VIDEO = "video";
    public static final String DOWNLOADED = "downloaded";
}
