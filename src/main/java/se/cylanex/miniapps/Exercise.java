/*
 * Builds one exercise from a JSON node: its name and type, a thumbnail URL, a video URL sized to
 * the screen, local file names for both, and muscle indices. Each successful construction takes
 * the next id from a static counter shared by every instance. The thumbnail bitmap is decoded from
 * app-private storage on first request.
 */
package se.cylanex.miniapps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Exercise {
    /**
     * Position in this list is the muscle code; index 0 holds null so real names start at 1, and a
     * name not listed becomes -1.
     */
    static private final List<String> muscleNames = Arrays.asList(null, "traps", "axlar", "bröst", "biceps", "mage", "underarmar", "flår", "vader", "triceps", "lats", "längdrygg", "rumpa", "blår");

    private Bitmap bitmap;

    private String name;
    private String extype;
    private URL thumbUrl;
    private URL videoUrl;
    private String thumb;
    private String video;
    private int[] muscles;
    private int id;
    private static int count = 0;


    public Exercise(JSONObject node, DisplayMetrics metrics) throws JSONException {
        name = node.getString("name");
        extype = node.getString("extype");
        // The longer side is taken whatever the orientation: a 1080×1920 screen gives 1920.
        final int width = metrics.widthPixels >= metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;

        try {
            thumbUrl = new URL(node.getString("thumbnail").replaceFirst("/thumbnail",""));
            videoUrl = new URL("http://media.workouts.example/videos/" + node.getString("id") + "?filetype=mp4&width=" + width);
            // The greedy pattern removes everything from the first to the last slash, leaving the
            // final segment: /media/x/abc.jpg gives abc.jpg.
            thumb = thumbUrl.getPath().replaceAll("/.*/", "");
            video = node.getString("id");
            JSONArray ms = node.getJSONArray("muscles");
            muscles = new int[ms.length()];
            for (int i = 0; i < ms.length(); i++) {
                muscles[i] = muscleNames.indexOf(ms.getString(i));
            }
        } catch (MalformedURLException e) {
            // A node whose thumbnail is no URL fails like a node with a missing key.
            throw new JSONException(e.getMessage());
        }

        // Reached only after parsing succeeded, so a node that throws uses no id.
        id = count++;
    }

    public Bitmap getBitmap(Context context) {
        if (bitmap == null) {
            // A failed decode leaves the field null, so the next call tries again.
            bitmap = BitmapFactory.decodeFile(context.getFileStreamPath(thumb).getAbsolutePath());
        }
        return bitmap;
    }

    public String getName() {
        return name;
    }

    public URL getThumbUrl() {
        return thumbUrl;
    }

    public String getThumb() {
        return thumb;
    }

    public URL getVideoUrl() {
        return videoUrl;
    }

    public String getVideo() {
        return video;
    }

    public int[] getMuscles() {
        return muscles;
    }

    public final int getID() {
        return id;
    }

    public String toString() {
        return "Exercise(" + name + "," + extype + "," + thumbUrl + "," + videoUrl;
    }
}
