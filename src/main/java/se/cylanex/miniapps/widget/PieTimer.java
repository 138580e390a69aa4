/*
 * A view that draws a ring whose colored arc grows clockwise from the top as a timer advances.
 * start and resume post updateTimeTask on the view's Handler. Every intervall ms, that task
 * recomputes elapsed as SystemClock.uptimeMillis minus startTime, updates sweepAngle, redraws and
 * notifies the TimerListener, until elapsed passes time. pause and reset remove the pending task,
 * and setProgress lets a caller set the arc directly.
 */
package se.cylanex.miniapps.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import se.cylanex.miniapps.R;

public class PieTimer extends View
{

    public static interface TimerListener
    {
        /**
         * Called at each update interval
         * @param elapsed ms after start
         * @param progress percent from 0.0 - 1.0
         */
        public void onTimerUpdate(long elapsed, float progress);

        /**
         * Called when timer has completed.
         * 
         * @param elapsed
         */
        public void onTimerComplete(long elapsed);
    }
    
    public static class TimerListenerAdapter implements TimerListener
    {

        @Override
        public void onTimerUpdate(long elapsed, float progress)
        {}

        @Override
        public void onTimerComplete(long elapsed)
        {}
        
    }

    /**
     * Arc length in degrees; 360 * progress.
     */
    protected float sweepAngle = 0;
    /**
     * Timer duration in ms. progress is elapsed / time.
     */
    protected long time = 5000;
    protected long intervall = 33;
    protected long startTime;
    protected long elapsed;

    private int bgColor;
    private int ringBgColor = 0xFFD6D6D6;
    private int ringColor = 0xFF77CC00;
    private int alpha = 0xff;
    private Paint paint = new Paint();
    private Paint bgPaint;
    private Handler updateHandler = new Handler();
    private int outlineColor = Color.BLACK;

    private int outlineWidth = 0;
    private Canvas bgCanvas;

    private RectF oval = new RectF();
    private Rect clipS = new Rect();
    private Rect clip = new Rect();
    private TimerListener listener;

    private float angleStep = (float) intervall / time * 360;

    public PieTimer(Context context)
    {
        this(context, null);

    }

    public PieTimer(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PieTimer, 0, 0);

        try
        {
            // The default is fully transparent, which makes onDraw skip the background disc.
            bgColor = a.getColor(R.styleable.PieTimer_bgColor, 0x00000000);
            outlineColor = a.getColor(R.styleable.PieTimer_outlineColor, Color.BLACK);
            outlineWidth = a.getDimensionPixelSize(R.styleable.PieTimer_outlineWidth, 0);
        } finally
        {
            a.recycle();
        }

        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setColor(bgColor);
    }

    public void setProgress(float progress)
    {
        sweepAngle = 360 * progress;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        canvas.getClipBounds(clipS);
        
        int width = getWidth();
        int height = getHeight();
        
        // Drawing uses the largest square centered in the view.
        int size = Math.min(width, height);
        
        clipS.set(0, 0, size, size);
        clipS.offset((width-clipS.width())/2, (height-clipS.height())/2);
        // Only the left and top padding are used, and each is applied on both opposite sides.
        clipS.inset(getPaddingLeft(), getPaddingTop());
        
        // Ring thickness is 12% of the square. For example, a 200 px square gives sw 24 and hsw
        // 12, and the oval is inset by hsw so the stroke stays inside clipS.
        float sw = clipS.width()*0.12f;
        float hsw = sw*0.5f;
        
        oval.set(clipS.left + hsw, clipS.top + hsw, clipS.right - hsw, clipS.bottom - hsw);

        
        // Shifting by 24 and masking with 0xff extracts the alpha byte. The disc is drawn only
        // when the background is not fully transparent.
        if( (bgColor >> 24 & 0xff) > 0)
        {
            RectF bgORect = new RectF(clipS);
            // A negative inset grows the rect back out by the padding, so the disc covers the
            // padded area.
            bgORect.inset(-getPaddingLeft(),-getPaddingTop());
            canvas.drawOval(bgORect, bgPaint);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        if (outlineWidth > 0)
        {
            paint.setColor(outlineColor);
            // The outline is drawn as a wider stroke under the ring, extending outlineWidth past
            // each edge of the ring.
            paint.setStrokeWidth(outlineWidth * 2 + sw);
            canvas.drawOval(oval, paint);
        }

        // ring background
        paint.setColor(ringBgColor);
        // One pixel thinner than the progress arc, so the arc fully covers the background where
        // they overlap.
        paint.setStrokeWidth(sw-1);
        canvas.drawOval(oval, paint);

        paint.setStrokeWidth(sw);
        paint.setColor(ringColor);

        // -90 degrees is 12 o'clock, and a positive sweep runs clockwise.
        canvas.drawArc(oval, -90, sweepAngle, false, paint);
    }

    public void setColor(int color, int ringBg)
    {
        ringBgColor = ringBg;
        ringColor = color;
        alpha = (color & 0xFF000000) >>> 24;
    }

    public long getTime()
    {
        return time;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    public void start(long aDelay)
    {
        this.elapsed = 0;
        updateHandler.removeCallbacks(updateTimeTask);
        // startTime is pushed forward by the delay, so the first tick reports elapsed near 0
        // instead of the delay.
        startTime = SystemClock.uptimeMillis() + aDelay;
        updateHandler.postDelayed(updateTimeTask, aDelay);
    }

    public void resume(long aElapsed, long aWhen)
    {
        updateHandler.removeCallbacks(updateTimeTask);
        // Back-dates the start so elapsed continues from aElapsed. For example, resume(2000, 500)
        // at uptime 10000 gives startTime 8500, and the first tick at 10500 computes elapsed 2000.
        this.startTime = SystemClock.uptimeMillis() + aWhen - aElapsed;
        this.elapsed = aElapsed;
        float progress = (float) elapsed / time;

        sweepAngle = 360 * progress;
        invalidate();

        updateHandler.postDelayed(updateTimeTask, aWhen);
    }

    public void resume()
    {
        // Continues from the last elapsed value computed by a tick, with no delay.
        resume(elapsed, 0);
    }

    public void pause()
    {
        // elapsed is kept, so resume() can continue from it.
        updateHandler.removeCallbacks(updateTimeTask);
    }

    public void reset()
    {
        updateHandler.removeCallbacks(updateTimeTask);
        this.elapsed = 0;
        sweepAngle = 0;
        invalidate();
    }

    private Runnable updateTimeTask = new Runnable()
    {
        public void run()
        {
            // Completion is checked before elapsed is recomputed. It is therefore reported on the
            // tick after elapsed first exceeds time, and the update just before it can report
            // progress above 1.0. Returning without reposting stops the loop.
            if (elapsed > time)
            {
                if (listener != null)
                {
                    listener.onTimerComplete(elapsed);
                }
                return;
            }
            elapsed = SystemClock.uptimeMillis() - startTime;

            float progress = (float) elapsed / time;

            sweepAngle = 360 * progress;
            invalidate();
            if (listener != null)
                listener.onTimerUpdate(elapsed, progress);

            // Reposts itself. An intervall of 33 ms gives about 30 updates per second.
            updateHandler.postDelayed(this, intervall);
        }
    };

    public void setTimerListener(TimerListener listener)
    {
        // Only one listener is held. Passing null stops the callbacks.
        this.listener = listener;
    }

    /** {@inheritDoc} */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    
    /** {@inheritDoc} */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
    }
}
