/*
 * Hosts WorkoutsFragment as the full-screen content, giving it the intent extras as arguments. It
 * also tiles the action bar background, enables Up navigation to close the screen, and reports
 * screen views and app activation to analytics.
 */
package se.cylanex.miniapps;

import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

public class WorkoutsActivity extends SherlockFragmentActivity {
	private static final String SCREEN_LABEL = "Workouts Screen";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		
		// Tiles the first layer of the action bar background in both directions before applying
		// it.
		LayerDrawable ld = (LayerDrawable)getResources().getDrawable(R.drawable.actionbar_bg);
		BitmapDrawable bd = (BitmapDrawable)ld.getDrawable(0);
		bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		actionBar.setBackgroundDrawable(ld);
		
		// After recreation the fragment manager restores the fragment, so it is added only on
		// first creation to avoid a duplicate.
		if (savedInstanceState == null) {
			WorkoutsFragment workoutsFragment = new WorkoutsFragment();
			workoutsFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, workoutsFragment)
				.commit();
		}
		actionBar.setDisplayHomeAsUpEnabled(true);
		// The screen name is set on the tracker so later hits, such as the app view sent in
		// onStart, carry it.
		VTApplication.getGaTracker().set(Fields.SCREEN_NAME, WorkoutsActivity.SCREEN_LABEL);
	}

	@Override
	protected void onResume() {
		AppEventsLogger.activateApp(this, getResources().getString(R.string.facebook_appid));
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		VTApplication.getGaTracker().send(MapBuilder.createAppView().build());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {		
		// Up just closes this activity and returns to the one below.
		case android.R.id.home:
			finish();
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}
}
