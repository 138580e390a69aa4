package se.cylanex.miniapps;

import android.content.Context;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;

/**
 * Runs on its own thread: downloads each URL in order into app storage and reports to the handler.
 * PROGRESS carries arg1 = total files, arg2 = files handled so far.
 */
public class VTDownloader extends Thread {

    public static final int PROGRESS = 1;
    public static final int ERROR = 2;

    public static final int INTERNAL_OUT_OF_SPACE = 1;
    public static final int EXTERNAL_OUT_OF_SPACE = 2;

    private ArrayList<String> files;
    private Handler handler;
    private final Context context;
    private final boolean useExternal;

    public VTDownloader(ArrayList<String> files, Context context, Handler handler, boolean useExternal) {
        super();
        this.files = files;
        this.handler = handler;
        this.context = context;
        this.useExternal = useExternal;
    }

    public void run() {

        // 1-based, and bumped for malformed URLs too, so the last PROGRESS message always has arg2
        // == files.size().
        int count = 1;
        for (String url : files) {
            URL u;
            try {
                u = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                handler.sendMessage(handler.obtainMessage(PROGRESS, files.size(), count++));
                continue;
            }

            HttpURLConnection uconn = null;
            // Greedy match from the first to the last slash leaves only the final segment, e.g.
            // "/media/ex/squat.mp4" -> "squat.mp4".
            final String name = u.getPath().replaceAll("/.*/", "");
            // Set once the whole body is in the file; only then is the exercise marked downloaded.
            boolean done = false;
            try {
                uconn = (HttpURLConnection) u.openConnection();
                if (uconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    final long size = uconn.getContentLength();
                    FileOutputStream fos = null;
                    if (useExternal) {
                        String path = context.getExternalFilesDir(null).getAbsolutePath();
                        fos = new FileOutputStream(path + File.separator + name);
                    } else {
                        fos = context.openFileOutput(name, Context.MODE_PRIVATE);
                    }

                    final InputStream input = uconn.getInputStream();
                    FileChannel fileChannel = fos.getChannel();
                    ReadableByteChannel inChannel = Channels.newChannel(input);

                    long read_sum = 0;
                    // Chunk is at most 64 KiB, smaller for short bodies (10000 bytes -> 10000).
                    // With length -1 (unknown) the body is read to the end of the stream.
                    long buffLen = size < 0 ? 1024*64 : Math.min(size,1024*64);
                    try {
                        while (!done) {
                            try {
                                // Writing at position read_sum keeps successive chunks consecutive
                                // in the file. A transfer of 0 bytes is the end of the stream.
                                long read_count = fileChannel.transferFrom(inChannel, read_sum, buffLen);
                                read_sum += read_count;
                                done = size < 0 ? read_count == 0 : read_sum >= size;
                                if (read_count == 0 && !done) {
                                    throw new IOException("stream ended at " + read_sum + " of " + size + " bytes");
                                }
                            } catch (IOException e) {
                                StatFs fs = new StatFs(useExternal ? context.getExternalFilesDir(null).getAbsolutePath() : context.getFilesDir().getAbsolutePath());
                                // Multiplied as long so large volumes don't overflow int; then
                                // converted to KiB.
                                long free = ((long)fs.getAvailableBlocks() * (long)fs.getBlockSize());
                                free /= 1024; // kb: divide by 1024
                                // Below 512 KiB counts as out of space: report which storage and
                                // stop the whole thread, skipping the remaining files. arg2 is
                                // free MiB, which is always 0 here.
                                if(free < 512) { // min 512kb
                                    handler.sendMessage(handler.obtainMessage(ERROR, useExternal ? EXTERNAL_OUT_OF_SPACE : INTERNAL_OUT_OF_SPACE, (int)free /1024));
                                    Log.v("DISK", "free:"+ free +"  " + fs.getAvailableBlocks() + ":" + fs.getBlockSize());
                                    return;
                                }
                                // Any other failure drops the partial file, where it was written,
                                // and leaves the chunk loop.
                                if (useExternal) {
                                    new File(context.getExternalFilesDir(null), name).delete();
                                } else {
                                    context.deleteFile(name);
                                }
                                break;
                            }
                        }
                    } finally {
                        fileChannel.close();
                        inChannel.close();
                    }

                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (uconn != null) {
                    uconn.disconnect();
                }
            }

            // Reached after every non-fatal outcome (non-200 reply, I/O error, removed partial
            // file), so each is counted; only a whole file marks the exercise downloaded, and the
            // next media scan asks again for the others.
            if (done) {
                VTDatabase.getHelper(context.getApplicationContext()).updateExerciseDownloaded(name);
            }
            handler.sendMessage(handler.obtainMessage(PROGRESS, files.size(), count++));
            Thread.yield();
        }
    }

}
