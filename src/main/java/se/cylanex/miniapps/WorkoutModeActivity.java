/*
 * Hosts the workout screen: it adds the workout fragment under the tag workoutFrag and later looks
 * it up by that tag to decide how leaving is handled. Up and back return straight to the launcher
 * activity when there is no fragment or its workout state is 3. Otherwise they pause the workout
 * and show a quit dialog, whose clicks come back to this activity as listener. Screen views and
 * quit events go to analytics.
 */
package se.cylanex.miniapps;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import se.cylanex.miniapps.dialogs.AlertDialogFragment;

public class WorkoutModeActivity extends SherlockFragmentActivity implements DialogInterface.OnClickListener {

    private static final String SCREEN_LABEL = "Workoutmode Screen";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_VT_Exercise);

        // Landscape overlays the action bar on the content. requestFeature has to run before any
        // content is added, which is why it comes ahead of the fragment transaction. Below API 16
        // the window is also made fullscreen by flag.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            if(Build.VERSION.SDK_INT < 16) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            // In portrait, the first layer of the action bar background is a bitmap set to repeat,
            // so it tiles across the bar.
            LayerDrawable ld = (LayerDrawable) getResources().getDrawable(R.drawable.actionbar_bg);
            BitmapDrawable bd = (BitmapDrawable) ld.getDrawable(0);
            bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            getSupportActionBar().setBackgroundDrawable(ld);
        }

        ActionBar actionBar = getSupportActionBar();
        // On recreation the fragment manager restores the existing fragment, so adding it only on
        // a fresh start avoids a second copy. The intent extras become its arguments.
        if (savedInstanceState == null) {
            WorkoutModeFragment workoutFragment = new WorkoutModeFragment();
            workoutFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, workoutFragment, "workoutFrag").commit();
        }

        actionBar.setDisplayHomeAsUpEnabled(true);

        // Set analytics screen name
        VTApplication.getGaTracker().set(Fields.SCREEN_NAME, SCREEN_LABEL);
    }

    @Override
    protected void onResume() {
        // Lets the Facebook SDK log an app activation on every resume.
        AppEventsLogger.activateApp(this, getResources().getString(R.string.facebook_appid));
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends a screen view for the screen name set on the tracker in onCreate.
        VTApplication.getGaTracker().send(MapBuilder.createAppView().build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                WorkoutModeFragment frag = (WorkoutModeFragment) getSupportFragmentManager().findFragmentByTag("workoutFrag");
                if(frag == null || frag.getWorkoutState() == 3) {
                    returnToPrograms();
                }
                else {
                    showQuitDialog();
                }
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            WorkoutModeFragment frag = (WorkoutModeFragment) getSupportFragmentManager().findFragmentByTag("workoutFrag");
            // Unlike the Up button, back also leaves without asking while the exercises have not
            // loaded yet.
            if(frag == null || frag.getWorkoutState() == 3 || !frag.exercisesLoaded()) {
                returnToPrograms();
            }
            else {
                showQuitDialog();
            }
        }
        else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    public void showQuitDialog() {
        WorkoutModeFragment frag = (WorkoutModeFragment) getSupportFragmentManager().findFragmentByTag("workoutFrag");
        // Pauses the workout first, and the negative branch in onClick does not unpause it. Both
        // callers have already checked that the fragment exists.
        frag.setPaused(true);

        // With points pending, the dialog offers save and don't-save choices. With none, the save
        // choice is passed as 0 and the last button reads OK.
        DialogFragment newFragment = AlertDialogFragment
                .newInstance(R.string.workout_quit,
                        frag.getPendingIntScore() > 0 ? R.string.workout_quit_save : 0,
                        android.R.string.cancel,
                        frag.getPendingIntScore() > 0 ? R.string.workout_quit_dont_save : android.R.string.ok);

        newFragment.show(getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        WorkoutModeFragment frag = (WorkoutModeFragment) getSupportFragmentManager().findFragmentByTag("workoutFrag");
        // Positive click
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The event action records whether the user quit with a pending score; endWorkout then
            // leaves the rest to the fragment.
            VTApplication.getGaTracker().send(MapBuilder.createEvent(VTApplication.CATEGORY_WORKOUT_MODE, frag.getPendingIntScore() > 0 ? VTApplication.ACTION_USER_DID_QUIT_AND_SAVE_WORKOUT_MODE_WITH_SCORE : VTApplication.ACTION_DID_QUIT_WORKOUT_MODE, null, null).build());
            frag.endWorkout();
        }
        // Negative click
        else if (which == DialogInterface.BUTTON_NEGATIVE) {
            // do nothing
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            // Finishes without calling endWorkout.
            VTApplication.getGaTracker().send(MapBuilder.createEvent(VTApplication.CATEGORY_WORKOUT_MODE, VTApplication.ACTION_DID_QUIT_WORKOUT_MODE, null, null).build());
            finish();
        }
    }



    /**
     * Restarts the launcher activity. CLEAR_TOP reuses an existing instance and drops activities
     * above it; the selected tab is 1. Falls back to finish() if the class cannot be loaded.
     */
    public void returnToPrograms() {
        String packageName = getPackageName();
        // The target is whatever activity the package's launch intent names, looked up at run time
        // rather than fixed in code.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);

        Class<?> klass;
        try {
            klass = Class.forName(launchIntent.getComponent().getClassName());
            Intent intent = new Intent(this, klass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(MiniAppActivity.SELECTED_TAB_INDEX, 1);
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            finish();
        }
    }

}
