/*
 * Shows one exercise video, or every exercise of a workout, in a swipeable pager. A background
 * task loads the rows from the local database and hands the cursor to a nested adapter, which
 * builds one ExerciseFragment per row. The adapter tracks the primary fragment so it can pause it
 * when a page change begins and play it when the change finishes; scroll callbacks also pause it
 * once a swipe passes a small offset. In landscape the window is fullscreen with an overlaid
 * action bar that hides after three seconds and reappears on touch. Each start counts a view in
 * shared preferences, and every tenth view can offer a rating dialog whose answer this activity
 * handles.
 */
package se.cylanex.miniapps;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import se.cylanex.miniapps.dialogs.AlertDialogFragment;

public class ExerciseActivity extends SherlockFragmentActivity implements DialogInterface.OnClickListener {

	/**
	 * Intent actions: VIEW_EXERCISE expects a long "videoId" extra and VIEW_WORKOUT a long
	 * "workoutId" extra, both read by the background query in onCreate.
	 */
	public static final String VIEW_EXERCISE = "se.cylanex.view_exercise";
	public static final String VIEW_WORKOUT = "se.cylanex.view_workout";
	private static final String SCREEN_LABEL = "Video Screen";
	private ViewPager pager;
	private VideoPagerAdapter pagerAdapter;
	private ActionBar mActionBar;
	private Handler mHandler = new Handler();
	/**
	 * Written by the pager's scroll-state listener and read by onUserInteraction.
	 */
	private boolean pageDraging;
	/**
	 * Posted three seconds after creation in landscape and reposted on each qualifying
	 * interaction, so the bar hides three seconds after the touch that last showed it.
	 */
	private Runnable hideActionbar = new Runnable() {
		
		@Override
		public void run() {
			mActionBar.hide();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		// The overlay feature has to be requested before setContentView, so this branch runs
		// before the layout is set.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mHandler.postDelayed(hideActionbar, 3000);
		} else {
			// The casts expect the action bar background to be a layer list whose layer 0 is a
			// bitmap; that bitmap is set to repeat in both directions.
			LayerDrawable ld = (LayerDrawable) getResources().getDrawable(R.drawable.actionbar_bg);  
			BitmapDrawable bd = (BitmapDrawable) ld.getDrawable(0);
			bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	        getSupportActionBar().setBackgroundDrawable(ld);
		}
		
		Intent intent = getIntent();
		setTitle(intent.getStringExtra("title"));
		setContentView(R.layout.exercise_activity);
		mActionBar =  getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);

		pagerAdapter = new VideoPagerAdapter(getSupportFragmentManager());
		
