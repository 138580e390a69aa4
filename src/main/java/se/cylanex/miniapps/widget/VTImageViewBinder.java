/*
 * Sets cursor values on list item views for a SimpleCursorAdapter. An ImageView gets an image file
 * from imageDir, loaded through BitmapLoader with the shared BitmapCache. The color view gets its
 * background from Programs.getColor. A true result tells the adapter the view is handled, and
 * false leaves the adapter's default binding in place.
 */
package se.cylanex.miniapps.widget;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import se.cylanex.miniapps.BitmapCache;
import se.cylanex.miniapps.BitmapLoader;
import se.cylanex.miniapps.R;
import se.cylanex.miniapps.tables.Programs;

public class VTImageViewBinder implements SimpleCursorAdapter.ViewBinder
{
    private final BitmapCache cache;
    private final File imageDir;

    public VTImageViewBinder(BitmapCache cache, File imageDir)
    {
        this.cache = cache;
        this.imageDir = imageDir;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex)
    {
        boolean rc = false;
        Object tag = view.getTag();
        if( view instanceof ImageView)
        {
            ImageView imageView = (ImageView) view;
            
            // The column holds a file name relative to imageDir.
            File imgFile = new File(imageDir, cursor.getString(columnIndex));
            BitmapLoader.load(imgFile.getAbsolutePath(), imageView, cache);

            rc = true;
        }
        else if(view.getId() == R.id.colorView || (tag != null && tag.toString().equals("colorView"))) {

            // The column is read as a program id. For example, 23 picks Programs color index 3.
            long id = cursor.getLong(columnIndex);

            int co = Programs.getColor(id);

            view.setBackgroundColor(co);

            rc = true;
        }
        
        return rc;
    }
}
