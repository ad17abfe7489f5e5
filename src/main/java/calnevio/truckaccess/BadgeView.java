/*
 * Draws a numbered circular badge over the top-right corner of the image this ImageView shows.
 * onDraw reads the image matrix and drawable size to find that corner, then paints a shadowed
 * filled circle with the count centred in it. setCount and setColor change the shared count and
 * paints and redraw only on a real change; the text colour follows the fill's brightness, and a
 * count of zero or less hides the badge.
 */
package calnevio.truckaccess;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;

public class BadgeView extends ImageView {

    private static final int DEFAULT_MARGIN_DIP = 5;
    private static final int DEFAULT_CORNER_RADIUS_DIP = 8;
    
    private Paint textPaint;
    private Paint circlePaint;
    private int count;
    private Rect textBounds;
    private int defaultColor;
    /**
     * Null until setDefaultColorFilter is called, so applyDefaultColorFilter does nothing before
     * then.
     */
    private Integer defaultColorFilter;

    public BadgeView(Context context) {
        super(context);
        initPaints();

    }

    private void initPaints() {
        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setAntiAlias(true);
        circlePaint.setShadowLayer(5.0f, 0.0f, 0.0f, 0xB0000000);

        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setAntiAlias(true);

        count = 0;

        textBounds = new Rect();
        defaultColor = Color.rgb(231, 76, 60);
        // A new Paint starts black, so this call differs from the current fill and always sets
        // both fill and text colour.
        setColor(defaultColor);
    }

    /**
     * Reused by each onDraw call instead of allocating an array per frame.
     */
    float[] matrixValues=new float[9];
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (count <= 0)
            return;
        
        // Scale times intrinsic size gives the drawn image size, and the translation gives its
        // top-left corner, e.g. 100 px wide at scale 1.5 draws 150 px.
        getImageMatrix().getValues(matrixValues);
        float pWidth = matrixValues[Matrix.MSCALE_X];
        float pHeight = matrixValues[Matrix.MSCALE_Y];
        float pLeft = matrixValues[Matrix.MTRANS_X];
        float pTop = matrixValues[Matrix.MTRANS_Y];

        int innerWidth = 0;
        int innerHeight = 0;
        
        Drawable d = getDrawable();
        if (d != null) {
            innerWidth = d.getIntrinsicWidth();
            innerHeight = d.getIntrinsicHeight();
        }
        int bWidth = Math.round(innerWidth * pWidth);
        int bHeight = Math.round(innerHeight * pHeight);
       
        int cornerRadius = (int)dpToPx(DEFAULT_CORNER_RADIUS_DIP);

        textPaint.setTextSize(cornerRadius);

        // The circle is inset from the image's top and right edges by the radius plus the margin
        // constant, added as is in pixels.
        int circleCenterY = (int) (pTop + cornerRadius + DEFAULT_MARGIN_DIP);
        String countString = String.valueOf(count);

        textPaint.getTextBounds(countString, 0,countString.length(), textBounds);

        int circleCenterX = (int) (pLeft + bWidth - cornerRadius - DEFAULT_MARGIN_DIP);

        canvas.drawCircle(circleCenterX, circleCenterY, cornerRadius, circlePaint);
        // drawText takes a baseline, so lowering it by half the digits' bound height centres them
        // vertically on the circle.
        canvas.drawText(countString, circleCenterX, (float) (circleCenterY + textBounds.height() / 2.0), textPaint);
    }

    public void setCount(int number) {
        if (count != number){
            count = number;
            invalidate();
        }
    }

    public void setColor(int color) {
        if (circlePaint.getColor() != color){
            circlePaint.setColor(color);
            // Weighted brightness on a 0 to 255 scale; the default rgb(231, 76, 60) gives (69069 +
            // 44612 + 6840) / 1000 ≈ 120.5, below 128, so its text is white.
            double darkness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000.0f;
            if (darkness >= 128) {
                textPaint.setColor(Color.BLACK);
            } else {
                textPaint.setColor(Color.WHITE);
            }
            invalidate();
        }
    }

    public void setDefaultColorFilter(int color) {
        defaultColorFilter = color;
    }

    public void applyDefaultColorFilter() {
        if (defaultColorFilter != null)
            setColorFilter(defaultColorFilter);
    }

    public void resetColor() {
        setColor(defaultColor);
    }
    
    /**
     * Scales by system densityDpi over the 160 dpi baseline and rounds, e.g. 8 dp at 480 dpi gives
     * 24 px.
     */
    private static float dpToPx(float dp) {
        return (float)Math.round(dp * ((float)Resources.getSystem().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

}
