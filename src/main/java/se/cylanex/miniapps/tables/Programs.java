/*
 * Names the programs table and its columns, and maps a program id to one of ten fixed display
 * colors.
 */
package se.cylanex.miniapps.tables;

import android.provider.BaseColumns;

public class Programs
{
    public static final String ID = BaseColumns._ID;
    public static final String REMOTE_ID = "remote_id";
    public static final String TABLE_NAME = "programs";
    public static final String NAME = "name";
    public static final String EDITABLE = "editable";
    public static final String INSTRUCTIONS = "instructions";
    
    static final int[] COLORS = { 0xFF0099CC, 0xFF9933CC, 0xFFCC0000, 0xFF669900,
                               0xFFFF8A00, 0xFF009A33, 0xFF79FF01, 0xFFCC346A,
                               0xFFCCCA00, 0xFF3000CC };
    
    /**
     * The long id is cast to int before the modulo, and the remainder picks the color. For
     * example, id 23 gives COLORS[3].
     */
    public static final int getColor(long id)
    {
        return COLORS[(int) id % 10];
    }
}
