/*
 * Runs the whole app under a custom Robolectric runner while a class rule holds the stub server
 * for the run. The single test waits for the gallery grid to fill, then walks the visible view
 * tree to print every non-empty text. When native graphics are on, it also draws the decor view
 * into a bitmap.
 */
package se.cylanex.miniapps;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): brings up the stub API server, launches the app as Android does
 * (the Application, then the launcher activity) under Robolectric, lets the start-up work settle,
 * prints the texts on screen and, where native graphics load (x86_64), writes target/screen.png.
 */
@RunWith(AppStart.Host.class)
public class AppStart {
	/**
	 * Native graphics are turned off on ARM architectures.
	 */
	static final boolean NATIVE_GRAPHICS = !System.getProperty("os.arch").matches("aarch64|arm.*");

	public static class Host extends RobolectricTestRunner {
		static {
			// Set in the runner's static initializer, before Robolectric reads its configuration.
			if (NATIVE_GRAPHICS) {
				System.setProperty("robolectric.graphicsMode", "NATIVE");
			}
		}

		public Host(Class<?> testClass) throws InitializationError {
			super(testClass);
		}
	}

	@ClassRule
	public static StubServerRule server = new StubServerRule();

	@Test
	public void start() throws Exception {
		Activity activity = TestApp.launchMain();
		final GridView gallery = (GridView) activity.findViewById(R.id.galleryGrid);
		// Waits up to 30 s for the gallery adapter to hold items.
		TestApp.idleUntil(() -> gallery.getCount() > 0, 30000);
		// One more idle pass lets remaining posted work finish before the screen is read.
		TestApp.idle();
		View screen = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collectTexts(screen, texts);
		System.out.println("Screen texts:" + texts);
		if (NATIVE_GRAPHICS) {
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File png = new File(StubServerRule.BASEDIR, "target/screen.png");
			png.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + png.getAbsolutePath());
		}
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// An invisible view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