		pager = (ViewPager) findViewById(R.id.exercise_pager);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// positionOffset is the fraction of the way from the current page toward the next.
				// Once a swipe passes 2 percent, the current video is paused and its controller
				// hidden, so it does not keep playing while it slides away.
				if (positionOffset > 0.02f) {
					ExerciseFragment ef = pagerAdapter.getCurrentFragment();
					ef.pause();
					ef.hideController();
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// While dragging, onUserInteraction leaves the action bar hidden.
				pageDraging = (state == ViewPager.SCROLL_STATE_DRAGGING);
			}
		});
		
		//hide tabstrip if we only have one video
		if (intent.getAction().equals(VIEW_EXERCISE)) {	
			// A single exercise has only one page, so the tab strip is removed.
			pager.removeView(pager.findViewById(R.id.exercise_tab_strip));
		}

		// The query runs off the main thread. onPostExecute runs on the main thread, so the
		// adapter only receives its cursor there.
		new AsyncTask<Activity, Integer,  Cursor>() {
			@Override
			protected Cursor doInBackground(Activity... params) {
				VTDatabase dbh = VTDatabase.getHelper(params[0]);
				Cursor c = null;
				if (intent.getAction().equals(VIEW_EXERCISE)) {
					long videoId = intent.getExtras().getLong("videoId");
					
					// Selects only the two columns the adapter reads, video and name.
					c = dbh.getReadableDatabase().query("exercises", new String[] {"video", "name"}, "_id = ?", new String[] {String.valueOf(videoId)}, null, null, null);
				} else if (intent.getAction().equals(VIEW_WORKOUT)) {
					long workoutId = intent.getExtras().getLong("workoutId");
					c = dbh.getExercisesForWorkout(workoutId);
				}				
				return c;
			}
			
			protected void onPostExecute(Cursor c) {
				// Only for a single exercise opened without a title extra: the first row's name
				// becomes the title.
				if (intent.getStringExtra("title") == null && intent.getAction().equals(VIEW_EXERCISE)) {
					//set title to exercise name if we only show one
					c.moveToFirst();
					ExerciseActivity.this.setTitle(c.getString(c.getColumnIndex("name")));
				}
				// After the cursor is set and the adapter notified, getCount goes from 0 to the
				// row count and the pager creates its pages. The index extra defaults to 0, so for
				// example an index of 2 opens the third exercise.
				pagerAdapter.setCursor(c);
				pagerAdapter.notifyDataSetChanged();
				pager.setCurrentItem(intent.getIntExtra("index", 0));
			};
		}.execute(this);
		
		VTApplication.getGaTracker().set(Fields.SCREEN_NAME, SCREEN_LABEL);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The pager's cursor comes from the query in onCreate.
		if (pagerAdapter.cursor != null) {
			pagerAdapter.cursor.close();
		}
	}
	
	@Override
	protected void onResume() {
		AppEventsLogger.activateApp(this, getResources().getString(R.string.facebook_appid));
		super.onResume();
	};
	
	@Override
	public void onStart() {
		super.onStart();
		VTApplication.getGaTracker().send(MapBuilder.createAppView().build());
		
		SharedPreferences prefs = getSharedPreferences(VTApplication.PREFS, Context.MODE_PRIVATE);
		boolean showRateDialog = prefs.getBoolean("showRateDialog", true);
		// Example: a stored 9 becomes 10, 10 % 10 is 0, and the dialog is offered if the flag is
		// still true. Counts 11 to 19 offer nothing.
		int numViews = prefs.getInt("numVideoViews", 0);
		numViews++;
		prefs.edit().putInt("numVideoViews", numViews).commit();
		if (numViews % 10 == 0 && showRateDialog) {
			// Looking the dialog up by its tag avoids showing a second copy when the fragment
			// manager already holds one.
			DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("rateDialog");
			if (dialog == null)
			{
				dialog = AlertDialogFragment.newInstance(R.string.rateMessage, R.string.rateOk, R.string.rateNo, 0);
				dialog.show(getSupportFragmentManager(), "rateDialog");
			}
		}
	}	
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any button clears the flag, so the rating prompt is not offered again. Only the positive
		// button opens the store URL.
		SharedPreferences prefs = getSharedPreferences(VTApplication.PREFS, Context.MODE_PRIVATE);
		prefs.edit().putBoolean("showRateDialog", false).commit();
		switch (which) {
		case Dialog.BUTTON_POSITIVE:
			VTApplication.getGaTracker().send(MapBuilder.createEvent(VTApplication.CATEGORY_RATE_RESPONSE, VTApplication.ACTION_USER_DID_ACCEPT_RATE_REQUEST, null, null).build());
			Intent i = new Intent(Intent.ACTION_VIEW, ((VTApplication) getApplication()).getStoreUrl());
			startActivity(i);
			break;
		case Dialog.BUTTON_NEGATIVE:
			VTApplication.getGaTracker().send(MapBuilder.createEvent(VTApplication.CATEGORY_RATE_RESPONSE, VTApplication.ACTION_USER_DID_ABORT_RATE_REQUEST, null, null).build());
			break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;	
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	public void onUserInteraction() {
		super.onUserInteraction();
		// The pending hide is removed before it is reposted, so only one timer is ever waiting.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !mActionBar.isShowing() && !pageDraging) {
			mActionBar.show();
			mHandler.removeCallbacks(hideActionbar);
			mHandler.postDelayed(hideActionbar, 3000);
		}
	}

	/**
	 * Pages are built on demand from cursor rows and may be destroyed and rebuilt, so each
	 * fragment gets its data from arguments.
	 */
	public class VideoPagerAdapter extends FragmentStatePagerAdapter{

		private Cursor cursor;
		private ExerciseFragment currentFragment;

		public VideoPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		public ExerciseFragment getCurrentFragment() {
			return currentFragment;
		}

		@Override
		public Fragment getItem(int position) {
			// Each page receives only its row's video column, under the "video" argument.
			Fragment frag = new ExerciseFragment();
			
			Bundle args = new Bundle();
			cursor.moveToPosition(position);
			args.putString("video", cursor.getString(cursor.getColumnIndex("video")));
			frag.setArguments(args);
			
			return frag;
		}

		@Override
		public int getCount() {
			// Stays zero until the background query delivers a cursor, so the pager is empty
			// before then.
			return cursor != null ? cursor.getCount() : 0;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// Falls back to the position number as text when the cursor cannot move to that row.
			return  cursor.moveToPosition(position) ? cursor.getString(cursor.getColumnIndex("name")) : String.valueOf(position);
		}
		
		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			if (currentFragment != null) {
				currentFragment.play();
			}
		}
		
		@Override
		public void startUpdate(ViewGroup container) {
			super.startUpdate(container);
			if (currentFragment != null) {
				currentFragment.pause();
			}
		}
		
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			// The cast relies on getItem creating an ExerciseFragment for every page.
			currentFragment = (ExerciseFragment) object;
		}

		public void setCursor(Cursor cursor) {
			this.cursor = cursor;
		}
		
	}
}
