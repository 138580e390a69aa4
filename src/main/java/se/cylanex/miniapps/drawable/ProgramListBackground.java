/*
 * Builds list row backgrounds that change with state and are tinted with a color while checked or
 * pressed. create picks three background drawables by a style constant and registers them on a
 * FilteredStateDrawable for the checked, pressed and default states. On each state change,
 * FilteredStateDrawable swaps its color filter before StateListDrawable selects the child.
 * ProgramListBackground itself wraps another StateListDrawable and draws it on top of its own
 * content.
 */
package se.cylanex.miniapps.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import se.cylanex.miniapps.R;

/**
 * Takes the wrapped drawable's bounds once, at construction. Later bound changes on the wrapped
 * drawable are not copied.
 */
public class ProgramListBackground extends StateListDrawable
{
    private StateListDrawable drawable;

    /**
     * Style values accepted by create.
     */
    public static final int SQUARE = 1;  
    public static final int SQUARE_RARROW = 2;

    public ProgramListBackground(StateListDrawable drawable)
    {
        this.drawable = drawable;
        setBounds(drawable.getBounds());
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        
        drawable.draw(canvas);
    }

    public static StateListDrawable create(Resources rs, int color, int style)
    {
        // Delegates with a pid of -1.
        return create(rs, color, style, -1);
    }

    public static StateListDrawable create(Resources rs, int color, int style, long pid)
    {
        StateListDrawable sld = new FilteredStateDrawable(color, pid);
        Drawable checked = null, pressed = null, def = null;
        // A style other than SQUARE or SQUARE_RARROW leaves all three drawables null.
        switch (style)
        {
            case SQUARE:
                checked = rs.getDrawable(R.drawable.square_bg);
                pressed = rs.getDrawable(R.drawable.square_bg);
                def = rs.getDrawable(R.drawable.square_bg);
                break;
            case SQUARE_RARROW:
                checked = rs.getDrawable(R.drawable.square_shadow_rarrow_bg);
                pressed = rs.getDrawable(R.drawable.square_bg_inset);
                def = rs.getDrawable(R.drawable.square_bg_inset);
                break;
        }

        // StateListDrawable matches state sets in the order they are added. Checked therefore wins
        // over pressed, and the empty set added last matches any other state.
        sld.addState(new int[] { android.R.attr.state_checked }, checked);
        sld.addState(new int[] { android.R.attr.state_pressed }, pressed);
        sld.addState(new int[] {}, def);
        return sld;
    }

    public static class FilteredStateDrawable extends StateListDrawable
    {
        private PorterDuffColorFilter checked;
        private int checkedColor;
        private long pid;

        public FilteredStateDrawable(int checkedColor)
        {
            // SRC_ATOP paints the color only over the drawable's existing pixels, so transparent
            // areas stay transparent.
            checked = new PorterDuffColorFilter(checkedColor, PorterDuff.Mode.SRC_ATOP);
            this.checkedColor = checkedColor;
        }

        public FilteredStateDrawable(int checkedColor, long pid)
        {
            checked = new PorterDuffColorFilter(checkedColor, PorterDuff.Mode.SRC_ATOP);
            this.pid = pid;
            this.checkedColor = checkedColor;
        }

        public void setCheckedColor(int checkedColor)
        {
            this.checkedColor = checkedColor;
            checked = new PorterDuffColorFilter(checkedColor, PorterDuff.Mode.SRC_ATOP);
        }
        
        /**
         * A fully transparent color (0) under SRC_ATOP leaves the drawn pixels unchanged, so this
         * filter has the visual effect of no tint.
         */
        private static PorterDuffColorFilter clearHack = new PorterDuffColorFilter(0,PorterDuff.Mode.SRC_ATOP); 

        @Override
        protected boolean onStateChange(int[] stateSet)
        {
            String str ="";
            boolean hit = false;
            // A checked or pressed entry applies the tint and sets hit. Focused, active and
            // selected only append text to str and leave hit false.
            for (int state : stateSet)
            {
                if (state == android.R.attr.state_checked)
                {
                    super.setColorFilter(checked);
                    hit = true;
                    str += " checked ";
                } else if (state == android.R.attr.state_pressed)
                {
                    super.setColorFilter(checked);
                    hit = true;
                    str += " pressed ";
                } else if (state == android.R.attr.state_focused)
                {
                    str += " focused ";
                } else if (state == android.R.attr.state_active)
                {
                    str += " active ";
                } else if (state == android.R.attr.state_selected)
                {
                    str += " selected ";
                }
                str += "  " + state;
            }

            

            // With neither checked nor pressed present, the tint is removed by clearing and then
            // applying the neutral clearHack filter.
            if (!hit)
            {
                super.clearColorFilter();

                super.setColorFilter(clearHack);
            }
            
            
            // StateListDrawable then selects the matching child drawable. Its return value tells
            // the framework whether a redraw is needed.
            return super.onStateChange(stateSet);
        }
    }
}
