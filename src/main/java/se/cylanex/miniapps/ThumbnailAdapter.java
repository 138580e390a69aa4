/*
 * Fills thumbnail cells from cursor rows (columns "thumb", "name", "_id") and tracks a
 * multi-selection of row ids, each mapped to the view that shows its selected state. toggleCell,
 * clearSelection and bindView keep those views' selected flags in step with the id set. getView
 * also sets the background drawable's level to mark one active position. Whether images come from
 * external or internal file storage is read from preferences at construction and reread on each
 * notifyDataSetChanged.
 */
package se.cylanex.miniapps;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

public class ThumbnailAdapter extends CursorAdapter {
	
	private Context context;
	private BitmapCache cache;
	private boolean useExternal;
	/**
	 * Storage of selected items, mapped to their selectable views
	 */
	private HashMap<Long, View> selectedExercises;
	/**
	 * The resource id of the layout to use for the cells
	 */
	private int layoutResId = R.layout.thumbnail;
	private int selector = R.id.thumb;

	/**
	 * The position of the active cell. The active cell is used
	 * to make it possible to give the background of the cell
	 * an active graphical representation.
	 */
	private int activePosition = -1;

	public ThumbnailAdapter(Context context, Cursor c) {
		super(context, c, 0);
		this.context = context;
		// The cast requires the context to be a FragmentActivity; any other context throws
		// ClassCastException here.
		cache = BitmapCache.getCache(((FragmentActivity) context)
				.getSupportFragmentManager());
		selectedExercises = new HashMap<Long, View>();
		useExternal = context.getSharedPreferences(VTApplication.PREFS,
				Context.MODE_PRIVATE).getBoolean("useExternal", false);
	}
	
	public ThumbnailAdapter(Context context, Cursor c, int layoutResId) {
		this(context, c);
		this.layoutResId = layoutResId;
	}
	
	public ThumbnailAdapter(Context context, Cursor c, int layoutResId, int selectorResId) {
		this(context, c, layoutResId);
		this.selector = selectorResId;
	}
	
	/**
	 * Returns true when the id became selected and false when it was deselected. The stored view
	 * is the cell's child with the selector id.
	 */
	public boolean toggleCell(long id, View v) {
		boolean ret = !selectedExercises.containsKey(id);
		View imageView = v.findViewById(selector);
		if (ret) {
			imageView.setSelected(true);
			selectedExercises.put(id, imageView);
		} else {
			imageView.setSelected(false);
			selectedExercises.remove(id);
		}
		return ret;
	}

	public int clearSelection() {
		int ret = selectedExercises.size();
		for (View view : selectedExercises.values()) {
			view.setSelected(false);
		}
		selectedExercises.clear();
		return ret;
	}

	public int getSelectedItemCount() {
		return selectedExercises.size();
	}

	public Long[] getSelectedItems() {
		return selectedExercises.keySet().toArray(
				new Long[selectedExercises.size()]);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ImageView imageView = (ImageView) view.findViewById(R.id.thumb);
		TextView textView = (TextView) view.findViewById(R.id.title);
		String img = cursor.getString(cursor.getColumnIndex("thumb"));
		String imagePath = null;
		if (useExternal) {
			File dir = context.getExternalFilesDir(null);
			// With external storage unavailable the directory is null, so no image is loaded and a
			// recycled cell keeps its previous picture.
			if (dir != null)
				imagePath = dir.getAbsolutePath() + File.separator + img;
		} else {
			imagePath = context.getFileStreamPath(img).getAbsolutePath();
		}
		if (imagePath != null)
			BitmapLoader.load(imagePath, imageView, cache);
		textView.setText(cursor.getString(cursor.getColumnIndex("name")));
		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		// The cast keeps only the low 32 bits, so ids above Integer.MAX_VALUE give a different
		// view id.
		view.setId((int) id);
		View selV = view.findViewById(selector);
		// The reset is skipped while nothing is selected, which relies on clearSelection and
		// toggleCell having already deselected every view they marked.
		if (!selectedExercises.isEmpty()) {
			if (selectedExercises.containsKey(id)) {
				selV.setSelected(true);
				// Re-pointing the id at the view now showing it lets a later toggle or clear reach
				// the visible, possibly recycled, cell.
				selectedExercises.put(id, selV);
			} else {
				selV.setSelected(false);
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(layoutResId, parent, false);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);

		// Set the state of the current background <selector>
		Drawable selector = v.getBackground();
		if (selector != null) {
			// Level 1 marks only the active cell: with activePosition 3, position 3 gets level 1
			// and all others 0, while -1 matches no position.
			selector.setLevel(activePosition == position ? 1 : 0);
		}

		return v;
	}

	/**
	 * The new position only shows once getView runs again for the affected cells.
	 */
	public void setActivePosition(int activePosition) {
		this.activePosition = activePosition;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Rereading the flag lets later bindView calls follow a changed storage setting.
		useExternal = context.getSharedPreferences(VTApplication.PREFS,
				Context.MODE_PRIVATE).getBoolean("useExternal", false);
	}
}
