/*
 * Keeps a running total score and a log of points earned per second, stored in a private text
 * file. load reads the total from the first line, then entries of the form timestamp#points, and
 * keeps only those under a week old. save rewrites the file with the total and whatever entries
 * remain, so old entries drop out on the next save while the total keeps their points. add(int)
 * updates both the log and the total.
 */
package se.cylanex.miniapps;

import android.content.Context;
import android.util.SparseIntArray;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;

public class WorkoutLog {

    final static String LOG_FILE_NAME = "workout_log";
    private SparseIntArray logs = new SparseIntArray();
    private int totalScore;

    private WorkoutLog() {
    }

    public static WorkoutLog load(Context context) {
        WorkoutLog log = new WorkoutLog();
        FileInputStream logFile;
        try {
            // A missing file is not an error: load returns an empty log with a total of 0.
            logFile = context.openFileInput(LOG_FILE_NAME);
            BufferedReader br = new BufferedReader(new InputStreamReader(logFile));
            String line;
            try {
                line = br.readLine();
                if (line != null) {
                    log.totalScore = Integer.parseInt(line);
                }
                while ((line = br.readLine()) != null) {
                    log.add(line);
                }
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
        }
        return log;
    }

    public void save(Context context) {
        try {
            FileOutputStream fos = context.openFileOutput(LOG_FILE_NAME, Context.MODE_PRIVATE);
            try {
                fos.write((String.valueOf(totalScore) + "\n").getBytes());
                for (int i = 0; i < logs.size(); i++) {
                    String line = String.valueOf(logs.keyAt(i)) + "#" + String.valueOf(logs.valueAt(i)) + "\n";
                    fos.write(line.getBytes());
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a saved line split on #, both parts as ints; for example 100#5 gives timestamp 100
     * and 5 points. The total is not touched, because it was already read from the first line.
     */
    private void add(String log) {
        String[] parts = log.split("#");
        int timestamp = Integer.parseInt(parts[0]);
        int points = Integer.parseInt(parts[1]);

        long today = Calendar.getInstance().getTimeInMillis() / 1000;
        // A week is 604800 seconds, so an entry 8 days old (691200 s) is dropped.
        if (today - timestamp < 3600 * 24 * 7) { // one week
            logs.append(timestamp, points);
        }
    }

    public void add(int points) {
        // The key is seconds since the epoch, the same unit that load and getScoreLastSevenDays
        // compare against.
        int timestamp = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
        logs.append(timestamp, points);
        totalScore += points;
    }

    public int getScore() {
        return totalScore;
    }

    public int getScoreLastSevenDays() {
        int p = 0;
        long today = Calendar.getInstance().getTimeInMillis() / 1000;
        for (int i = 0; i < logs.size(); i++) {
            if (today - logs.keyAt(i) < 3600 * 24 * 7) { // one week
                p += logs.valueAt(i);
            }
        }
        return p;
    }

}
