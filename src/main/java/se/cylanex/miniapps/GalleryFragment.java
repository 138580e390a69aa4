/*
 * Shows exercise thumbnails in a grid filtered by the current muscle, and either opens one
 * exercise's video or lets the user select several and add them to a workout. The exercise cursor
 * comes from an AsyncTask, while two SQLite cursor loaders feed the program and workout pick
 * lists. Adding follows a chain: the action mode's add item opens the program picker. That leads
 * either to the new-program dialog and then the new-workout dialog, or to the workout picker and
 * then a new or existing workout. The thumbnail adapter's selection, the action mode `cab` and
 * `cabVisible` are shared along that chain. onAttach must build the adapters before onCreateView
 * hands them to views.
 */
package se.cylanex.miniapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.google.analytics.tracking.android.MapBuilder;

import se.cylanex.miniapps.widget.VTImageViewBinder;

public class GalleryFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>, MuscleFilterFragment.MuscleSelectionListener{

	/**
	 * Built in onAttach with a null cursor. The exercise cursor and the set of selected cells live
	 * here and are read by the click handlers and the insert tasks.
	 */
	private ThumbnailAdapter thumbnailAdapter;
	/**
	 * Both show the "name" column of their loader's cursor in single-line rows. Their cursors are
	 * swapped only by the loader callbacks.
	 */
	private SimpleCursorAdapter programsAdapter, workoutsAdapter;
	private ActionMode.Callback actionModeCallback;
	/**
	 * The running action mode. It is replaced each time a mode starts and is finished once
	 * exercises have been added or the selection empties.
	 */
	private ActionMode cab;
	/**
	 * Set in onCreateActionMode and cleared in onDestroyActionMode. The grid's click handler uses
	 * it to decide between toggling selection and opening an exercise.
	 */
	private boolean cabVisible;
	/**
	 * Loader ids. onCreateLoader, onLoadFinished and onLoaderReset switch on these to pick the
	 * query and the adapter.
	 */
	private static final int PROGRAMS_LOADER = 0, WORKOUTS_LOADER = 1;
	private Context context;
    /**
     * The program picker, workout picker, program-creation and workout-creation dialogs. They are
     * kept so onPause can dismiss whichever is open.
     */
    private AlertDialog psDialog, wsDialog, pcDialog, wcDialog;
	private Menu mMenu;
	/**
	 * Indexed by muscle id in updateMuscleLabel; index 0 is not used because id 0 shows the
	 * generic menu title.
	 */
	private String[] muscleLabels;


	static final int PICK_MUSCLE_REQUEST = 0;  // Unique code

	
    /* Lifecycle methods */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v =  inflater.inflate(R.layout.gallery, container, false);

		GridView galleryGrid = (GridView) v.findViewById(R.id.galleryGrid);
  	    galleryGrid.setAdapter(thumbnailAdapter);
        muscleLabels = getResources().getStringArray(R.array.muscleLabels);
        
        
        FragmentManager fm = getChildFragmentManager();
        // The filter pane is only present in layouts that contain R.id.muscle_filter. Other
        // layouts rely on the menu item that launches MuscleFilterActivity.
        if (v.findViewById(R.id.muscle_filter) != null) {
        	MuscleFilterFragment muscles = (MuscleFilterFragment) fm.findFragmentById(R.id.muscle_filter);
            
            // After recreation the child manager may already hold the fragment. It is only added
            // when missing, and the listener is set on it either way.
            if (muscles == null) {
            	muscles = new MuscleFilterFragment();
                getChildFragmentManager().beginTransaction().add(R.id.muscle_filter, muscles).commit();
            }
            muscles.setMuscleSelectionListener(this);
        }
        
        
        
        actionModeCallback = new ActionMode.Callback() {
        	  @Override
        	  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        	    // Inflate a menu resource providing context menu items
        	    MenuInflater inflater = mode.getMenuInflater();
        	    inflater.inflate(R.menu.gallery_cab, menu);
        	    // Marks the mode as live before the long-press click reaches onItemClick, so that
        	    // click selects the cell.
        	    cabVisible = true;
        	    return true;
        	  }

