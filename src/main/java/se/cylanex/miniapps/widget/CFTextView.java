/*
 * A TextView that takes a font name from its typeface XML attribute and loads
 * assets/fonts/<name>.ttf. Each loaded Typeface is kept in a static table shared by every
 * instance, so repeated views reuse it. In the layout editor (edit mode), the name is mapped to a
 * system font family instead of being loaded from assets.
 */
package se.cylanex.miniapps.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Hashtable;

import se.cylanex.miniapps.R;

public class CFTextView extends TextView
{
    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    public CFTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CFTextView, 0, 0);

        // The typeface already set by the inherited style is read so that its bold or italic style
        // can be kept.
        Typeface orgTypeface = super.getTypeface();

        String typeface;
        try
        {
            typeface = typedArray.getString(R.styleable.CFTextView_typeface);
        } finally
        {
            typedArray.recycle();
        }

        
        if( !isInEditMode()  && typeface != null)
        {
            if (orgTypeface != null)
                setTypeface(getTypeFace(context, typeface), orgTypeface.getStyle());
            else
                setTypeface(getTypeFace(context, typeface));
        }
        else if (typeface != null)
        {
            // Edit-mode approximation. For example, "Roboto-Light" becomes "sans-serif-light".
            setTypeface(Typeface.create(typeface.replaceFirst("Roboto", "sans-serif").toLowerCase(), orgTypeface != null ? orgTypeface.getStyle() : Typeface.NORMAL));
        }
    }

    public static Typeface getTypeFace(Context c, String name)
    {
        // The cache is static and shared by all views, so the check-then-put is done under its
        // lock.
        synchronized (cache)
        {
            if (!cache.containsKey(name))
            {
                try
                {
                    Typeface t = Typeface.createFromAsset(c.getAssets(), String.format("fonts/%s.ttf", name));
                    cache.put(name, t);
                }
                catch (Exception e)
                {
                    // Returns null without caching anything, so a later call tries the asset
                    // again.
                    return null;
                }
            }
            return cache.get(name);
        }
    }
}
