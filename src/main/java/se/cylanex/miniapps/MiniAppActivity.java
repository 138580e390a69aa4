/*
 * Hosts the root screen: an action bar with three tabs kept in step with a ViewPager, a headless
 * download fragment whose callbacks refresh the first page or raise storage dialogs, and a
 * settings menu entry. onCreate sets the pager adapter before initTabs because each TabListener
 * adds itself to that adapter when it is built, so tab positions and page indexes line up. The
 * selected tab comes from the launching intent, then from saved state if there is any, and is
 * saved again in onSaveInstanceState. On each creation a stored version name is compared with the
 * current one, and a change triggers a program sync.
 */
package se.cylanex.miniapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;

public class MiniAppActivity extends SherlockFragmentActivity implements MuscleFilterFragment.MuscleSelectionListener, OnFragmentClickListener, DownloaderFragment.DownloaderCallbacks {
	/**
	 * Key for the tab position, used both as a launching intent extra and as a saved-state entry,
	 * so a caller can open a given tab directly.
	 */
	public static final String SELECTED_TAB_INDEX = "seltab";
	private static final String SCREEN_LABEL = "Root Screen";
	private ViewPager pager;
	/**
	 * Headless fragment kept under the "downloader" tag; this activity receives its progress,
	 * completion and error callbacks.
	 */
	private DownloaderFragment downloaderFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		final ActionBar actionBar = getSupportActionBar();
		
		
		// Layer 0 of the action bar background is cast to a bitmap, and repeat mode on both axes
		// makes it tile across the whole bar.
		LayerDrawable ld = (LayerDrawable)getResources().getDrawable(R.drawable.actionbar_bg);
		BitmapDrawable bd = (BitmapDrawable)ld.getDrawable(0);
		bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		
		actionBar.setBackgroundDrawable(ld);
		
