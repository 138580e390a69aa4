/*
 * Lists workout programs from the local SQLite database, with each row showing the program's
 * colour and the names of its workouts, and opens the workouts of the chosen program. Two loaders
 * feed the list: the programs query becomes the adapter's cursor, while the workouts query is
 * grouped by program id into a map that bindView reads. When the layout has a workouts pane, the
 * selection is shown in a child WorkoutsFragment; otherwise WorkoutsActivity is started. Editable
 * programs can be renamed or deleted from a context menu on a background task, after which the
 * programs loader reloads. On resume, and when made visible, it refreshes score stats and may ask
 * for a store rating.
 */
package se.cylanex.miniapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.HashMap;

import se.cylanex.miniapps.dialogs.AlertDialogFragment;
import se.cylanex.miniapps.drawable.ProgramListBackground;
import se.cylanex.miniapps.tables.Programs;

public class ProgramsFragment extends SherlockDialogFragment implements LoaderManager.LoaderCallbacks<Cursor>, DialogInterface.OnClickListener {

	private SQLiteCursorLoader sqld;
	private ListView programsListView;
	private ProgramsAdapter programsAdapter;
	private int currentProgramIndex;
	private boolean multiPane;
	private boolean hasSetupPane;
    /**
     * These loader ids are told apart in onCreateLoader, onLoadFinished and onLoaderReset.
     */
    private static final int PROGRAMS_LOADER = 100;
    private static final int WORKOUTS_LOADER = PROGRAMS_LOADER + 1;
    private SQLiteCursorLoader workoutSqld;
    /**
     * Context menu items carry this group id so that onContextItemSelected can tell them apart
     * from other fragments' items; DELETE_ITEM is 1 and RENAME_ITEM is 2.
     */
    static final int FRAGMENT_GROUP_ID = 1;
    static final int DELETE_ITEM = FRAGMENT_GROUP_ID;
    static final int RENAME_ITEM = DELETE_ITEM + 1;
	   

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View pfView = inflater
				.inflate(R.layout.workout_fragment, container, false);
		programsListView = (ListView) pfView
				.findViewById(R.id.programsList);
		// context is set in onAttach, which runs before this; the adapter has no cursor until the
		// programs loader delivers one.
		programsAdapter = new ProgramsAdapter(context, null, 0);
		programsListView.setAdapter(programsAdapter);
		// Row clicks are wired only when the view is inflated into a parent container; with a null
		// container, tapping a row does nothing here.
		if (container != null) {
			programsListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapter,
								View view, int position, long id) {
							showWorkouts(position);
						}
					});
		}
		
		setHasOptionsMenu(true);
		registerForContextMenu(programsListView);
		if (savedInstanceState != null)
			currentProgramIndex = savedInstanceState.getInt("currentProgramIndex");
	        // The loaders are kept so that onResume, setUserVisibleHint and the rename and delete
	        // tasks can force a reload through onContentChanged.
	        sqld = (SQLiteCursorLoader)getLoaderManager().initLoader(PROGRAMS_LOADER, null, this);
	        workoutSqld = (SQLiteCursorLoader)getLoaderManager().initLoader(WORKOUTS_LOADER, null, this);
		// A workouts_view frame in the inflated layout means the detail pane is on screen, so the
		// list keeps one checked row. This first showWorkouts call can run before the programs
		// cursor exists; showWorkouts copes with that, and onLoadFinished repeats the call when
		// data arrives.
		if (pfView.findViewById(R.id.workouts_view) != null) {
			multiPane = true;
	         programsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	         showWorkouts(currentProgramIndex);
	         if (pfView.findViewById(R.id.workout_setup_view) != null)
	        	 hasSetupPane = true;
		}
		return pfView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentProgramIndex", currentProgramIndex);
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// sqld is null until onCreateView has run, so a visibility change before then only
			// gets the rate-dialog check.
			if (sqld != null) {
				sqld.onContentChanged();
				workoutSqld.onContentChanged();
			}
			showRateDialog();
		}
	}
	
	private void showRateDialog() {
	    WorkoutLog log = WorkoutLog.load(getActivity());
		SharedPreferences sp = getActivity().getSharedPreferences(VTApplication.PREFS, Activity.MODE_PRIVATE);
		boolean showRateDialog = sp.getBoolean("showRateDialog", true);
		boolean supressRateDialog = sp.getBoolean("supressRateDialog", false);
		// The prompt needs a total score above 30, no earlier answer (showRateDialog) and no
		// earlier display (supressRateDialog). supressRateDialog is set before showing, and
		// nothing in this class resets it.
		if (log.getScore() > 30 && showRateDialog && !supressRateDialog) {
			sp.edit().putBoolean("supressRateDialog", true).commit();
			// An existing dialog under the same tag, such as one restored after recreation, is
			// left in place instead of stacking a second one.
			DialogFragment dialog = (DialogFragment) getChildFragmentManager().findFragmentByTag("rateDialog");
			if (dialog == null) {
				dialog = AlertDialogFragment.newInstance(R.string.rateMessage, R.string.rateOk, R.string.rateNo, 0);
				dialog.show(getChildFragmentManager(), "rateDialog");
			}
		}
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences sp = getActivity().getSharedPreferences(VTApplication.PREFS, Activity.MODE_PRIVATE);
		// Any answer clears showRateDialog so the prompt is not repeated; the positive button also
		// opens the store link with ACTION_VIEW.
		sp.edit().putBoolean("showRateDialog", false).commit();
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			VTApplication.getGaTracker().send(MapBuilder.createEvent(VTApplication.CATEGORY_RATE_RESPONSE, VTApplication.ACTION_USER_DID_ACCEPT_RATE_REQUEST, null, null).build());
			startActivity(new Intent(Intent.ACTION_VIEW, ((VTApplication) getActivity().getApplication()).getStoreUrl()));
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			VTApplication.getGaTracker().send(MapBuilder.createEvent(VTApplication.CATEGORY_RATE_RESPONSE, VTApplication.ACTION_USER_DID_ABORT_RATE_REQUEST, null, null).build());
			break;
		}
	}
	@Override
	public void onResume() {
		super.onResume();
			// Both queries rerun on every resume, so the list reflects edits made while the
			// fragment was paused.
			sqld.onContentChanged();
			workoutSqld.onContentChanged();
		View statsPane = getView();
		TextView sevenNumber = (TextView) statsPane.findViewById(R.id.lastSevenNumber);
		TextView totalNumber = (TextView) statsPane.findViewById(R.id.totalNumber);
		// The stats pane shows the seven-day and total scores from the workout log, plus a trophy
		// level derived from the seven-day score.
		WorkoutLog log = WorkoutLog.load(getActivity());
		sevenNumber.setText(String.valueOf(log.getScoreLastSevenDays()));
		totalNumber.setText(String.valueOf(log.getScore()));
		ImageView trophy = (ImageView) statsPane.findViewById(R.id.trophyImage);
		trophy.setImageLevel(VTApplication.getScoreLevel(log.getScoreLastSevenDays()));
		if (getUserVisibleHint() ) {
			showRateDialog();
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		// Context item selections are offered to each fragment in turn, so items outside this
		// fragment's group are passed to the superclass.
		if (item.getGroupId() != FRAGMENT_GROUP_ID)
			return super.onContextItemSelected(item);
	   AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	   // The row id is captured now because the dialog buttons run later, after the cursor may
	   // have moved or changed.
	   final long rowId = info.id;
	   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    
	   // The name is read at the pressed row, wherever rebinding has moved the shared cursor since.
	   Cursor c = (Cursor) programsAdapter.getItem(info.position);
	   // Any item in the group other than DELETE_ITEM is handled as a rename.
	   if (item.getItemId() == DELETE_ITEM) {
		   builder.setTitle(getActivity().getResources().getString(R.string.confirm_delete, 
		   c.getString(c.getColumnIndex("name"))));
		   builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				delete(rowId);
			}
		});
		   builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
	   } else {
		    View view = getActivity().getLayoutInflater().inflate(R.layout.create_dialog, null);
	        final EditText nameField = (EditText) view.findViewById(R.id.create_text);
		    builder.setView(view);
		    // The field is prefilled with the current name; OK passes whatever text is in it,
		    // including an empty string, to rename.
		    String name = c.getString(c.getColumnIndex("name"));
		    builder.setTitle(getActivity().getResources().getString(R.string.confirm_rename, 
					 name));
	        nameField.setText(name);
		   builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				rename(rowId, nameField.getText().toString());
			}
		});
		   builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
	   }
	   AlertDialog dialog = builder.create();
	   // The keyboard opens at once for the rename field; the delete dialog gets the same setting.
	   dialog.getWindow().setSoftInputMode(
               WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	   dialog.show();
	   return true;
	}
	
	private void delete(final long programId) {
		new AsyncTask<Long, Integer, Void>() {
			protected Void doInBackground(Long... params) {
				VTDatabase dbh = VTDatabase.getHelper(sqld.getContext());
				// The delete runs off the main thread, and onPostExecute runs back on it.
				dbh.deleteProgram(params[0]);
				return null;
			}
			
			protected void onPostExecute(Void result) {
				// The selected row may be the one just deleted, so the selection returns to the
				// first program before the programs loader reloads.
				currentProgramIndex = 0;
				sqld.onContentChanged();
			}
		}.execute(programId);
	}
	
	private void rename(final long programId, final String name) {
		new AsyncTask<Long, Integer, Void>() {
			protected Void doInBackground(Long... params) {
				VTDatabase dbh = VTDatabase.getHelper(sqld.getContext());
				ContentValues cv = new ContentValues();
				cv.put("name", name);
				// The id goes in as a bound argument for the _id=? clause; only the programs
				// loader reloads afterwards.
				dbh.getWritableDatabase().update("programs", cv, "_id=?", new String[] {String.valueOf(params[0])});
				return null;
			}
			
			protected void onPostExecute(Void result) {
				sqld.onContentChanged();
			}
		}.execute(programId);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	  ContextMenu.ContextMenuInfo menuInfo) {
	  super.onCreateContextMenu(menu, v, menuInfo);
	  int pos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
	  Cursor c = (Cursor) programsAdapter.getItem(pos);
	  // Only rows whose editable column is 1 get the rename and delete items; other rows add none.
	  boolean e = c.getInt(c.getColumnIndex("editable")) == 1;
	  if (e) {
		  menu.add(FRAGMENT_GROUP_ID, RENAME_ITEM, 0, R.string.rename);
		  menu.add(FRAGMENT_GROUP_ID, DELETE_ITEM, 0, R.string.delete);
	  }
	}
	private void showWorkouts(int index) {
		currentProgramIndex = index;
		long programId = programsListView.getItemIdAtPosition(index);
		boolean editable = false;
		// On a CursorAdapter, getItemAtPosition moves the shared cursor to that row, so the
		// editable column below is read from the chosen program. With no cursor, c is null, and
		// with an empty cursor editable stays false.
		Cursor c = ((Cursor) programsListView.getItemAtPosition(index));
	    if (c != null) {
	    	// A stored index past the last row (programs removed elsewhere) falls back to the first.
	    	if (currentProgramIndex >= c.getCount()) {
				currentProgramIndex = index = 0;
				programId = programsListView.getItemIdAtPosition(index);
				c.moveToFirst();
	    	}
	    	if (c.getCount() > 0)
	    		if (c.getInt(c.getColumnIndex("editable")) == 1)
	    			editable = true;
	    		else 
	    			editable = false;
	    }
		// In the two-pane layout, the child WorkoutsFragment is created once with the program in
		// its arguments and is then told of each new selection through setProgram. A single-pane
		// layout passes the same two values to WorkoutsActivity as Intent extras.
		if (multiPane) {
	        programsListView.setItemChecked(index, true);
			WorkoutsFragment wFragment = (WorkoutsFragment) getChildFragmentManager().findFragmentById(R.id.workouts_view);
	        // If the program fragment is created for the first time create it.
	        if (wFragment == null) {
	        	WorkoutsFragment newFragment = new WorkoutsFragment();
	    		Bundle b = new Bundle();
	    		b.putLong("programId", programId);
	    		b.putBoolean("programEditable", editable);
	    		newFragment.setArguments(b);
	            // Execute a transaction, replacing any existing fragment
	            // with this one inside the frame.
	            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
	            ft.replace(R.id.workouts_view, newFragment);
	            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	            ft.commit();
	        } else {
	        	wFragment.setProgram(programId, editable);
	        }
		} else {
			Intent intent = new Intent(context, WorkoutsActivity.class);
			intent.putExtra("programId", programId);
			intent.putExtra("programEditable", editable);
			startActivity(intent);
		}
	}

	private class ProgramsAdapter extends CursorAdapter {

		LayoutInflater mInflater;
		int mLayout;
		Cursor workoutsCursor;
		/**
		 * Workouts grouped by program_id; bindView looks up each row's program id here.
		 */
		HashMap<Long, ArrayList<WorkoutMeta>> workoutsMap ;
		public ProgramsAdapter(Context context, Cursor c, int flags) {
	    	  super(context, c, flags);
		      mInflater = (LayoutInflater) context
		              .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		      mLayout = R.layout.program_list_item;
		      workoutsMap = new HashMap<Long, ArrayList<WorkoutMeta>>();
		}
		public void setWorkoutsCursor(Cursor c) {
			workoutsCursor = c;
			// The map is rebuilt from scratch for every new workouts cursor, so programs whose
			// workouts are gone lose their entries; a null or empty cursor leaves it empty.
			workoutsMap.clear();
			if (c != null && c.moveToFirst()) {
				do {
					WorkoutMeta wm = new WorkoutMeta(c, false);
					// Each WorkoutMeta is read from the cursor's current row and appended to its
					// program's list in query order.
					ArrayList<WorkoutMeta> wlist = workoutsMap.get(wm.program_id);
					if (wlist == null) {
						wlist = new ArrayList<WorkoutMeta>();
						workoutsMap.put(wm.program_id, wlist);
					}
					wlist.add(wm);
				} while (c.moveToNext());
			}
		}
		

		/**
		 * {@inheritDoc}
		 */
		public void bindView(View v, Context context, Cursor c) {
			// Set the text of the name inside the pane
			TextView nameView = (TextView) v.findViewById(R.id.programName);
			nameView.setText(c.getString(c.getColumnIndex("name")));
			View cView = v.findViewById(R.id.colorView);
			long pid = c.getLong(c.getColumnIndex("_id"));
			int co= Programs.getColor(pid);
			cView.setBackgroundColor(co);
			ArrayList<WorkoutMeta> wlist = workoutsMap.get(pid);
			// A program without workouts clears what a recycled row showed before.
			TextView workouts = (TextView) v.findViewById(R.id.workouts);
			StringBuilder wsb = new StringBuilder();
			if (wlist != null) {
				for (WorkoutMeta wm : wlist) {
					// Names are joined with two spaces: workouts A and B give "A  B  ", with a
					// trailing separator.
					wsb.append(wm.name).append("  ");
				}
			}
			workouts.setText(wsb);
				
			// Alpha 31 of 255 makes the checked highlight a faint tint of the program colour. It
			// is reset on every bind because a recycled row's background was built for another
			// program.
			int checkedColor = Color.argb(31, Color.red(co), Color.green(co), Color.blue(co));
			((ProgramListBackground.FilteredStateDrawable)v.getBackground()).setCheckedColor(checkedColor);
		}
		public View newView(Context context, Cursor c, ViewGroup parent) {
		      View cell = mInflater.inflate(mLayout, parent, false);
		      long pid = c.getLong(c.getColumnIndex("_id"));
		      int co= Programs.getColor(pid);
		      co = Color.argb(31, Color.red(co), Color.green(co), Color.blue(co));
		      // Each new row gets its own background drawable, built from the same faint tint and
		      // the row's program id, with a different third argument in multi-pane layouts.
		      cell.setBackgroundDrawable(ProgramListBackground.create(getResources(), co, multiPane ? 2 : 1, pid));
		      return cell;
		}

	}


    /** 
     * Callback that's invoked when the system has initialized the Loader and
     * is ready to start the query. This usually happens when initLoader() is 
     * called. The loaderID argument contains the ID value passed to the 
     * initLoader() call.
     */
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
	    /*
	     * Takes action based on the ID of the Loader that's being created
	     */
	    switch (loaderId) {
	        // Both queries read whole tables; workouts are matched to programs in the adapter's
	        // map, not in SQL.
	        case PROGRAMS_LOADER:
	            return new SQLiteCursorLoader(getActivity(),
	            		VTDatabase.getHelper(getActivity()),
	            		"SELECT * FROM programs",
	    				null);

	        case WORKOUTS_LOADER:
	            return new SQLiteCursorLoader(getActivity(),
	            		VTDatabase.getHelper(getActivity()),
	            		"select * from workouts",
	    				null);

	        default:
	            // An invalid id was passed in
	            return null;
	    }
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
	    switch (loader.getId()) {
	    case PROGRAMS_LOADER:
	        /*
	         * Moves the query results into the adapter, causing the
	         * ListView fronting this adapter to re-display
	         */
	        programsAdapter.changeCursor(cursor);
			// The stored selection is shown again against the new cursor, which also resets it to
			// the first row if it now points past the end.
			if (multiPane)
				showWorkouts(currentProgramIndex);
	        break;
	    case WORKOUTS_LOADER:
	        programsAdapter.setWorkoutsCursor(cursor);
	        // Visible rows are rebound so that their workout names come from the rebuilt map.
	        programsAdapter.notifyDataSetChanged();
	        break;
	    }

	}

    /*
     * Invoked when the CursorLoader is being reset. For example, this is
     * called if the data in the provider changes and the Cursor becomes stale.
     */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case PROGRAMS_LOADER:
	        // Dropping the cursors keeps the adapter from reading ones the loader is closing.
	        programsAdapter.changeCursor(null);
	        break;
	    case WORKOUTS_LOADER:
	        programsAdapter.setWorkoutsCursor(null);
	        break;
		}
	}
	/**
	 * Activity kept from onAttach, used for the adapter and for the WorkoutsActivity intent.
	 */
	private Context context;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}
	   @Override
	   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	      super.onCreateOptionsMenu(menu, inflater);
	   }
}
