/*
 * Shows the workouts of one program as a single drag-sortable list, where each workout is a header
 * row followed by its exercises, and lets the user open, rename, delete, remove and reorder them.
 * Loader 0 fetches the program's workouts. Its result builds the header adapter and one empty
 * exercise adapter per workout, then restarts a loader keyed by each workout id, and those loaders
 * fill the adapters. WorkoutsExercisesAdapter flattens headers and exercises into one position
 * map, which click handling, context menus, drops and the setup pane all index into. Database
 * writes run on AsyncTasks and then ask the affected loader to reload, which leads back into
 * onLoadFinished.
 */
package se.cylanex.miniapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.SparseIntArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.SectionIndexer;

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.google.analytics.tracking.android.MapBuilder;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleFloatViewManager;

import java.io.File;
import java.util.ArrayList;

import se.cylanex.miniapps.drawable.ProgramListBackground;
import se.cylanex.miniapps.tables.Programs;
import se.cylanex.miniapps.widget.VTImageViewBinder;

public class WorkoutsFragment extends Fragment implements
                                               LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * True when the fragment is nested in a parent fragment; in that case the activity title is
     * left alone.
     */
    private boolean multiPane;
    /**
     * Id of the program whose workouts are listed; setProgram compares against it to decide
     * between a full reload and a refresh.
     */
    private long shownProgram;
    private boolean editable;
    private DragSortListView workoutsListView;
    /**
     * Exercise adapters in the same order as the adapter's groups; the values stored in
     * workoutToAdapter index into this list.
     */
    private ArrayList<CursorAdapter> exAdaptors = new ArrayList<CursorAdapter>();
    /**
     * Cursor from the workouts loader; it backs the header adapter, so an item cursor identical to
     * it marks a header row.
     */
    private Cursor workoutsCursor;
    private WorkoutsExercisesAdapter wsAdapter;
    /**
     * Set when the parent fragment's view contains the workout setup container; workout clicks
     * then fill that pane instead of starting an activity.
     */
    private boolean hasSetupPane;
    /**
     * Loader id for the workout list; every other loader id handled here is a workout id.
     */
    private static int WORKOUTS_LOADER = 0;
    /**
     * Maps a workout id to the index of its exercise adapter in exAdaptors, so an exercise
     * loader's id finds the adapter to fill.
     */
    private SparseIntArray workoutToAdapter = new SparseIntArray();
    private BitmapCache bitmapCache;
    /**
     * Section (workout header) index of the selected workout, not a database id, even though it is
     * saved under "currentWorkoutId".
     */
    private int currentWorkoutIndex;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View pfView = inflater.inflate(R.layout.workouts_fragment, container, false);
        
        // Being hosted by another fragment means a multi-pane layout; the parent view is only
        // checked for the setup container in that case.
        Fragment parentFrag = getParentFragment();
        if(parentFrag!=null){
            multiPane = true;
            if(parentFrag.getView().findViewById(R.id.workout_setup_view)!=null){
                hasSetupPane = true;
            }
        }

        workoutsListView = (DragSortListView)pfView.findViewById(R.id.workoutsList);
        
        SimpleFloatViewManager fvm = new SimpleFloatViewManager(workoutsListView) {

            @Override
            public void onDragFloatView(View floatView, Point floatPoint,
                                        Point touchPoint) {
                // While the list is scrolled to the top, the dragged row is kept below the first
                // row, so nothing can be dropped above the first workout header. This matches
                // drop() ignoring target 0.
                if(workoutsListView.getFirstVisiblePosition()==0){
                    int limit = workoutsListView.getChildAt(0).getBottom();
                    if (floatPoint.y < limit)
                        floatPoint.y = limit;
                }
            }
        };
        // Colour 0 is fully transparent, so the floating row shows no backdrop of its own.
        fvm.setBackgroundColor(0);

        workoutsListView.setFloatViewManager(fvm);
        initListView();
        
        int programId = (int)getArguments().getLong("programId");

        editable = getArguments().getBoolean("programEditable");
        // Reads the program name off the main thread and sets it as the activity title once it
        // arrives. The cursor is closed right after, since it is needed only for the name.
        new AsyncTask<Long, Integer, Cursor>() {

            @Override
            protected Cursor doInBackground(Long... v) {
                SQLiteDatabase db = VTDatabase.getHelper(getActivity()).getReadableDatabase();
                return db.query("programs", new String[]{"_id", "name", "editable"}, "_id = ?", 
                        new String[]{""+v[0]}, null, null, null);
            }
            @Override
            protected void onPostExecute(Cursor result) {
                result.moveToFirst();
                // The title is only set in single-pane mode and only while the fragment is still
                // attached.
                if(!multiPane&&getActivity()!=null)getActivity().setTitle(result.getString(result.getColumnIndex("name")));
                result.close();
            }
            
        }.execute((long) programId);
        
        shownProgram = programId;
        Bundle args = new Bundle();
        // Passed as a string because onCreateLoader binds it as the query's selection argument.
        args.putString("programId", "" + programId);
        // The loader is kept in sqld so later writes can call onContentChanged on it to force a
        // reload.
        sqld = (SQLiteCursorLoader) getLoaderManager().initLoader(WORKOUTS_LOADER, args, this);
        workoutsListView.setOnCreateContextMenuListener(this);
        // Restores the selected section so the setup pane reselects it once the exercise loaders
        // report.
        if(savedInstanceState!=null){
            currentWorkoutIndex = savedInstanceState.getInt("currentWorkoutId");
        }
        return pfView;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentWorkoutId", currentWorkoutIndex);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(savedInstanceState!=null){
            currentWorkoutIndex = savedInstanceState.getInt("currentWorkoutId");
        }
    };
    
    /**
     * Builds a fresh flattening adapter and wires its listeners. setProgram calls this again, so
     * any groups of the previous program are dropped along with the old adapter.
     */
    private void initListView(){
        wsAdapter = new WorkoutsExercisesAdapter();
        wsAdapter.setOnMappingChangedListener(new WorkoutsExercisesAdapter.OnMappingChangedListener() {
            
            @Override
            public void onMappingChanged(int from, int to, int fromSection, int toSection, int order) {
                // After a drop, collects the destination section's row ids (slot 0 left empty for
                // the header) and the ids of both workouts, then persists the new order.
                long[] mapping = wsAdapter.getMappedIdsForSection(toSection);
                long workoutId = wsAdapter.getItemId(wsAdapter.getPositionForSection(toSection));
                long l = (fromSection==toSection)?workoutId:wsAdapter.getItemId(wsAdapter.getPositionForSection(fromSection));
                updateSortOrderForWorkout(l, workoutId, mapping);
            }
        });
        wsAdapter.setOnViewCreatedListener(new WorkoutsExercisesAdapter.OnViewCreatedListener() {

            @Override
            public void onViewCreated(int position, View view) {
                StateListDrawable bgcd = (StateListDrawable)view.getBackground();
                ProgramListBackground plb = new ProgramListBackground(bgcd);
                // The program colour is reused at alpha 31 of 255 (about 12% opaque) as the tint
                // for each row's background.
                int color = Programs.getColor(getShownProgram());
                color = Color.argb(31, Color.red(color), Color.green(color), Color.blue(color));
                view.setBackgroundDrawable(ProgramListBackground.create(getResources(), color, hasSetupPane?0x02:0x01));
            }
        });

        workoutsListView.setAdapter(wsAdapter);
        workoutsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Header rows return the workouts cursor itself, so identity tells a workout
                // header from an exercise row.
                final Cursor ic = (Cursor)wsAdapter.getItem(position);
                if(ic == workoutsCursor){
                    if(hasSetupPane){
                        showWorkoutSetup(position);
                    } else {
                        Intent intent = new Intent(getActivity(), WorkoutSetupActivity.class);
                        intent.putExtra("workoutId", ic.getLong(ic.getColumnIndex("_id")));
                        intent.putExtra("title", ic.getString(ic.getColumnIndex("name")));
                        startActivity(intent);
                    }
                } else {
                    
                    String exTitle = ic.getString(ic.getColumnIndex("name"));
                    VTApplication.getGaTracker()
                            .send(MapBuilder.createEvent(VTApplication.CATEGORY_UI, VTApplication.ACTION_USER_DID_START_VIDEO, exTitle, null).build());
                    Intent intent = new Intent(getActivity(), ExerciseActivity.class);
                    intent.setAction(ExerciseActivity.VIEW_WORKOUT);
                    intent.putExtra("workoutId", ic.getLong(ic.getColumnIndex("workout_id")));
                    intent.putExtra("videoId", ic.getLong(ic.getColumnIndex("exercise_id")));
                    // position-1 turns the row into a zero-based index within its workout. With
                    // rows [H0, a, b, H1, c], clicking c (row 4) gives getPositionInSection(3)=0,
                    // and clicking b (row 2) gives getPositionInSection(1)=1.
                    intent.putExtra("index", wsAdapter.getPositionInSection(position-1));
                    intent.putExtra("title", exTitle);
                    startActivity(intent);
                }
                
            }
            
        });
    }

    /**
     * Records and checks the workout header that contains position. When a setup pane exists, it
     * shows that workout there, creating the pane's fragment on first use. A position of -1, or
     * one past the list's end, hides the pane instead.
     */
    void showWorkoutSetup(int position) {
        currentWorkoutIndex = wsAdapter.getSectionForPosition(position);
        workoutsListView.setItemChecked(wsAdapter.getPositionForSection(currentWorkoutIndex), true);
        if(hasSetupPane){
            WorkoutSetupFragment wsFragment = (WorkoutSetupFragment)getFragmentManager().findFragmentById(R.id.workout_setup_view);
            // The new fragment is also kept in wsFragment, so setWorkout can be called on it
            // before the replace transaction commits.
            if(wsFragment==null&&position>-1){
                wsFragment= new WorkoutSetupFragment();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.workout_setup_view, wsFragment);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            }
            
            if(position>-1 && position<workoutsListView.getCount()){
                // The pane receives the id of the selected header row, which is the workout's _id
                // from the workouts cursor.
                wsFragment.setWorkout(workoutsListView.getItemIdAtPosition(wsAdapter.getPositionForSection(currentWorkoutIndex)));
                getFragmentManager().beginTransaction().show(wsFragment).commit();
            } else {
                if(wsFragment!=null)
                    getFragmentManager().beginTransaction().hide(wsFragment).commit();
            }
        }
    }

    /**
     * Switching to a different program stores the new editable flag, rebuilds the adapter and
     * restarts the workouts loader with the new id. Passing the same id only forces the current
     * loader to reload, and the editable flag is left unchanged.
     */
    public void setProgram(long programId, boolean editable) {
        long oid = shownProgram;
        shownProgram = programId;
        if(oid!=shownProgram){
            this.editable = editable;
            if(workoutsListView!=null)
                initListView();
            Bundle args = new Bundle();
            args.putString("programId", "" + programId);
            sqld = (SQLiteCursorLoader) getLoaderManager().restartLoader(WORKOUTS_LOADER, args, this);
        } else {
            if(sqld!=null)
                sqld.onContentChanged();
        }
    }
    
    public long getShownProgram(){
        return shownProgram;
    }

    static final int RENAME_ITEM = 2;
    static final int DELETE_ITEM = 1;
    static final int FRAGMENT_GROUP_ID = 2;
    private SQLiteCursorLoader sqld;
    
    /**
     * Handles only items added by onCreateContextMenu, which are tagged with FRAGMENT_GROUP_ID.
     * For a workout header it offers delete or rename; for an exercise it confirms removal from
     * the workout, naming both the exercise and its workout.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if(item.getGroupId() != FRAGMENT_GROUP_ID){
            return super.onContextItemSelected(item);
        }
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            final Cursor ic = (Cursor) wsAdapter.getItem(info.position);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String itemTitle = ic.getString(ic.getColumnIndex("name"));
            // Moves the workouts cursor to the row's section to read the workout name used in the
            // removal prompt.
            workoutsCursor.moveToPosition(wsAdapter.getSectionForPosition(info.position));
            String wt = workoutsCursor.getString(workoutsCursor.getColumnIndex("name"));
            boolean workoutClicked = false;
            String dialogTitle = null;
            if(ic == workoutsCursor){
                workoutClicked = true;
                dialogTitle = getActivity().getResources().getString(R.string.confirm_delete, itemTitle);
            } else 
                dialogTitle = getActivity().getResources().getString(R.string.confirm_remove, itemTitle, wt);
            
            if(item.getItemId() == DELETE_ITEM){
                builder.setTitle(dialogTitle);
                final boolean deleteWholeWorkout = workoutClicked;
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(deleteWholeWorkout){
                            // info.id is the adapter's item id for the pressed row: the workout
                            // _id for a header, or the exercise row's own id otherwise.
                            deleteWorkout(info.id);
                        } else 
                            removeExercise(info.id, ic.getLong(ic.getColumnIndex("workout_id")));
                        
                    }

                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                
            } else {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View view = inflater.inflate(R.layout.create_dialog, null);
                final EditText nameField = (EditText)view.findViewById(R.id.create_text);
                nameField.setText(itemTitle);
                builder.setView(view);
                builder.setTitle(getActivity().getResources().getString(R.string.confirm_rename, itemTitle));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        renameWorkout(info.id, nameField.getText().toString());
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
            AlertDialog dialog = builder.create();
            // Shows the keyboard right away so the rename field can be typed into. The same
            // setting also applies to the delete confirmation.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
        return true;
        
    }
    
    /**
     * Menu items are only added when the program is editable. Rename is offered for workout
     * headers only, and delete for every row.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        if(editable){
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            final Cursor ic = (Cursor) wsAdapter.getItem(info.position);
            if(ic == workoutsCursor){
                menu.add(FRAGMENT_GROUP_ID, RENAME_ITEM, 0, R.string.rename);
            }
            menu.add(FRAGMENT_GROUP_ID, DELETE_ITEM, 0, R.string.delete);
        }
        
    }
    
    /**
     * Deletes the workout in the background, then reloads the workouts loader. That reload
     * rebuilds every header and exercise adapter through onLoadFinished.
     */
    private void deleteWorkout(long workoutId){
        new AsyncTask<Long, Integer, Void>(){

            @Override
            protected Void doInBackground(Long... w) {
                VTDatabase dbh = VTDatabase.getHelper(sqld.getContext());
                dbh.deleteWorkout(w[0]);
                return null;
            }

            protected void onPostExecute(Void result) {
                sqld.onContentChanged();
            }
        }.execute(workoutId);
        
    }
    
    /**
     * Writes the new name to the workouts table, then reloads the workouts loader so the header
     * text changes.
     */
    private void renameWorkout(long workoutId, final String name){
        new AsyncTask<Long, Integer, Void>(){

            @Override
            protected Void doInBackground(Long... w) {
                VTDatabase dbh = VTDatabase.getHelper(sqld.getContext());
                ContentValues cv = new ContentValues();
                cv.put("name", name);
                dbh.getWritableDatabase().update("workouts", cv, "_id=?", new String[]{String.valueOf(w[0])});
                return null;
            }

            protected void onPostExecute(Void result) {
                sqld.onContentChanged();
            }
        }.execute(workoutId);
    }
    
    private void removeExercise(long workoutsExerciseId, long workoutId){
        // The exercise loader for this workout uses the workout id as its loader id, so only that
        // workout's exercises are reloaded after the delete.
        final Loader<Cursor> loader = getLoaderManager().getLoader((int)workoutId);
        new AsyncTask<Long, Integer, Void>(){

            @Override
            protected Void doInBackground(Long... params) {
                VTDatabase dbh = VTDatabase.getHelper(sqld.getContext());
                dbh.deleteWorkoutsExercise(params[0]);
                return null;
            }

            protected void onPostExecute(Void result) {
                ((SQLiteCursorLoader)loader).onContentChanged();
            }
        }.execute(workoutsExerciseId);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        bitmapCache = BitmapCache.getCache(fm);
    }

    /**
     * Persists the order given by mapping for the destination workout, keyed by toWorkoutId.
     */
    private void updateSortOrderForWorkout(long fromWorkoutId, long toWorkoutId, final long[] mapping) {
        new AsyncTask<Long, Integer, Void>(){

            @Override
            protected Void doInBackground(Long... params) {
                VTDatabase dbh = VTDatabase.getHelper(sqld.getContext());
                dbh.updateSortOrderForWorkout(params[0], mapping);
                return null;
            }

            // No reload follows, because the adapter's map already shows the new order.
            protected void onPostExecute(Void result) {
            }
        }.execute(toWorkoutId);
    }
    
    /**
     * Flattens a header adapter and one adapter per group into a single list: each header row is
     * followed by the rows of the group with the same index. Every position resolves through map
     * to its source adapter and index. Drops reorder map entries directly and report the move to a
     * listener.
     */
    public static class WorkoutsExercisesAdapter extends BaseAdapter implements SectionIndexer, DragSortListView.DragSortListener{
        private static int VIEW_TYPE_COUNT = 2;
        private static int VIEW_TYPE_ITEM = 0;
        private static int VIEW_TYPE_HEADER = 1;
        private ArrayList<Adapter> groups = new ArrayList<Adapter>();
        /**
         * One entry per row: {-1, header index} for a header, or {group index, row within group}
         * for a group item.
         */
        private ArrayList<int[]> map = new ArrayList<int[]>();
        private Adapter headers;
        private OnMappingChangedListener changeListener;
        private OnViewCreatedListener viewCreatedListener;
        
        public static interface OnMappingChangedListener {
            public void onMappingChanged(int from, int to, int fromSection, int toSection, int order);
        }

        public void setOnMappingChangedListener(OnMappingChangedListener listener) {
            this.changeListener = listener;
        }

        @Override
        public int getItemViewType(int position) {
            // Headers get their own view type so convert views are never shared between header and
            // item layouts.
            return (map.get(position)[0]==-1)?VIEW_TYPE_HEADER:VIEW_TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }

        public void addGroup(Adapter group){
            groups.add(group);
            updateMap();
        }

        /**
         * Clears the groups, so callers add groups only after setting the headers, in the same
         * order as the header rows.
         */
        public void setHeaderAdapter(Adapter a) {
            groups.clear();
            headers = a;
            updateMap();
        }

        private String[] sections;
        @Override
        public int getCount() {
            return map.size();
        }
        
        /**
         * Rebuilds the map only when the total row count of headers and groups no longer matches
         * it. Drops keep the count, so their reordering survives a notify.
         */
        @Override
        public void notifyDataSetChanged() {
            
            super.notifyDataSetChanged();
            int i = 0;
            if(headers!=null)
                i+=headers.getCount();
            for(Adapter g: groups){
                i+=g.getCount();
            }
            if(i!=map.size()){
                updateMap();
            }
        }
        
        @Override
        public Object getItem(int position) {
            if(position>=map.size())
                return null;
            int[] mapping = map.get(position);
            Object o = (mapping[0]==-1)?headers.getItem(mapping[1]):groups.get(mapping[0]).getItem(mapping[1]);
            return o;
        }

        /**
         * Rebuilds the map by walking the groups for each position: a header takes one slot, then
         * its group's rows. For groups of 2 and 1 rows with two headers, count is 5 and the map
         * becomes [{-1,0},{0,0},{0,1},{-1,1},{1,0}]. Positions past the last added group get no
         * entry, so the map can be shorter than count while groups are still being added.
         */
        public void updateMap() {
            map.clear();
            int count = 0;
            if(headers!=null)count+=headers.getCount();
            for(Adapter a: groups){
                count+=a.getCount();
            }
            for(int i = 0; i < count; i++){
                int ci = 0;
                int hi = 0;
                for(Adapter a: groups){
                    if(i==ci){
                        map.add(i, new int[]{-1, hi});
                        break;
                    }
                    ci++;
                    // ci has just passed the header slot, so i-ci is the row within this group
                    // whenever it falls below the group's size.
                    if(i-ci<a.getCount()){
                        map.add(i, new int[]{groups.indexOf(a), i-ci});
                        break;
                    }
                    ci+=a.getCount();
                    hi++;
                }
            }
        }

        @Override
        public long getItemId(int position) {
            int[] mapping = map.get(position);
            long id = (mapping[0]==-1)?headers.getItemId(mapping[1]):groups.get(mapping[0]).getItemId(mapping[1]);
            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean viewCreated = convertView==null;
            int[] mapping = map.get(position);
            View v;
            if(mapping[0]==-1){
                v = headers.getView(mapping[1], convertView, parent);
            } else {
                v = groups.get(mapping[0]).getView(mapping[1], convertView, parent);
            }

            if(v==null)
                v = headers.getView(position, convertView, parent);
            // Only views inflated fresh (no convert view) are reported, so a recycled view keeps
            // the background set on its first creation.
            if(viewCreated&&viewCreatedListener!=null){
                viewCreatedListener.onViewCreated(position, v);
            }
            return v;
        }
        
        public static interface OnViewCreatedListener{
            public void onViewCreated(int position, View view);
        }

        public void setOnViewCreatedListener(OnViewCreatedListener onViewCreatedListener) {
            viewCreatedListener = onViewCreatedListener;
        }

        @Override
        public int getPositionForSection(int section) {
            // Counts the headers after row 0, whose header is section 0. Returns 0 when no header
            // matches, which is also the answer for section 0.
            int s = 0;
            int pos = 0;
            // With map [H0, a, b, H1, c], section 1 returns 3, and section 2 finds no header and
            // returns 0.
            for(int i = 1; i < map.size(); i++){
                if(map.get(i)[0]==-1)
                    s++;
                    
                if(s==section && map.get(i)[0]==-1){
                    pos=i;
                    break;
                }
            }
            return pos;
        }
        
        /**
         * Returns how far position lies below the header above it; the loop stops early once
         * offset reaches position. With map [H0, a, b, H1, c], position 4 gives 1 and position 2
         * gives 2, so the first item of a section counts as 1.
         */
        private int getPositionInSection(int position){
            if(map.size()==0)
                return 0;
            // walk back from the position until the section header is reached
            int offset = 0;
            while(map.get(position-offset)[0]!=-1 && ++offset<position){
            }
            return offset;
        }

        /**
         * Returns the header index of the last header at or before position. Row 4 of [H0, a, b,
         * H1, c] gives 1, and a negative position gives 0.
         */
        @Override
        public int getSectionForPosition(int position) {
            int hi = 0;
            if(map.size()==0)
                return 0;
            for(int i = 0; i<=position; i++){
                int[] mapping = map.get(i);
                if(mapping[0]==-1)
                    hi = mapping[1];
            }
            return hi;
        }

        @Override
        public Object[] getSections() {
            return sections;
        }
        
        public void setSectionTitles(String[] titles){
            sections = titles;
        }
        
        /**
         * Returns the row ids from a section's header up to the next header or the list end. Slot
         * 0, the header, stays 0. For [H0, a, b, H1, c], section 0 gives [0, id a, id b], and
         * section 1 has no next header, so end becomes 5 and the result is [0, id c].
         */
        public long[] getMappedIdsForSection(int section){
            int start = getPositionForSection(section);
            int end = getPositionForSection(section+1);
            if(end==0)
                end=map.size();
            int len = end-start;
            long res[] = new long[len];
            for(int i = 1; i<len; i++){
                res[i] = getItemId(start+i);
            }
            return res;
        }

        /**
         * Moves a map entry from one row to another, then reports the old and new sections and the
         * moved row's 1-based place in its new section. Target 0 is refused so no row can go above
         * the first header.
         */
        @Override
        public void drop(int from, int to) {
            if(to==0){
                return;
            }
            int fromSection = getSectionForPosition(from);
            int[] mapping = map.remove(from);
            map.add(to, mapping);
            int toSection = getSectionForPosition(to);
            if(changeListener!=null){
                changeListener.onMappingChanged(from, to, fromSection, toSection, getPositionInSection(to));
            }
            // Calls the base notify, skipping this class's count check, so the reordered map is
            // redrawn as it is.
            super.notifyDataSetChanged();
        }

        /**
         * Nothing changes during a drag; the map is only altered when the row is dropped.
         */
        @Override
        public void drag(int from, int to) {
        }

        @Override
        public void remove(int which) {
        }
        
    }

    /**
     * Id 0 queries the program's workouts. Any other id is treated as a workout id and bound into
     * the exercise query, so that query depends on the loader id, not on the args bundle.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        SQLiteCursorLoader sqld = null;
        if(loaderId==WORKOUTS_LOADER){
            String program = "";
            if(args!=null)
                program+=args.get("programId");
            sqld = new SQLiteCursorLoader(getActivity(), VTDatabase.getHelper(getActivity()),
                    "SELECT workouts.* FROM workouts,programs WHERE workouts.program_id = programs._id and program_id = ?;",
                    new String[]{program});
        } else {
            String workoutId = String.valueOf(loaderId);
            sqld = new SQLiteCursorLoader(getActivity(), VTDatabase.getHelper(getActivity()), VTDatabase.QUERY_EXERCISES_FOR_WORKOUT, new String[]{workoutId});
        }
        return sqld;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, Cursor cursor) {
        Activity a = getActivity();
        // A cursor delivered after detach is closed here because no adapter will take ownership of
        // it.
        if(a==null){
            cursor.close();
            return;
        }
        workoutsListView.setDragEnabled(editable);
        final int exListItemRes = (editable)?R.layout.list_item_with_image_dragable:R.layout.list_item_with_image;
        SharedPreferences prefs = getActivity().getSharedPreferences(VTApplication.PREFS,  Activity.MODE_PRIVATE);
        boolean useExternal = prefs.getBoolean("useExternal", false);

        // Thumbnails are read from external or internal app storage, depending on the
        // "useExternal" preference, which defaults to internal.
        File filesDir = ((useExternal)?getActivity().getExternalFilesDir(null):getActivity().getFilesDir());
        // Workout results rebuild the whole structure. Each exercise adapter starts with no
        // cursor, so a workout shows only its header until its own loader finishes.
        if(loader.getId()==WORKOUTS_LOADER){
            workoutsCursor = cursor;
            SimpleCursorAdapter headerAdapter = new SimpleCursorAdapter(
                    getActivity(),
                    R.layout.list_item_header, 
                    cursor, 
                    new String[]{"name", "program_id", "program_id"},
                    new int[]{R.id.text1, R.id.colorView, R.id.startText},
                    0);
            wsAdapter.setHeaderAdapter(headerAdapter);
            exAdaptors.clear();
            workoutToAdapter.clear();
            
            // program_id is bound to both the colour view and the start text, and the binder
            // decides how each view shows it.
            VTImageViewBinder colorViewBinder = new VTImageViewBinder(null, null);
            headerAdapter.setViewBinder(colorViewBinder);

            if(cursor.moveToFirst()){
                do {
                        SimpleCursorAdapter exAdaptor = new SimpleCursorAdapter(
                            getActivity(),
                            exListItemRes, 
                            null, 
                            new String[]{"thumb", "name"},
                            new int[]{R.id.image1, R.id.text1},
                            0);
                    exAdaptors.add(exAdaptor);
                    VTImageViewBinder viewBinder = new VTImageViewBinder(bitmapCache, filesDir);
                    exAdaptor.setViewBinder(viewBinder);
                    int workoutId = cursor.getInt(cursor.getColumnIndex("_id"));
                    // Records the adapter's index, which is also its group index in wsAdapter,
                    // under the workout id, so exercise results can find it.
                    workoutToAdapter.append(workoutId, exAdaptors.size()-1);
                    wsAdapter.addGroup(exAdaptor);
                } while (cursor.moveToNext());
            } else {
                // An empty program hides any workout shown in the setup pane.
                showWorkoutSetup(-1);
            }
            // make sure we have an updated map of sections
            wsAdapter.notifyDataSetChanged();
            // Restarts, rather than inits, each workout's loader so that its exercises are
            // re-queried every time the workout list reloads.
            for(int i = 0; i < workoutToAdapter.size(); i++){
                int workoutId = workoutToAdapter.keyAt(i);
                Bundle args = new Bundle();
                args.putString("workoutId", String.valueOf(workoutId));
                getLoaderManager().restartLoader(workoutId, args, this);
            }
        } else {

            // changeCursor swaps in the new exercise rows and closes the adapter's previous
            // cursor. The outer notify then rebuilds the map, because its row count has grown.
            CursorAdapter ca = exAdaptors.get(workoutToAdapter.get(loader.getId()));
            ca.changeCursor(cursor);
            ca.notifyDataSetChanged();
            wsAdapter.notifyDataSetChanged();
            // Reselects the saved workout after each exercise load by passing its header position,
            // so the setup pane follows the restored selection.
            showWorkoutSetup(wsAdapter.getPositionForSection(currentWorkoutIndex));
        }
    }

    /**
     * Nothing to release here: loader cursors are held by the adapters, which swap them out on the
     * next result.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
