package se.cylanex.miniapps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import se.cylanex.barbell.MainActivity;

/** The muscle map picked from the gallery's menu: anatomy_map decides the muscle under a touch. */
@RunWith(RobolectricTestRunner.class)
public class MuscleFilterTest {
	private ImageView image;
	private TextView label;

	/** Touches the view where map pixel (x, y) is drawn; the 60x120 map spans the image's drawable. */
	private void touchMap(float x, float y) {
		float scale = image.getDrawable().getIntrinsicWidth() / 60f;
		float[] p = {(x + 0.5f) * scale, (y + 0.5f) * scale};
		image.getImageMatrix().mapPoints(p);
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
	}

	private void assertPicked(String text, int level, int muscle) {
		assertEquals(text, label.getText().toString());
		assertEquals(level, image.getDrawable().getLevel());
		assertEquals(muscle, ((VTApplication) RuntimeEnvironment.getApplication()).getCurrentMuscle());
	}

	@Test
	@Config(qualifiers = "w320dp-h900dp") // a tall screen: the map is fitted with margins above and below
	public void touchesOnTheMapPickMusclesAndRetitleTheGalleryMenu() {
		MainActivity main = TestApp.launchMain();
		RoboMenu menu = new RoboMenu(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_muscle));
		Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
		Activity picker = TestApp.nextStarted(main);
		image = (ImageView) picker.findViewById(R.id.muscle_image);
		label = (TextView) picker.findViewById(R.id.muscleLabel);

		// Map pixel (30,20): chest on the front, lats on the back.
		touchMap(30, 20);
		assertPicked("Chest", 3, 3);
		picker.findViewById(R.id.muscleFlip).performClick();
		touchMap(30, 20);
		assertPicked("Lats", 14, 10);
		// The selected muscle touched again clears the selection.
		touchMap(30, 20);
		assertPicked("All muscles", 0, 0);
		// In the margin above the drawn map: clamped to its top row, the traps on the back.
		touchMap(30, -10);
		assertPicked("Traps", 11, 1);

		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(1, result.getIntExtra("muscleId", -1));
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
		assertEquals("Traps", menu.findItem(R.id.menu_muscle).getTitle().toString());
	}

	@Test
	public void pickerRecreatedOnRotationStillReturnsTheMuscle() {
		Activity picker = Robolectric.buildActivity(MuscleFilterActivity.class).setup().recreate().get();
		TestApp.idle();
		image = (ImageView) picker.findViewById(R.id.muscle_image);
		label = (TextView) picker.findViewById(R.id.muscleLabel);
		touchMap(30, 20);
		assertPicked("Chest", 3, 3);
		assertEquals(3, shadowOf(picker).getResultIntent().getIntExtra("muscleId", -1));
	}
}
