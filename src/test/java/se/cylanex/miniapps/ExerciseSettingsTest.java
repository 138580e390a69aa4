/*
 * Robolectric tests of the video player's entry points, the rating prompt and the settings screen.
 * Before each test, one catalogue exercise is synced and both of its files are created, with
 * analytics opt-out cleared before and after. assertPlays waits for the launched
 * ExerciseActivity's current page to play that exercise's file. click maps an item id to the child
 * view the list shows for it.
 */
package se.cylanex.miniapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.VideoView;

import com.google.analytics.tracking.android.GoogleAnalytics;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import se.cylanex.barbell.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ExerciseSettingsTest {
	private static final long ID = 9001;
	private static final String NAME = "Bosu squat";
	private VTApplication app;
	private VTDatabase db;

	@Before
	public void addExercise() throws Exception {
		app = (VTApplication) RuntimeEnvironment.getApplication();
		db = VTDatabase.getHelper(app);
		// Cleared before syncing, so each test starts with tracking enabled.
		optIn();
		db.syncExercises(new JSONObject("{exercises:[{name:'" + NAME + "',extype:'bosu',id:'" + ID
				+ "',thumbnail:'http://m1.api-host.example/resources/sq1/thumbnail',muscles:['traps']}]}"));
		// Both files present, so the downloader has nothing to fetch.
		app.getFileStreamPath("sq1").createNewFile();
		// The video file is named by the exercise id, the same name that assertPlays expects as
		// the video path.
		app.getFileStreamPath("" + ID).createNewFile();
	}

	@After
	public void optIn() {
		GoogleAnalytics.getInstance(app).setAppOptOut(false);
	}

	/** Launches what from started and waits for its current page to play the exercise's video. */
	private ExerciseActivity assertPlays(Activity from) {
		// The activity that from asked to start, launched by TestApp.
		ExerciseActivity ex = (ExerciseActivity) TestApp.nextStarted(from);
		assertTrue(TestApp.idleUntil(() -> currentVideo(ex) != null && currentVideo(ex).isPlaying(), 5000));
		assertEquals(app.getFilePath("" + ID), shadowOf(currentVideo(ex)).getVideoPath());
		assertEquals(NAME, ex.getTitle().toString());
		return ex;
	}

	/** The video of the pager's current page, or null before a page is current. */
	private static VideoView currentVideo(ExerciseActivity ex) {
		ExerciseFragment page = ((ExerciseActivity.VideoPagerAdapter) ((ViewPager) ex.findViewById(R.id.exercise_pager)).getAdapter()).getCurrentFragment();
		// A null page means the pager has no current fragment yet.
		return page == null ? null : (VideoView) page.getView().findViewById(R.id.video);
	}

	private static void click(AdapterView<?> list, long id) {
		int i = TestApp.position(list, id);
		// Child views are indexed from the first visible position, not from the adapter's start.
		list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, id);
	}

	@Test
	public void galleryTapPlaysVideo() {
		MainActivity main = TestApp.launchMain();
		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.galleryGrid);
		assertTrue(TestApp.idleUntil(() -> grid.getCount() > 0, 5000));
		click(grid, ID);
		assertNull(assertPlays(main).findViewById(R.id.exercise_tab_strip));
	}

	@Test
	public void workoutTapPlaysVideo() throws Exception {
		long program = db.addProgram("Mine", true);
		long workout = db.addWorkout("Legs", program);
		// The extra catalogue supplies exercises 501 and 503 for the three-exercise workout.
		db.syncExercises(VTDatabaseTest.catalogue());
		db.addExercisesToWorkout(workout, new Long[] {501L, ID, 503L});
		Intent i = new Intent(app, WorkoutsActivity.class).putExtra("programId", program).putExtra("programEditable", true);
		WorkoutsActivity wa = TestApp.launch(WorkoutsActivity.class, i);
		ListView list = (ListView) wa.findViewById(R.id.workoutsList);
		// Four rows: a header plus the three exercises.
		assertTrue(TestApp.idleUntil(() -> list.getCount() == 4, 5000));
		// Row 2 is the workout's second exercise: the pager holds all three, on page 1.
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		ExerciseActivity ex = assertPlays(wa);
		assertEquals(ExerciseActivity.VIEW_WORKOUT, ex.getIntent().getAction());
		ViewPager pager = (ViewPager) ex.findViewById(R.id.exercise_pager);
		// Checks page count, current page and first title in one comparison.
		assertEquals("3 1 Alpha squat", pager.getAdapter().getCount() + " " + pager.getCurrentItem() + " " + pager.getAdapter().getPageTitle(0));
		assertNotNull(ex.findViewById(R.id.exercise_tab_strip));
	}

	@Test
	public void videoWithExternalStorageUnavailableIsNoFile() {
		// External storage is requested, but the state below makes it unavailable.
		app.getSharedPreferences(VTApplication.PREFS, Context.MODE_PRIVATE).edit().putBoolean("useExternal", true).commit();
		// In this state Robolectric gives no external files directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
		Intent i = new Intent(ExerciseActivity.VIEW_EXERCISE).setClass(app, ExerciseActivity.class).putExtra("videoId", ID);
		ExerciseActivity ex = TestApp.launch(ExerciseActivity.class, i);
		assertTrue(TestApp.idleUntil(() -> currentVideo(ex) != null && shadowOf(currentVideo(ex)).getVideoPath() != null, 5000));
		// The player still gets a path, but it names a file that does not exist.
		assertFalse(new File(shadowOf(currentVideo(ex)).getVideoPath()).exists());
	}

	@Test
	public void tenthStartAsksForRatingOnce() {
		android.content.SharedPreferences prefs = app.getSharedPreferences(VTApplication.PREFS, Context.MODE_PRIVATE);
		// A stored count of 9 makes this launch the tenth.
		prefs.edit().putInt("numVideoViews", 9).commit();
		Intent i = new Intent(ExerciseActivity.VIEW_EXERCISE).setClass(app, ExerciseActivity.class).putExtra("videoId", ID);
		ExerciseActivity ex = TestApp.launch(ExerciseActivity.class, i);
		DialogFragment rate = (DialogFragment) ex.getSupportFragmentManager().findFragmentByTag("rateDialog");
		((AlertDialog) rate.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		Intent store = shadowOf(ex).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=se.cylanex.bosu"), store.getData());
		// Off for good: the 20th start asks no more.
		prefs.edit().putInt("numVideoViews", 19).commit();
		ex = TestApp.launch(ExerciseActivity.class, i);
		assertNull(ex.getSupportFragmentManager().findFragmentByTag("rateDialog"));
	}

	@Test
	public void settingsStopTrackingAndSound() {
		MainActivity main = TestApp.launchMain();
		// Analytics logs under GAV3 while tracking is on.
		assertFalse(ShadowLog.getLogsForTag("GAV3").isEmpty());
		RoboMenu menu = new RoboMenu(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.settings));
		SettingsActivity settings = (SettingsActivity) TestApp.nextStarted(main);
		ListView list = settings.getListView();
		// The first two preference rows are tracking and sound; one click each flips them.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertTrue(prefs.getBoolean("trackingPreference", false));
		assertFalse(prefs.getBoolean(VTApplication.PREF_WORKOUT_SOUND_ENABLED, true));
		ShadowLog.clear();
		TestApp.launchMain();
		// After relaunch, opting out leaves no GAV3 log lines.
		assertTrue(ShadowLog.getLogsForTag("GAV3").isEmpty());
	}
}
