/*
 * Hosts MuscleFilterFragment full screen, with an up button and a tiled action bar, and returns
 * the user's muscle choice to the caller as an activity result. Each selection replaces the result
 * intent with one holding a muscleId extra. The activity stays open until up or back is pressed,
 * so the caller receives the last selection made. The analytics screen name is set in onCreate and
 * the screen view is sent in onStart.
 */
package se.cylanex.miniapps;

import android.content.Intent;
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

public class MuscleFilterActivity extends SherlockFragmentActivity implements MuscleFilterFragment.MuscleSelectionListener {
    private static final String SCREEN_LABEL = "MuscleMap Screen"; 
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.muscle_activity);

    // Added only on first creation; after recreation the FragmentManager restores it, and the
    // restored one gets this activity as its listener again.
    if (savedInstanceState == null) {
      // Create the muscle fragment and add it to the activity
      // using a fragment transaction.
      MuscleFilterFragment muscles = new MuscleFilterFragment();
      // The launching intent's extras become the fragment's arguments.
      muscles.setArguments(getIntent().getExtras());
      muscles.setMuscleSelectionListener(this);
      getSupportFragmentManager().beginTransaction().add(android.R.id.content, muscles).commit();
    } else {
      ((MuscleFilterFragment) getSupportFragmentManager().findFragmentById(android.R.id.content)).setMuscleSelectionListener(this);
    }

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    LayerDrawable ld = (LayerDrawable)getResources().getDrawable(R.drawable.actionbar_bg);
		BitmapDrawable bd = (BitmapDrawable)ld.getDrawable(0);
		bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		
		actionBar.setBackgroundDrawable(ld);
    
    VTApplication.getGaTracker().set(Fields.SCREEN_NAME, SCREEN_LABEL);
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
    switch (item.getItemId()) {
      // Up finishes this activity instead of navigating to a parent; any result already set is
      // still delivered.
      case android.R.id.home:
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void muscleSelectionChanged(int muscle) {
    Intent data = new Intent();
    data.putExtra("muscleId", muscle);
    // RESULT_OK is set with the latest muscle, overwriting any earlier selection.
    setResult(RESULT_OK, data);
  }
}
