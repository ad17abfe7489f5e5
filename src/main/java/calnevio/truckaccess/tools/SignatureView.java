/*
 * Captures a hand-drawn signature: touch events append line segments to one Path, which onDraw
 * paints as black, anti-aliased 5px strokes with round joins. During a drag, only the area around
 * the new segment is invalidated; that area is tracked in bounds and padded by half the stroke
 * width. getBitmap crops the path to its extent and scales it into a small bitmap.
 * hasSignificantStroke tells whether the drawing spans enough area to count, and clear empties the
 * path.
 */
package calnevio.truckaccess.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SignatureView extends View
{
    private Paint strokePaint = new Paint();
    private Path strokePath = new Path();
    private static final float WIDTH=5;
    /**
     * Half the stroke width: how far the painted line reaches beyond the path's coordinates, used
     * as padding for crops and dirty rectangles.
     */
    private static final float OFFSET=WIDTH / 2;

    public SignatureView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Clears the flag that lets the framework skip onDraw for this view.
        setWillNotDraw(false);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeWidth(WIDTH);
    }

    // Moves the path to the origin and renders it, scaled down to fit at most 200px
    public Bitmap getBitmap()
    {
        // Leave room for 1px margins around the contents
        float destWidth=200-2;
        float destHeight=200-2;

        RectF boundsRect=new RectF();
        strokePath.computeBounds(boundsRect, true);

        // Shifts the path so its left and top edges sit after a 1px margin plus half the stroke
        // width; the stored path itself moves, so later onDraw calls draw it at this position
        // until clear runs.
        strokePath.offset(-boundsRect.left+OFFSET+1, -boundsRect.top+OFFSET+1);

        float scale = 1f;

        // Only the longer side is compared with the limit; for example, a path 396 wide and 100
        // high gets scale 198/396 = 0.5.
        if (boundsRect.width() >= boundsRect.height())
        {
            if (boundsRect.width() > destWidth)
            {
                scale = destWidth / boundsRect.width();
            }
        }
        else
        {
            if (boundsRect.height() > destHeight)
            {
                scale = destHeight / boundsRect.height();
            }
        }

        // Each side is the scaled path extent plus the full stroke width, plus 2px for the
        // margins.
        Bitmap bmp = Bitmap.createBitmap((int) (scale * (boundsRect.width() + WIDTH)) + 2, (int) (scale * (boundsRect.height() + WIDTH)) + 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        if (scale != 1f)
            canvas.scale(scale, scale);
        canvas.drawPath(strokePath, strokePaint);
        return bmp;
    }

    public void clear()
    {
        strokePath.reset();
        invalidate();
        // postInvalidate also queues a redraw through the view's message queue, which works even
        // when called off the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawPath(strokePath, strokePaint);
    }

    /**
     * End point of the previous segment, used to size the dirty rectangle of the next one.
     */
    private float lastX;
    private float lastY;

    /**
     * Dirty area of the current move event; updateBounds resets it and expandBounds widens it.
     */
    private final RectF bounds=new RectF();

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x=event.getX();
        float y=event.getY();

        switch (event.getAction())
        {
            // Starts a new subpath; returning true claims the gesture so that later move and up
            // events arrive here.
            case MotionEvent.ACTION_DOWN:
                strokePath.moveTo(x, y);
                lastX=x;
                lastY=y;
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Resize if needed
                updateBounds(x, y);

                // Add the historical points
                final int numPts=event.getHistorySize();
                for (int i=0; i < numPts; i++)
                {
                    float histX=event.getHistoricalX(i);
                    float histY=event.getHistoricalY(i);
                    expandBounds(histX, histY);
                    strokePath.lineTo(histX, histY);
                }

                // Continue to the latest point
                strokePath.lineTo(x, y);

                // Include the offset before calling invalidate
                invalidate((int) (bounds.left-OFFSET), (int) (bounds.top-OFFSET), (int) (bounds.right+OFFSET), (int) (bounds.bottom+OFFSET));
                lastX=x;
                lastY=y;
                return true;
        }
        // Other actions, such as cancel, are not consumed and leave the path unchanged.
        return false;
    }

    /**
     * The else-if is enough because updateBounds leaves left <= right and top <= bottom, so a
     * point cannot lie past both sides.
     */
    private void expandBounds(float x, float y)
    {
        if (x < bounds.left)
        {
            bounds.left=x;
        }
        else if (x > bounds.right)
        {
            bounds.right=x;
        }

        if (y < bounds.top)
        {
            bounds.top=y;
        }
        else if (y > bounds.bottom)
        {
            bounds.bottom=y;
        }
    }

    private void updateBounds(float x, float y)
    {
        bounds.left=Math.min(lastX, x);
        bounds.right=Math.max(lastX, x);
        bounds.top=Math.min(lastY, y);
        bounds.bottom=Math.max(lastY, y);
    }

    /**
     * A stroke counts only when its bounding box covers at least 100x100 = 10000 square pixels:
     * 200x40 (8000) does not, 200x60 (12000) does, and a purely horizontal or vertical line never
     * does.
     */
    public boolean hasSignificantStroke()
    {
        if (strokePath.isEmpty())
            return false;

        RectF boundsRect=new RectF();
        strokePath.computeBounds(boundsRect, true);
        return !(boundsRect.width() * boundsRect.height() < 100 * 100);
    }
}
