/*
 * Hosts the workout setup fragment under a tiled action bar, passes the launching intent's extras
 * to it as arguments, and reports the screen to analytics. The Up button simply finishes the
 * activity.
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

public class WorkoutSetupActivity extends SherlockFragmentActivity {

    private static final String SCREEN_LABEL = "Setup Workoutmode Screen";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();

        // The first layer of the action bar background is a bitmap set to repeat on both axes, so
        // it tiles across the bar.
        LayerDrawable ld = (LayerDrawable) getResources().getDrawable( R.drawable.actionbar_bg);
        BitmapDrawable bd = (BitmapDrawable) ld.getDrawable(0);
        bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        actionBar.setBackgroundDrawable(ld);

        // Runs only on a fresh start: after recreation the fragment manager restores the fragment
        // already added, so adding it again would stack a second one. No tag is given, since
        // nothing here looks the fragment up.
        if (savedInstanceState == null) {
            WorkoutSetupFragment workoutFragment = new WorkoutSetupFragment();
            workoutFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, workoutFragment).commit();
        }

        actionBar.setDisplayHomeAsUpEnabled(true);

        // Set analytics screen name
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
        boolean consumed = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes this screen and returns to whatever started it, with no confirmation.
                finish();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }
}