		pager = (ViewPager) findViewById(R.id.fragment_pager);
		// The adapter must be in place before initTabs runs, because each TabListener constructor
		// casts the pager's adapter and registers itself with it.
		pager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));

		
		// A swipe selects the matching tab, which fires onTabSelected, which sets the pager to the
		// page it already shows, so the two listeners do not bounce back and forth.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
	         @Override
	         public void onPageSelected(int position) {
	             actionBar.setSelectedNavigationItem(position);
	         }
	     });
		
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		initTabs(actionBar, pager);
		
		
		FragmentManager fm = getSupportFragmentManager();
		// The fragment is looked up by tag first, so after recreation the restored instance is
		// reused and no second one is added.
		downloaderFragment = (DownloaderFragment) fm.findFragmentByTag("downloader");
		if (downloaderFragment == null) {
			downloaderFragment = new DownloaderFragment();
			fm.beginTransaction().add(downloaderFragment, "downloader").commit();
		}
		// The intent extra defaults to tab 0, and saved state wins when present. For example, a
		// launch with 2 followed by a switch to tab 1 and a rotation reopens on tab 1.
		int tabIndex = getIntent().getIntExtra(SELECTED_TAB_INDEX, 0);
		if (savedInstanceState != null)
			tabIndex = savedInstanceState.getInt(SELECTED_TAB_INDEX);
		
		actionBar.setSelectedNavigationItem(tabIndex);
		
		checkVersion();
		
		// Only the screen name is set here; onStart sends the screen view that uses it.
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
		VTApplication.getGaTracker().send(MapBuilder
			    .createAppView()
			    .build());
	}
	
	/**
	 * A sync runs on a first run or whenever the version name differs from the stored one. The new
	 * version is written before the sync starts.
	 */
	private void checkVersion() {
		SharedPreferences prefs = getSharedPreferences(VTApplication.PREFS, Context.MODE_PRIVATE);
		String oldVersion = prefs.getString("version", "");
		String version = VTApplication.getVersionName(this);
		if(!oldVersion.equals(version)) {
			prefs.edit().putString("version", version).commit();
			onAppUpgrade(version);
		}
	}
	
	private void onAppUpgrade(String version) {
		VTDatabase.getHelper(this).syncPrograms();
	}

	public void initTabs(ActionBar actionBar, ViewPager pager) {
		actionBar.addTab(actionBar
				.newTab()
				.setText(R.string.exercises_label)
				.setTabListener(
						new TabListener<GalleryFragment>(this, "exercises", GalleryFragment.class, pager)));

		actionBar.addTab(actionBar
				.newTab()
				.setText(R.string.programs_label)
				.setTabListener(
						new TabListener<ProgramsFragment>(this, "programs", ProgramsFragment.class, pager)));

		actionBar.addTab(actionBar
				.newTab()
				.setText(R.string.more_apps_label)
				.setTabListener(
						new TabListener<MoreAppsFragment>(this, "more_apps", MoreAppsFragment.class, pager)));

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		outState.putInt(SELECTED_TAB_INDEX, getSupportActionBar().getSelectedNavigationIndex());

	}

	/**
	 * Pages come from the tab listeners in the order they register, so page index equals tab
	 * position.
	 */
	public static class TabPagerAdapter extends FragmentPagerAdapter {

		private ArrayList<TabListener<?>> tabListeners = new ArrayList<TabListener<?>>();

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public void addTablistener(TabListener<?> listener) {
			tabListeners.add(listener);
			notifyDataSetChanged();
		};

		@Override
		public String getPageTitle(int index) {
			// The page title is the tab's tag, such as "exercises", not its displayed label.
			return tabListeners.get(index).mTag;
		}

		
		@Override
		public Fragment getItem(int index) {
			// Builds a new fragment on each call; the base adapter only calls this when no
			// fragment is already attached under the tag it generates for that position.
			return tabListeners.get(index).getFragment();
		}

		@Override
		public int getCount() {
			return tabListeners.size();
		}
	};

	/**
	 * Ties one action bar tab to one pager page and one analytics screen name. The pager must
	 * already hold a TabPagerAdapter when this is built, or the cast in the constructor fails.
	 */
	public static class TabListener<T extends Fragment> implements com.actionbarsherlock.app.ActionBar.TabListener {
		private final Activity mActivity;
		private final String mTag;
		private final Class<T> mClass;
		private final ViewPager mPager;

		public TabListener(Activity activity, String tag, Class<T> clz, ViewPager pager) {
			mActivity = activity;
			mTag = tag;
			mClass = clz;
			mPager = pager;
			((TabPagerAdapter) pager.getAdapter()).addTablistener(this);
		}

		public Fragment getFragment() {
			return Fragment.instantiate(mActivity, mClass.getName());
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Every selection, whether from a tap or a swipe, sets the analytics screen name to
			// the tab tag and sends a screen view.
			mPager.setCurrentItem(tab.getPosition());
			VTApplication.getGaTracker().set(Fields.SCREEN_NAME, mTag);

			// Must manually send screen view when screen loads
			VTApplication.getGaTracker().send(MapBuilder
			    .createAppView()
			    .build()
			);

		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}

	/**
	 * Finds the first page by the tag FragmentPagerAdapter gives its fragments, made from the
	 * pager id and position 0; nothing happens if that page has not been created yet.
	 */
	private void updateGallery() {
		if (pager != null) {
			GalleryFragment gf = (GalleryFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":0");
			if (gf != null) {
				gf.refresh();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.vtminiapp_activity, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		// Settings opens its own activity; any other item goes to the superclass so its default
		// handling applies.
		if (item.getItemId() == R.id.settings) {
			Intent i = new Intent(MiniAppActivity.this, SettingsActivity.class);
			startActivity(i);
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;

	}

	/**
	 * A progress dialog whose current value and maximum are kept in its arguments, so both survive
	 * recreation of the fragment.
	 */
	public static class ProgressDialogFragment extends DialogFragment {
		private ProgressDialog dialog;
		private int max;
		private int progress;

		public static ProgressDialogFragment newInstance(int progress, int max) {
			ProgressDialogFragment pdf = new ProgressDialogFragment();
			Bundle args = new Bundle();
			args.putInt("progress", progress);
			args.putInt("max", max);
			pdf.setArguments(args);
			return pdf;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			progress = getArguments().getInt("progress");
			max = getArguments().getInt("max");
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			dialog = new ProgressDialog(getActivity());
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Not cancelable, so the back key does not dismiss it.
			dialog.setCancelable(false);
			dialog.setMax(max);
			dialog.setProgress(progress);
			dialog.setMessage(getString(R.string.loading_media));
			return dialog;
		}

		/**
		 * Calls made before onCreateDialog has run are ignored. The shown value goes into the
		 * arguments, so a recreated dialog starts from it.
		 */
		public void setProgress(int value) {
			if (dialog != null) {
				dialog.setProgress(value);
				getArguments().putInt("progress", value);
			}
		}
	}

	@Override
	public void muscleSelectionChanged(int muscle) {
	}

	@Override
	public void OnFragmentClick(int action, Object object) {
	}

	/**
	 * Shown when external media is unavailable; pressing OK finishes the host activity.
	 */
	public static class ExternalUnavailableDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.external_storage_unavailable);
			builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
				};
			});
			return builder.create();
		}
	}

	@Override
	public void onExternalMediaUnavailable() {
		new ExternalUnavailableDialog().show(getSupportFragmentManager(), "externalUnavailableDialog");
	}

	public static class DiskFullDialog extends DialogFragment {
		/**
		 * The storage name is stored in the arguments and formatted into the out-of-space message.
		 */
		public static DiskFullDialog newInstance(String storageDevice) {
			DiskFullDialog pdf = new DiskFullDialog();
			Bundle args = new Bundle();
			args.putString("storageDevice", storageDevice);
			pdf.setArguments(args);
			return pdf;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getResources().getString(R.string.disk_out_of_space, getArguments().getString("storageDevice")));
			builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
				}
			});
			return builder.create();
		}
	}

	@Override
	public void onDownloadProgress(int progress, int max) {
		// Every progress callback refreshes the gallery page; the progress and max values are not
		// used.
		updateGallery();
	}

	@Override
	public void onDownloadComplete() {
	}

	@Override
	public void onError(int error) {
		// Only the two out-of-space codes show a dialog, and other codes are ignored. The tag
		// lookup keeps repeated errors from stacking dialogs. The internal code shows "internal"
		// and the external code shows "external".
		if (error == VTDownloader.INTERNAL_OUT_OF_SPACE || error == VTDownloader.EXTERNAL_OUT_OF_SPACE) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			DiskFullDialog diskFullDialog = (DiskFullDialog) getSupportFragmentManager().findFragmentByTag("diskFullDialog");
			if (diskFullDialog == null) {
				diskFullDialog = DiskFullDialog.newInstance(error == VTDownloader.INTERNAL_OUT_OF_SPACE ? "internal" : "external");
				diskFullDialog.show(ft, "diskFullDialog");
			}
		}

	}

}