        	  @Override
        	  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        	    return false; // Return false if nothing is done
        	  }

        	  @Override
        	  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        	    if(item.getItemId() == R.id.menu_add_to_program){
        	    	showProgramSelector();
        	    	return true;
        	    }
        	    
        	    return false;
        	  }

        	  @Override
        	  public void onDestroyActionMode(ActionMode mode) {
        	    // Here you can make any necessary updates to the activity when
        	    // the CAB is removed. By default, selected items are deselected/unchecked.
        		  thumbnailAdapter.clearSelection();
        		  cabVisible = false;
        		  }
        	};
        	cabVisible = false;
  	    
        galleryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
  	    	@Override
  	    	public void onItemClick(AdapterView<?> parent, View v, int position,
  	    			long id) {
  	    		// In selection mode the click toggles the cell and shows the count as the title;
  	    		// for example a third selected cell sets the title to "3". Dropping back to 0 ends
  	    		// the mode.
  	    		if(cabVisible){
  	    		thumbnailAdapter.toggleCell(id, v);
  	    		cab.setTitle(""+thumbnailAdapter.getSelectedItemCount());
  	    		// Makes the add item visible again after the menu_selection path hid it while
  	    		// nothing was selected.
  	    		cab.getMenu().findItem(R.id.menu_add_to_program).setVisible(true);
  	    		if(thumbnailAdapter.getSelectedItemCount() == 0){
  	    			cab.finish();
  	    			}
  	    		}else{
		    		// Outside selection mode, the row's name is sent as an analytics event and the
		    		// row id is passed on as the exercise id.
		    		Cursor c = (Cursor)thumbnailAdapter.getItem(position);
		    		String name = c.getString(c.getColumnIndex("name"));
		    		VTApplication.getGaTracker().send(MapBuilder.createEvent(VTApplication.CATEGORY_UI, VTApplication.ACTION_USER_DID_START_VIDEO, name, null).build());
	  	    		showExercise((int)id);
  	    		}
	  		  }
	  	  });

  	    galleryGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
  	    	@Override
	  		  public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
	  		      long id) {
  	    		// Returning false leaves the press unconsumed, so the same touch also reaches
  	    		// onItemClick. Because onCreateActionMode has already set cabVisible, that click
  	    		// selects the long-pressed cell. A mode already running is kept with its selection.
  	    		if (!cabVisible)
  	    			cab = getSherlockActivity().startActionMode(actionModeCallback);
  	    		return false;
  	    	}
  	    });

        // Both pick-list loaders start here. The workout loader has no program yet and is
        // restarted with one in showWorkoutSelector.
        getLoaderManager().initLoader(PROGRAMS_LOADER, null, this);
        getLoaderManager().initLoader(WORKOUTS_LOADER, null, this);

        return v;
    }
	
	
	@Override
	public void onPause(){
		super.onPause();
		// Each dialog is dismissed only if it exists and is showing, so no dialog stays attached
		// to the activity window while the fragment is paused.
		if(psDialog != null && psDialog.isShowing()){
			psDialog.dismiss();
		}
		if(wsDialog != null && wsDialog.isShowing()){
			wsDialog.dismiss();
		}
		if(pcDialog != null && pcDialog.isShowing()){
			pcDialog.dismiss();
		}
		if(wcDialog != null && wcDialog.isShowing()){
			wcDialog.dismiss();
		}
	}

	
    private void showProgramSelector(){
		final SQLiteCursorLoader sqld = (SQLiteCursorLoader) getLoaderManager().getLoader(PROGRAMS_LOADER);
		// Forces the programs loader to query again, so programs created since the last load
		// appear in the list.
		sqld.onContentChanged();
		
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.menu_add_to_program);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.programs_fragment, null);
        ListView programsList = (ListView) v.findViewById(R.id.programsList);
        builder.setView(v);
        psDialog = builder.create();

        programsList.setDivider(getResources().getDrawable(android.R.drawable.divider_horizontal_bright));
        programsList.setDividerHeight(1);
        programsList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the "new program" header view added below, so the adapter's rows
				// start at position 1 and `id` is the chosen program's row id.
				if(position == 0){
					showNewProgramDialog();
				}else{
				    showWorkoutSelector(id);
				}
				// The picker closes in both cases; the next dialog is already being shown by then.
				psDialog.dismiss();
			}});
        
        TextView tv = (TextView)inflater.inflate(android.R.layout.simple_list_item_1, null);
        tv.setText(R.string.new_program);
        // The header is added before setAdapter, which is the order ListView accepts on the older
        // platform versions this code targets.
        programsList.addHeaderView(tv);
        programsList.setAdapter(programsAdapter); //Set adapter
        psDialog.show();
	}
    
    

    private void showWorkoutSelector(final long programId){
		final SQLiteCursorLoader sqld = (SQLiteCursorLoader) getLoaderManager().getLoader(WORKOUTS_LOADER);
		sqld.onContentChanged();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.menu_add_to_workout);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.programs_fragment, null);
        ListView programsList = (ListView) v.findViewById(R.id.programsList);
        builder.setView(v);
        wsDialog = builder.create();

        programsList.setDivider(getResources().getDrawable(android.R.drawable.divider_horizontal_bright));
        programsList.setDividerHeight(1);
        programsList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the "new workout" header; any other row adds the selection to that
				// existing workout by its id.
				if(position == 0){
					showNewWorkoutDialog(programId);
				}else{
					addExercisesToWorkout(id);
				}
				wsDialog.dismiss();
			}});
        
        TextView tv = (TextView)inflater.inflate(android.R.layout.simple_list_item_1, null);
        tv.setText(R.string.new_workout);
        programsList.addHeaderView(tv);
        programsList.setAdapter(workoutsAdapter); //Set adapter

        wsDialog.show();
        
		// The id travels as a string because onCreateLoader binds it as a query argument; program
		// 7 becomes "7". Restarting the loader replaces the workouts list with that program's
		// workouts.
		Bundle b = new Bundle();
		b.putString("programId", ""+programId);
		getLoaderManager().restartLoader(WORKOUTS_LOADER, b, this);
	}
	
	
    private void showNewProgramDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View v = inflater.inflate(R.layout.create_dialog, null);
        final EditText nameField = (EditText) v.findViewById(R.id.create_text);
        builder.setView(v);

        // Passing null here and attaching the real handler in onShow keeps the dialog open when
        // the name is empty. A builder-supplied handler would always dismiss it.
        builder.setPositiveButton(android.R.string.ok, null);

        builder.setTitle(R.string.new_program);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {}
        });
        
         pcDialog = builder.create();

         pcDialog.setOnShowListener(new DialogInterface.OnShowListener() {
             @Override
             public void onShow(DialogInterface dialog) {

                 Button b = pcDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                 b.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view) {
                    	 // A name of only spaces counts as empty; a toast is shown and the dialog
                    	 // stays up.
                    	 if(nameField.getText().toString().trim().length() == 0){
                    		 Toast.makeText(getActivity(), R.string.name_empty, Toast.LENGTH_SHORT).show();
                    	 }else{
	                    	 pcDialog.dismiss();
		         			final SQLiteCursorLoader sqld = (SQLiteCursorLoader) getLoaderManager().getLoader(PROGRAMS_LOADER);
		         			new AsyncTask <Object, Integer, Long>(){
	
		        				@Override
		        				protected Long doInBackground(Object... params) {
		        					// The program is inserted off the UI thread. The returned row
		        					// id is handed to onPostExecute.
		        					return VTDatabase.getHelper(sqld.getContext()).addProgram(nameField.getText().toString(), true);
		        				}
	
		        				@Override
		        				protected void onPostExecute(Long id) {
		        					// Do UI stuff
		        					sqld.onContentChanged();
		        					// Chains straight into creating a workout under the new
		        					// program; the exercises are attached in that dialog's task.
		        					showNewWorkoutDialog(id);
		        				}
		         			}.execute();
                    	 }
                     }    
                 });
             }
        });
        nameField.requestFocus();
        // Asks for the soft keyboard to be shown with the dialog, so the focused name field can be
        // typed into at once.
        pcDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        pcDialog.show();
     }
    
    
    private void showNewWorkoutDialog(final long programId){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View v = inflater.inflate(R.layout.create_dialog, null);
        final EditText nameField = (EditText) v.findViewById(R.id.create_text);
        
        builder.setView(v);

        builder.setPositiveButton(android.R.string.ok, null);

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {}
        });
        
        builder.setTitle(R.string.new_workout);

        wcDialog = builder.create();

        wcDialog.setOnShowListener(new DialogInterface.OnShowListener() {
             @Override
             public void onShow(DialogInterface dialog) {
            	 	
                 Button b = wcDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                 b.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view) {
                    	 if(nameField.getText().toString().trim().length() == 0){
                    		 Toast.makeText(getActivity(), R.string.name_empty, Toast.LENGTH_SHORT).show();
                    	 }else{
	                    	 wcDialog.dismiss();
		         			final SQLiteCursorLoader sqld = (SQLiteCursorLoader) getLoaderManager().getLoader(WORKOUTS_LOADER);
		         			new AsyncTask <Object, Integer, Long>(){
	
		        				@Override
		        				protected Long doInBackground(Object... params) {
		        					VTDatabase dbh = VTDatabase.getHelper(sqld.getContext());
		        					// Creates the workout under the chosen program and then
		        					// inserts the selected exercises into it using the new workout
		        					// id.
		        					long workoutId = dbh.addWorkout(nameField.getText().toString(),programId);
		        					dbh.addExercisesToWorkout(workoutId, thumbnailAdapter.getSelectedItems());
		        					return null;
		        				}
	
		        				@Override
		        				protected void onPostExecute(Long id) {
		        					// Do UI stuff
		        					sqld.onContentChanged();
		        		            // Finishing the mode clears the selection through
		        		            // onDestroyActionMode. It runs only after doInBackground has
		        		            // read the selected items.
		        		            cab.finish();
		        				}
		         			}.execute();
                    	 	}
                     	}
                 });
             }
        });
        
        nameField.requestFocus();
        wcDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        wcDialog.show();
     }
    
    
    private void addExercisesToWorkout(final long workoutId){
		// The workouts loader is only refreshed here; the insert uses its context to reach the
		// database helper.
		final SQLiteCursorLoader sqld = (SQLiteCursorLoader) getLoaderManager().getLoader(WORKOUTS_LOADER);
		
			new AsyncTask <Long, Integer, Void>(){

				@Override
				protected Void doInBackground(Long... params) {
					VTDatabase dbh = VTDatabase.getHelper(sqld.getContext());
					// The selected exercise ids arrive as the task's varargs, evaluated when
					// execute is called.
					dbh.addExercisesToWorkout(workoutId, params);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// Do UI stuff
					sqld.onContentChanged();
				}
			}.execute(thumbnailAdapter.getSelectedItems());
		// Runs right after the task is queued, without waiting for the insert. The ids were
		// already handed to execute before the selection is cleared.
		thumbnailAdapter.clearSelection();
        cab.finish();
	}
    

	public void showExercise(int index){ 
    	// `context` is the activity saved in onAttach. The exercise id is widened back to long for
    	// the "videoId" extra.
    	Intent intent = new Intent(context, ExerciseActivity.class);
    	intent.setAction(ExerciseActivity.VIEW_EXERCISE);
    	//Send exercise ID
    	intent.putExtra("videoId", (long) index);
    	startActivity(intent);
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.context = activity;
		// The adapters are created here, before onCreateView attaches them to views. The exercise
		// query starts at once for the muscle stored in the application.
		thumbnailAdapter = new ThumbnailAdapter(activity, null); // ListAdapter
		programsAdapter = new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1, null, new String[]{"name"}, new int[] {android.R.id.text1}, 0);
		// Only the programs adapter gets this view binder; the workouts adapter keeps default text
		// binding.
		programsAdapter.setViewBinder(new VTImageViewBinder(null, null));
		workoutsAdapter = new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1, null, new String[]{"name"}, new int[] {android.R.id.text1}, 0);
		queryExercises(((VTApplication) activity.getApplication()).getCurrentMuscle());
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The next onAttach builds a new adapter; this one's exercise cursor is closed.
		thumbnailAdapter.changeCursor(null);
	}


