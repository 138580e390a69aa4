package se.cylanex.miniapps;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VTApplication extends Application {
	
	// Constants for shared preferenes
	public static final String PREFS = "vtPreferences";
    public static final String PREF_WORKOUT_SOUND_ENABLED = "workoutSoundEnabled";

	/**
	 * Images for the muscle filter
	 */
	public static final List<String> muscleNames = Arrays.asList(null,
			"traps", "axlar", "br\u00f6st", "biceps", "mage",
			"underarmar", "fl\u00e5r", "vader", "triceps", "lats",
			"l\u00e4ngdrygg", "rumpa", "bl\u00e5r"
	);
	/**
	 * Index 0 is null in both lists, so positions line up with muscle numbers starting at 1.
	 * muscleNames has 14 entries, one per slot in the exercises array.
	 */
	public static final List<String> muscleBackNames = Arrays.asList(null,
			"traps", "axlar", "triceps", "lats", "underarmar",
			"l\u00e4ngdrygg", "rumpa", "bl\u00e5r", "vader"
	);

	/**
	 * Collection of exercises, one list per muscle.
	 */
	private ArrayList<Exercise>[] exercises = new ArrayList[14];
	/**
	 * 0 is the unfiltered selection, the same slot that getExercises() returns.
	 */
	private int currentMuscle = 0;

	public static final int ACTION_SHOW_WORKOUT_DETAILS = 0;
	public static final String ACTION_DID_CREATE_PROGRAM = "didCreateProgram";
	public static final String ACTION_DID_CREATE_WORKOUT = "didCreateWorkout";
	public static final String ACTION_DID_INSERT_EXERCISE_INTO_WORKOUT = "didInsertExerciseIntoWorkout";
	public static final String ACTION_DID_START_WORKOUT_MODE = "didStartWorkoutMode";
	public static final String ACTION_DID_QUIT_WORKOUT_MODE = "didQuitWorkoutMode";
	public static final String ACTION_DID_COMPLETE_WORKOUT_MODE_WITH_SCORE = "didCompleteWorkoutModeWithScore";
	public static final String ACTION_DID_CHANGE_MUSCLE = "didChangeMuscle";
	public static final String ACTION_USER_DID_SELECT_APP = "userDidSelectApp";
	public static final String ACTION_USER_DID_QUIT_AND_SAVE_WORKOUT_MODE_WITH_SCORE = "didQuitAndSaveWorkoutModeWithScore";
	public static final String ACTION_USER_DID_ACCEPT_RATE_REQUEST = "userDidAcceptRateRequest";
	public static final String ACTION_USER_DID_ABORT_RATE_REQUEST = "userDidAbortRateRequest";
	public static final String ACTION_DID_REACH_NEW_SCORE_LEVEL = "didReachNewScoreLevel";
	public static final String ACTION_USER_DID_START_VIDEO = "userDidStartVideo";

    private static final String TRACKING_PREF_KEY = "trackingPreference";
    public static final String CATEGORY_VTAPPS = "VTApps";
    public static final String CATEGORY_WORKOUT_MODE = "WorkoutMode";
    public static final String CATEGORY_USER_DATA = "UserData";
    public static final String CATEGORY_UI = "UI";
    public static final String CATEGORY_MUSCLE_FILTER = "MuscleFilter";
    public static final String CATEGORY_RATE_RESPONSE = "RateResponse";
    private static final String GA_PROPERTY_ID = "UA-XXXXXXXX-X";
    private static final int GA_DISPATCH_PERIOD = 30;
    private static final boolean GA_IS_DRY_RUN = false;
    private static final Logger.LogLevel GA_LOG_VERBOSITY = Logger.LogLevel.INFO; 

    private static GoogleAnalytics mGa;
    private static Tracker mTracker;

    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		initializeGa();
	}

    /**
     * Initialize google analytics
     */
	private void initializeGa() {
		mGa = GoogleAnalytics.getInstance(this);
		mTracker = mGa.getTracker(GA_PROPERTY_ID);
        mGa.setDryRun(GA_IS_DRY_RUN);
        mGa.getLogger().setLogLevel(GA_LOG_VERBOSITY);
        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The listener is kept in a field because SharedPreferences holds registered listeners
        // only weakly. A local would be collected, and the opt-out would stop following the
        // setting. It listens on the default preferences, not on PREFS.
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // The stored value becomes the analytics opt-out flag. True stops data being sent,
                // and a missing value counts as false.
                if (key.equals(TRACKING_PREF_KEY)) {
                    GoogleAnalytics.getInstance(getApplicationContext()).setAppOptOut(
                            sharedPreferences.getBoolean(key, false));
                }
            }
        };
        userPrefs.registerOnSharedPreferenceChangeListener(prefListener);
	}

    /**
     * Get the google analytics tracker
     * 
     * @return
     */
	public static Tracker getGaTracker() {
		// Null until onCreate has run initializeGa. The same holds for getGaInstance.
		return mTracker;
	}

	/**
	 * Get the google analytics instance
	 * 
	 * @return
	 */
	public static GoogleAnalytics getGaInstance() {
		return mGa;
	}
	
	/**
	 * Returns the absolute path of the given file, on external storage
	 * if that is enabled in the preferences
	 * 
	 * @param filename
	 * @return
	 */
	public String getFilePath(String filename) {
		String path;
		Context context = getApplicationContext();
		SharedPreferences settings = context.getSharedPreferences(VTApplication.PREFS, Context.MODE_PRIVATE);
		// Uses the same "useExternal" key in PREFS that ThumbnailAdapter reads, so both build the
		// same path for a file.
		boolean useExternal = settings.getBoolean("useExternal", false);
		if (useExternal) {			
			// With the card unmounted the directory is null, and the path names no existing file.
			path = new File(context.getExternalFilesDir(null), filename).getAbsolutePath();
		} else {
			path = context.getFileStreamPath(filename).getAbsolutePath();
		}
		return path;
	}

	/**
	 * Returns the configured tool id
	 * @return
	 */
	public String getToolId() {
		return getResources().getString(R.string.tool_id);
	}

	/**
	 * Returns the unfiltered collection of exercises
	 * 
	 * @return
	 */
	public ArrayList<Exercise> getExercises() {
		return exercises[0];
	}

	public ArrayList<Exercise> getExercises(int muscle) {
		// Any muscle outside 0..13 falls back to the unfiltered list instead of throwing.
		return muscle >= 0 && muscle < exercises.length ? exercises[muscle]: exercises[0];
	}

	public ArrayList<Exercise> getExercisesForCurrentSelection() {
		return getExercises(currentMuscle);
	}
	
	/**
	 * Sets the currently selected muscle
	 * 
	 * @param muscle
	 */
	public void setCurrentMuscle(int muscle) {
		currentMuscle = muscle;
	}
	
	public int getCurrentMuscle() {
		return currentMuscle;
	}

	public static String getVersionName(Context context)  {
		String versionName = null;
		try {
		    // The package name is taken from the context's own class. If the lookup fails, null is
		    // returned.
		    ComponentName comp = new ComponentName(context, context.getClass());
		    PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
		    versionName = pinfo.versionName;
		} catch(android.content.pm.PackageManager.NameNotFoundException e){
			// Well, can't get the correct version name ... but this should never happen unless the
			// application does not know it's package name (ie. it's own name) ...
		}
		return versionName;
	}

	/**
	 * Returns the current score level (ie. the level where the users can
	 * be promoted)
	 *  
	 * @param score
	 * @return An integer in the interval [0,3]
	 */
	public static int getScoreLevel(int score) {
		int level = 0;
    	// Thresholds are checked in ascending order, and each match overwrites the previous level.
    	// So 49 gives 0, 199 gives 1, 200 gives 2, 500 and above give 3, and negative scores give
    	// 0.
    	if (score >= 50)
    		level = 1;
    	if (score >= 200)
    		level = 2;
    	if (score >= 500)
    		level = 3;
		return level;
	}
	
	// returns the Uri for this app in the store
	public Uri getStoreUrl() {
		final String pname = getPackageName();

		// Built from the runtime package name, so the link follows whichever package this build is
		// installed as.
		return Uri.parse(Constants.MARKETPLACE_URI + pname);
	}
}
