package se.cylanex.miniapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import se.cylanex.barbell.MainActivity;

/** The jobs that go through the stub API server: catalogue, media, and the more-apps tab. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
	@ClassRule
	public static final StubServerRule SERVER = new StubServerRule();
	static final File DATA = new File(StubServerRule.BASEDIR, "stubs/server/data");

	private Context app;
	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		SERVER.start();
		app = RuntimeEnvironment.getApplication();
		db = VTDatabase.getHelper(app).getWritableDatabase();
	}

	/** Every bosu thumbnail and video in dir, whole (as long as the server's file). */
	static boolean allMedia(File dir) {
		for (int id = 101; id <= 108; id++) {
			if (new File(dir, "ex" + id).length() != new File(DATA, "resources/ex" + id + ".png").length()
					|| new File(dir, "" + id).length() != new File(DATA, "videos/" + id + ".mp4").length()) {
				return false;
			}
		}
		return true;
	}

	static boolean thumbsShown(GridView grid) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (!(((ImageView) grid.getChildAt(i).findViewById(R.id.thumb)).getDrawable() instanceof BitmapDrawable)) {
				return false;
			}
		}
		return grid.getChildCount() > 0;
	}

	@Test
	public void firstLaunchFillsGalleryThenSecondLaunchGets304() {
		MainActivity main = TestApp.launchMain();
		GridView grid = (GridView) main.findViewById(R.id.galleryGrid);
		File dir = app.getFilesDir();
		// Only the 8 exercises tagged bosu, by name, with their downloaded thumbnails.
		assertTrue(TestApp.idleUntil(() -> allMedia(dir) && grid.getCount() == 8 && thumbsShown(grid), 20000));
		assertEquals("Bosu Back Extension", ((TextView) grid.getChildAt(0).findViewById(R.id.title)).getText().toString());
		TestApp.idle();
		// The catalogue's credentials go to no other host that asks.
		assertNull(Authenticator.requestPasswordAuthentication("m1.api-host.example", null, 80, "http", "media", "basic"));

		// Second launch: the index is not older than the server's, so 304: nothing rewritten or
		// fetched again; the media scan that follows the fetch marks the videos present.
		long stamp = (System.currentTimeMillis() / 1000 - 5) * 1000;
		File[] files = dir.listFiles();
		for (File f : files) {
			f.setLastModified(stamp);
		}
		db.execSQL("UPDATE exercises SET downloaded = 0");
		TestApp.launchMain();
		assertTrue(TestApp.idleUntil(() -> DatabaseUtils.queryNumEntries(db, "exercises", "downloaded = 1") == 8, 10000));
		assertEquals(files.length, dir.listFiles().length);
		for (File f : dir.listFiles()) {
			assertEquals(f.getName(), stamp, f.lastModified());
		}
	}

	@Test
	public void firstRunSwitchesToWritableExternalStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestApp.launchMain();
		assertTrue(TestApp.idleUntil(() -> allMedia(app.getExternalFilesDir(null)), 20000));
		TestApp.idle();
		assertTrue(app.getSharedPreferences(VTApplication.PREFS, 0).getBoolean("useExternal", false));
		assertFalse(app.getFileStreamPath("101").exists());
	}

	/** A server of the test's own in the index host's place, with the stub's certificate. */
	private static ServerSocket indexHost() throws Exception {
		SERVER.stop();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		char[] password = "stubstub".toCharArray();
		try (FileInputStream in = new FileInputStream(new File(StubServerRule.BASEDIR, "stubs/server/stub.p12"))) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		ServerSocket server = ssl.getServerSocketFactory().createServerSocket(443, 10, InetAddress.getLoopbackAddress());
		server.setSoTimeout(10000);
		return server;
	}

	/** Takes the request waiting at server, then sends reply and closes. */
	private static void answer(ServerSocket server, String reply) throws Exception {
		try (Socket c = server.accept()) {
			c.getInputStream().read(new byte[4096]);
			c.getOutputStream().write(reply.getBytes());
		}
	}

	@Test
	public void leavingBeforeTheIndexArrivesStillSyncsIt() throws Exception {
		try (ServerSocket server = indexHost()) {
			Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
			String index = "{exercises:[{name:'Hop',extype:'x',id:'7',thumbnail:'http://m1.api-host.example/resources/ex7/thumbnail',muscles:[]}]}";
			answer(server, "HTTP/1.1 200 OK\r\nContent-Length: " + index.length() + "\r\n\r\n" + index);
		}
		assertTrue(TestApp.idleUntil(() -> DatabaseUtils.queryNumEntries(db, "exercises") == 1, 10000));
	}

	@Test
	public void indexCutShortIsFetchedWholeNextTime() throws Exception {
		// The index host answers 200 and closes after the first chunk of the body.
		try (ServerSocket server = indexHost()) {
			TestApp.launchMain();
			answer(server, "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nf\r\n{\"exercises\": [\r\n");
		}
		SERVER.start();
		// The next launch's fetch runs after the first has ended, and gets the whole index.
		TestApp.launchMain();
		assertTrue(TestApp.idleUntil(() -> DatabaseUtils.queryNumEntries(db, "exercises") == 8, 10000));
	}

	@Test
	public void downloaderCountsEveryUrlAndLeavesA404Unmarked() throws Exception {
		VTDatabase.getHelper(app).syncExercises(new JSONObject("{exercises:[{name:'Gone',extype:'x',id:'999',"
				+ "thumbnail:'http://m1.api-host.example/resources/ex101/thumbnail',muscles:[]}]}"));
		List<int[]> msgs = new ArrayList<int[]>();
		Handler handler = new Handler(Looper.getMainLooper(), m -> msgs.add(new int[] {m.what, m.arg1, m.arg2}));
		ArrayList<String> urls = new ArrayList<String>(Arrays.asList(VTAPIHelper.getThumbUrl("ex101"),
				VTAPIHelper.getVideoUrl("999", 800), "not a url"));
		new VTDownloader(urls, app, handler, false).run();
		TestApp.idle();
		assertArrayEquals(new int[][] {{1, 3, 1}, {1, 3, 2}, {1, 3, 3}}, msgs.toArray(new int[0][]));
		assertEquals(new File(DATA, "resources/ex101.png").length(), app.getFileStreamPath("ex101").length());
		assertFalse(app.getFileStreamPath("999").exists());
		// Only a whole file marks its exercise downloaded.
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "exercises", "video = '999' AND downloaded = 1"));
	}

	@Test
	public void moreAppsRetryAfterErrorListsOtherAppsByPriority() throws Exception {
		SERVER.stop();
		MainActivity main = TestApp.launchMain();
		main.getSupportActionBar().setSelectedNavigationItem(2);
		assertTrue(TestApp.idleUntil(() -> main.findViewById(R.id.errorView) != null, 10000));
		View error = main.findViewById(R.id.errorView);
		assertEquals(View.VISIBLE, error.getVisibility());

		SERVER.start();
		error.findViewById(R.id.button1).performClick();
		GridView grid = (GridView) main.findViewById(R.id.appsGrid);
		assertTrue(TestApp.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 10000));
		assertEquals(View.GONE, error.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.loadingPanel).getVisibility());
		// Own app (priority 0) hidden, the malformed entry and the other store's app left out; the
		// app listed for amazon first ranks and links by its google listing.
		ListAdapter apps = grid.getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < apps.getCount(); i++) {
			names.add(((TextView) apps.getView(i, null, grid).findViewById(R.id.name)).getText().toString());
		}
		assertEquals(Arrays.asList("Barbell Workouts", "Pilates Workouts", "Kettlebell Workouts", "Dumbbell Workouts"), names);
		grid.performItemClick(null, 3, 3);
		assertEquals("market://details?id=se.cylanex.dumbbell", shadowOf(main).getNextStartedActivity().getDataString());
	}
}
