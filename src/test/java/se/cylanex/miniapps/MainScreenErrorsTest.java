/*
 * Tests the main screen's more-apps store link and how the screen reacts to errors reported by the
 * VTDownloader thread. setUp stores one exercise whose media is not yet on disk, so every launch
 * starts a downloader. The storage tests bind loopback port 80 to a socket that accepts
 * connections but never answers, which keeps the first downloader blocked. They then either push
 * error messages into the downloader's handler, recreate the activity, or make external storage
 * unavailable, and check the dialogs, activity state and database that result.
 */
package se.cylanex.miniapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import se.cylanex.barbell.MainActivity;

/** The root screen's store link and the storage errors that the downloader reports to it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenErrorsTest {
	/** Up only in the store-link test: the storage tests need ports 80 and 443 unanswered. */
	static final StubServerRule SERVER = new StubServerRule();
	/**
	 * Application context that setUp and the tests share for the database and shared preferences.
	 */
	private Context app;

	/** One exercise whose thumbnail and video are not stored yet, so the media scan queues both. */
	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// This one-item catalogue gives the launch something to download; the thumbnail lies on
		// the API host the downloader then connects to.
		VTDatabase.getHelper(app).syncExercises(new JSONObject("{exercises:[{name:'Squat',extype:'x',id:'101',"
				+ "thumbnail:'http://m1.api-host.example/resources/ex101/thumbnail',muscles:[]}]}"));
	}

	@Test
	public void tappingAnotherAppOpensItsMarketLink() throws Exception {
		// The finally block stops the server even if an assertion fails, so the ports are free
		// again for the storage tests.
		SERVER.start();
		try {
			MainActivity main = TestApp.launchMain();
			((ViewPager) main.findViewById(R.id.fragment_pager)).setCurrentItem(2);
			// Page 2 is the more-apps tab, and its grid fills asynchronously, so the wait polls
			// until the grid exists and has items.
			assertTrue(TestApp.idleUntil(() -> main.findViewById(R.id.appsGrid) != null
					&& ((GridView) main.findViewById(R.id.appsGrid)).getCount() > 0, 10000));
			GridView grid = (GridView) main.findViewById(R.id.appsGrid);
			// performItemClick needs a row view; getView with a null convertView builds one for
			// position 0.
			grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
			// The shadow records the started intent without launching anything, so its action and
			// market URI can be checked.
			Intent view = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("market://details?id=se.cylanex.barbell", view.getDataString());
		} finally {
			SERVER.stop();
		}
	}

	/** The downloader threads running now. */
	private static Set<Thread> downloaders() {
		// The test has no other handle on the downloader, so it filters the JVM's map of live
		// threads by type.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof VTDownloader && t.isAlive()).collect(Collectors.toSet());
	}

	@Test
	public void diskFullShowsOneDialogWhoseOkClosesTheScreen() throws Exception {
		MainActivity main;
		Handler downloader;
		// Port 80 accepts and never answers: the downloader waits on its first file, and the
		// handler DownloaderFragment gave it is taken from it, to report the error as it would.
		try (ServerSocket silent = new ServerSocket(80, 10, InetAddress.getLoopbackAddress())) {
			main = TestApp.launchMain();
			// The lambda below needs somewhere to store the thread it finds, and a captured local
			// must be effectively final, so a one-element array holds it.
			Thread[] thread = new Thread[1];
			assertTrue(TestApp.idleUntil(() -> (thread[0] = downloaders().stream().findFirst().orElse(null)) != null, 10000));
			// This is read while the silent socket is still open, so the downloader is still
			// blocked on its first file. ReflectionHelpers reads the field whatever its
			// visibility.
			downloader = ReflectionHelpers.getField(thread[0], "handler");
		}
		// The same error goes in twice to check that a repeated out-of-space report does not stack
		// a second dialog.
		for (int i = 0; i < 2; i++) {
			// arg1 carries EXTERNAL_OUT_OF_SPACE as the error kind that the screen reports on.
			downloader.sendMessage(downloader.obtainMessage(VTDownloader.ERROR, VTDownloader.EXTERNAL_OUT_OF_SPACE, 0));
			// Idling after each send delivers that message before the next one, so the second
			// report arrives while the first dialog is already up.
			TestApp.idle();
		}
		// Exactly one shown dialog proves the repeat was ignored.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
				.findFragmentByTag("diskFullDialog")).getDialog();
		// The message must mention external storage, which matches the error kind that was sent.
		assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("external"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		// OK closes the whole screen, not just the dialog.
		assertTrue(main.isFinishing());
	}

	@Test
	public void rotationDuringADownloadStartsNoSecondOne() throws Exception {
		try (ServerSocket silent = new ServerSocket(80, 10, InetAddress.getLoopbackAddress())) {
			// Downloader threads left from earlier tests may still be alive, so only threads
			// missing from this snapshot count as started here.
			Set<Thread> before = downloaders();
			LongSupplier started = () -> downloaders().stream().filter(t -> !before.contains(t)).count();
			// The controller is kept so that recreate runs on this very activity; setup() takes it
			// through create, start and resume.
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
			assertTrue(TestApp.idleUntil(() -> started.getAsLong() == 1, 10000));
			// The retained fragment attaches to the new activity and scans again.
			main.recreate();
			// idleUntil returning false means three seconds passed with no second new downloader,
			// while the silent port kept the first one alive.
			assertFalse(TestApp.idleUntil(() -> started.getAsLong() > 1, 3000));
		}
	}

	@Test
	public void externalStorageGoneShowsDialogAndDownloadsNothing() {
		// With useExternal set and the state forced to MEDIA_REMOVED, the app's chosen storage is
		// unreachable at launch.
		app.getSharedPreferences(VTApplication.PREFS, 0).edit().putBoolean("useExternal", true).commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainActivity main = TestApp.launchMain();
		assertTrue(TestApp.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("externalUnavailableDialog") != null, 10000));
		// One more idle lets the added dialog fragment build and show its dialog.
		TestApp.idle();
		assertTrue(((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("externalUnavailableDialog")).getDialog().isShowing());
		// No exercise is marked downloaded, which shows nothing was fetched.
		assertEquals(0, DatabaseUtils.queryNumEntries(VTDatabase.getHelper(app).getReadableDatabase(), "exercises", "downloaded = 1"));
	}
}
