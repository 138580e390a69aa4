/*
 * Draws a segmented horizontal progress bar across the canvas clip bounds. There are length equal
 * dashes separated by gapW-pixel gaps, all in color. Segments up to and including the active index
 * are drawn over them in vColor, and the active segment alone on top in aColor.
 */
package se.cylanex.miniapps.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TimeLine extends Drawable
{

	int length = 1;
	int active = 0;
	int aColor, vColor, color;
	Paint paint;
	int gapW = 2;

	Rect bounds = new Rect();
	
	public TimeLine(int length, int vColor, int aColor, int color)
	{
		this.vColor = vColor;
		this.aColor = aColor;
		this.color = color;
		this.length = length;
		paint = new Paint();
	
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		canvas.getClipBounds(bounds);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		// The stroke width equals the bounds height, so a line through the vertical center fills
		// the bounds top to bottom.
		paint.setStrokeWidth(bounds.height());
		// Dash length is what remains after the gaps, split evenly. For example, width 100, length
		// 5 and gapW 2 give (100 - 8) / 5 = 18.4.
		float onInter = (bounds.width()-gapW*(length-1))/(float)length;
		
		paint.setPathEffect(new DashPathEffect(new float[]{onInter,gapW}, 0));
		
		float cy = bounds.exactCenterY();
		
		canvas.drawLine(bounds.left,cy,bounds.right , cy, paint);
		
		// End of the active segment, counting active + 1 dashes and active gaps. With 18.4 px
		// dashes, gap 2 and active 2, that is 18.4 * 3 + 2 * 2 = 59.2.
		float clipEnd = (onInter*(active+1) + gapW*active);
		
		paint.setColor(vColor);
		canvas.drawLine(bounds.left,cy, clipEnd, cy, paint);
		
		// Steps back one dash, so the active segment spans 40.8 to 59.2 in that example.
		float clipStart = clipEnd-onInter;
		
		paint.setColor(aColor);
		canvas.drawLine(clipStart,cy, clipEnd, cy, paint);

	}

	@Override
	public void setAlpha(int a)
	{

	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{

	}

	@Override
	public int getOpacity()
	{

		return 0;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public int getActive()
	{
		return active;
	}

	public void setActive(int active)
	{
		this.active = active;
	}

}