@Override
public boolean onOptionsItemSelected(MenuItem item) {
	// Menu callbacks can arrive while detached; context and the activity are needed below.
	if ( getActivity() == null){
		return false;
	}
    // The muscle item opens the full-screen muscle picker, whose result comes back in
    // onActivityResult.
    switch (item.getItemId()) {
    case R.id.menu_muscle:
    	// launched the body muscle browser
        Intent muscleIntent = new Intent(context, MuscleFilterActivity.class);
        startActivityForResult(muscleIntent, PICK_MUSCLE_REQUEST);
        return true;
    case R.id.menu_selection:
	    // Starts selection mode with no cells picked. The add item stays hidden until the first
	    // cell is toggled in the grid's click handler.
	    cab = getSherlockActivity().startActionMode(actionModeCallback);
	    cab.getMenu().findItem(R.id.menu_add_to_program).setVisible(false);
        cab.setTitle(""+thumbnailAdapter.getSelectedItemCount());
	    return true;
    default:
        return super.onOptionsItemSelected(item);
    }
}
	
    /* Menu stuff */
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);   
        inflater.inflate(R.menu.gallery_activity, menu);
        mMenu = menu;
        // Sets the muscle item's title right after inflation, since the menu may be created after
        // a muscle was already chosen.
        updateMuscleLabel(((VTApplication) getActivity().getApplication()).getCurrentMuscle());
 	}

	
	private void updateMuscleLabel(int muscle){
		// The menu may not exist yet when a selection arrives; the label is then set later by
		// onCreateOptionsMenu.
		if(mMenu !=  null){
    		MenuItem item = mMenu.findItem(R.id.menu_muscle);
    		if(item != null){
				// Muscle 0 shows the plain menu title; any other id shows its label, so muscle 3
				// shows muscleLabels[3].
				item.setTitle(muscle == 0 ? getResources().getString(R.string.menu_muscle) : muscleLabels[muscle]);
    		}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if (requestCode == PICK_MUSCLE_REQUEST) {
	        if (resultCode == Activity.RESULT_OK) {
				// A missing "muscleId" extra falls back to 0.
				muscleSelectionChanged(data.getIntExtra("muscleId", 0));
	        }
	    }
	}

    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
        SQLiteCursorLoader loader = null;
        // An unknown id leaves `loader` null and returns it.
        switch (loaderID){
        
        case PROGRAMS_LOADER:
            loader = new SQLiteCursorLoader(getActivity(), VTDatabase.getHelper(getActivity()),
                    "SELECT * FROM programs WHERE editable=1", null);
            break;

        case WORKOUTS_LOADER:{
        	String programId = "";
        	// With no args the parameter stays empty. The real filter arrives from restartLoader
        	// in showWorkoutSelector.
        	if(args != null){
        		programId = ""+args.get("programId");
        	}
            loader = new SQLiteCursorLoader(getActivity(), VTDatabase.getHelper(getActivity()),
                    "SELECT workouts.* FROM workouts,programs WHERE workouts.program_id = programs._id and program_id = ?;", new String[]{programId});
            break;
        }
        default:
        }
        return loader;
    }

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()){
        case PROGRAMS_LOADER:
			// changeCursor swaps in the new cursor and closes the previous one.
			programsAdapter.changeCursor(cursor);
			break;
        
        case WORKOUTS_LOADER:
			workoutsAdapter.changeCursor(cursor);
        	break;
        }
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()){
        case PROGRAMS_LOADER:
			// Drops the loader's cursor from the adapter, since the loader is about to release it.
			programsAdapter.changeCursor(null);
			break;
        
        case WORKOUTS_LOADER:
			workoutsAdapter.changeCursor(null);
        	break;
        }
	}


	
	private void queryExercises(long muscle){
		// The exercise query runs off the UI thread, and its cursor replaces the grid's cursor on
		// completion.
		new AsyncTask <Long, Integer, Cursor>(){
			@Override
			protected Cursor doInBackground(Long... ids) {
				return VTDatabase.getHelper(getActivity()).getExercisesForMuscle(ids[0]);
			}

			@Override
			protected void onPostExecute(Cursor c) {
				// Do UI stuff
				thumbnailAdapter.changeCursor(c);
			}
 		}.execute(muscle);
	}
	
	
	
	public void refresh(){
		thumbnailAdapter.notifyDataSetChanged();
		// Re-reads the current muscle from the application and queries again, so the grid picks up
		// changes to that muscle's exercises.
		queryExercises(((VTApplication) getActivity().getApplication()).getCurrentMuscle());
	}

	@Override
	public void muscleSelectionChanged(int muscleId) {
		// Shared by the embedded filter pane and onActivityResult. It queries for the new muscle
		// and updates the menu title.
		queryExercises(muscleId);
		thumbnailAdapter.notifyDataSetChanged();
		updateMuscleLabel(muscleId);
	}
}
