/*
 * Holds one workout's settings, built either from a database cursor row or from a Parcel so it can
 * travel between Android components. writeToParcel and the private Parcel constructor must handle
 * the same fields in the same order. exerciseCount is not among them, so it comes back as 0 after
 * a round trip.
 */
package se.cylanex.miniapps;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class WorkoutMeta implements Parcelable {
    long id;
    String name;
    WorkoutSetupFragment.TimerType type;
    int time;
    int reps;
    int rest;
    int sets;
    int rounds;
    boolean editable;
    long program_id;
    int exerciseCount;


    /**
     * Calls type.name(), so type must be set; the no-argument constructor leaves it null.
     */
    public String toString(){
        return String.format("{id: %d, name: %1s, type: %2s, time: %d, reps: %d, rest: %d, sets: %d,rounds: %d",
                id, name , type.name(), time, reps, rest,sets,rounds);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags apply.
        return 0;
    }

    public static final Parcelable.Creator<WorkoutMeta> CREATOR = new Parcelable.Creator<WorkoutMeta>() {
        @Override
        public WorkoutMeta createFromParcel(Parcel in) {
            return new WorkoutMeta(in);
        }

        @Override
        public WorkoutMeta[] newArray(int size) {
            return new WorkoutMeta[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        // Parceled as the enum ordinal; the timer_type column holds the enum name.
        dest.writeInt(type.ordinal());
        dest.writeInt(time);
        dest.writeInt(reps);
        dest.writeInt(rest);
        dest.writeInt(sets);
        dest.writeInt(rounds);
        dest.writeLong(program_id);
        dest.writeInt(editable ? 1 : 0);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. The int indexes
     * TimerType.values(), so both sides need the same enum order.
     */
    private WorkoutMeta(Parcel in) {
        id = in.readLong();
        name = in.readString();
        type = WorkoutSetupFragment.TimerType.values()[in.readInt()];
        time = in.readInt();
        reps = in.readInt();
        rest = in.readInt();
        sets = in.readInt();
        rounds = in.readInt();
        program_id = in.readLong();
        editable = in.readInt() == 1;
    }

    public WorkoutMeta(){}

    /**
     * Each column name must exist in the cursor's projection, and timer_type must hold an exact
     * TimerType name or valueOf throws. editable comes from the caller, not from the row.
     */
    public WorkoutMeta(Cursor cursor, boolean editable) {

        this.id = cursor.getLong(cursor.getColumnIndex("_id"));
        this.name = cursor.getString(cursor.getColumnIndex("name"));
        this.type = WorkoutSetupFragment.TimerType.valueOf(cursor.getString(cursor.getColumnIndex("timer_type")));
        this.time = cursor.getInt(cursor.getColumnIndex("time"));
        this.reps = cursor.getInt(cursor.getColumnIndex("reps"));
        this.rest = cursor.getInt(cursor.getColumnIndex("rest"));
        this.sets = cursor.getInt(cursor.getColumnIndex("sets"));
        this.rounds = cursor.getInt(cursor.getColumnIndex("rounds"));
        this.program_id = cursor.getLong(cursor.getColumnIndex("program_id"));
        this.editable = editable;

    }
}
