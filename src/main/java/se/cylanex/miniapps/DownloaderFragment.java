package se.cylanex.miniapps;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.impl.cookie.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloaderFragment extends Fragment {
    interface DownloaderCallbacks {
        public void onExternalMediaUnavailable();
        public void onDownloadProgress(int progress, int total);
        public void onDownloadComplete();
        public void onError(int errCode);
    }

    private static final String INDEX_HOST = "api.workouts.example";

    private DownloaderCallbacks callbacks;
    private Activity mActivity;
    private VTDownloader downloader;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setRetainInstance(true);
    }

    /**
     * This runs on every attach, including after recreation, because the fragment is retained. So
     * the index fetch and the media scan start again each time; a scan finding a download still
     * running leaves it to go on.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement DownloaderCallbacks, or this cast throws
        // ClassCastException.
        callbacks = (DownloaderCallbacks)activity;
        mActivity = activity;
        final String api_user = mActivity.getResources().getString(R.string.api_user);
        final String api_password = mActivity.getResources().getString(R.string.api_password);
        // This sets the process-wide default Authenticator, so it answers challenges for every URL
        // connection in the app: only the index host gets these credentials.
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                if (!INDEX_HOST.equals(getRequestingHost())) {
                    return null;
                }
                return new PasswordAuthentication(api_user, api_password.toCharArray());
            }});

        (new ApiIndexLoader()).execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
        mActivity = null;
    }

    private class ApiIndexLoader extends AsyncTask<Void, Void, JSONObject> {
        private String indexPath;
        private String tool_id;
        private Context context;

        @Override
        protected JSONObject doInBackground(Void ... params) {
            JSONObject json = null;
            try {
                File indexFile = new File(indexPath);
                long lastModified = indexFile.lastModified();

                URL url = new URL("https://" + INDEX_HOST + "/index.json?exfilter=" + tool_id);
                HttpsURLConnection uconn = (HttpsURLConnection) url.openConnection();

                // With no local index, lastModified is 0, which is 1970, so any server copy counts
                // as newer.
                String ifModifiedSinceString = DateUtils.formatDate(new Date(lastModified), "EEE, d MMM yyyy HH:mm:ss 'GMT'");
                uconn.addRequestProperty("If-Modified-Since", ifModifiedSinceString);
                // Only a 200 response rewrites the local file and yields JSON. A 304 or any other
                // code returns null, so syncing is skipped.
                if (uconn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    InputStream is = uconn.getInputStream();
                    FileOutputStream of = new FileOutputStream(indexFile);
                    FileWriter fw = new FileWriter(indexFile);
                    BufferedWriter bw = new BufferedWriter(fw);

                    try {
                        BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        Writer writer = new StringWriter();
                        char[] buffer = new char[1024];
                        int n;
                        // Each chunk goes both into the local file and into memory for parsing.
                        while ((n = r.read(buffer)) != -1) {
                            writer.write(buffer, 0, n);
                            bw.write(buffer, 0, n);
                        }
                        json = new JSONObject(writer.toString());
                    } catch (IOException ex) {
                        // A copy cut short, or one that does not parse, is dropped, so the next
                        // fetch gets the whole index instead of a not-modified reply.
                        ex.printStackTrace();
                        indexFile.delete();
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        indexFile.delete();
                    } finally {
                        is.close();
                        bw.close();
                        of.close();
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // These are read on the main thread before doInBackground uses them.
            context = mActivity.getApplicationContext();
            indexPath = context.getFilesDir() + File.separator + "index_remote.json";
            tool_id = mActivity.getResources().getString(R.string.tool_id);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            if (json != null) {
                VTDatabase.getHelper(context).syncExercises(json);
            }
            // The media scan runs whether or not the index fetch succeeded, unless the fragment has
            // been detached meanwhile: the next attach runs its own fetch and scan.
            if (mActivity != null) {
                initMedia();
            }
        }
    }

    private void initMedia() {
        // A download still running from before a recreation goes on and reports to the new host.
        if (downloader != null && downloader.isAlive()) {
            return;
        }
        boolean mediaWriteable = false;
        boolean mediaReadable = false;
        ArrayList<String> dFiles = new ArrayList<String>();
        ArrayList<String> thumbs = new ArrayList<String>();

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mediaWriteable = mediaReadable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mediaReadable = true;
            mediaWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to
            // know is we can neither read nor write
            mediaReadable = mediaWriteable = false;
        }

        SharedPreferences prefs = mActivity.getSharedPreferences(VTApplication.PREFS, Context.MODE_PRIVATE);

        boolean useExternal = prefs.getBoolean("useExternal", false);

        // If the user relies on external storage and it cannot be read, the user is told and
        // nothing is queued.
        if (useExternal && !mediaReadable) {
            callbacks.onExternalMediaUnavailable();
        } else {
            final DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            // The longer screen side sets the video width, so 1080x1920 gives 1920 in either
            // orientation.
            int width = metrics.widthPixels >= metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;

            SQLiteDatabase sqld = VTDatabase.getHelper(mActivity.getApplicationContext()).getReadableDatabase();
            Cursor cursor = sqld.query("exercises", new String[] { "thumb", "video" }, null, null, null, null, "name");
            while (cursor.moveToNext()) {
                String thumbName = cursor.getString(cursor.getColumnIndex("thumb"));
                // Existence is checked in whichever storage the preference selected before this
                // scan.
                if (!fileExists(thumbName, useExternal)) {
                    dFiles.add(VTAPIHelper.getThumbUrl(thumbName));
                }
                String videoName = cursor.getString(cursor.getColumnIndex("video"));
                if (!fileExists(videoName, useExternal)) {
                    dFiles.add(VTAPIHelper.getVideoUrl(videoName, width));
                } else {
                    // Only videos that are already present are marked downloaded; thumbnails are
                    // not tracked.
                    VTDatabase.getHelper(mActivity.getApplicationContext()).updateExerciseDownloaded(videoName);
                }
            }

            // Nothing downloaded yet: switch to external storage when it is writeable
            if (dFiles.size() == cursor.getCount()*2 && mediaWriteable) {
                useExternal = true;
                prefs.edit().putBoolean("useExternal", useExternal).commit();
            }
            cursor.close();

            if (dFiles.size() > 0) {
                final int max = dFiles.size();
                // Progress is reported as 0 of max before the downloader starts.
                callbacks.onDownloadProgress(0, max);
                Handler handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // callbacks is null between detach and the next attach, and messages
                        // arriving then are dropped.
                        if (callbacks != null) {
                            // PROGRESS carries the count done in arg2 and completes when arg1
                            // equals arg2. ERROR carries an error code in arg1.
                            if (msg.what == VTDownloader.PROGRESS) {
                                callbacks.onDownloadProgress(msg.arg2, max);
                                if (msg.arg1 == msg.arg2) {
                                    callbacks.onDownloadComplete();
                                }
                            } else if (msg.what == VTDownloader.ERROR) {
                                callbacks.onError(msg.arg1);
                            }
                        }
                        return false;
                    }
                });

                downloader = new VTDownloader(dFiles, mActivity.getApplicationContext(), handler, useExternal);
                downloader.start();
            }
        }
    }

    private boolean fileExists(String fileName, boolean useExternal) {
        File file;
        if (useExternal) {
            File exdir = mActivity.getExternalFilesDir(null);
            file = new File(exdir.getAbsolutePath() + File.separator + fileName);
        } else {
            file = mActivity.getFileStreamPath(fileName);
        }
        return file.exists();
    }
}
