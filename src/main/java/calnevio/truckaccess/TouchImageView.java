/*
 * Image view that fits its drawable to the view, then lets the user pan with one finger and
 * pinch-zoom with two. Touch events go to a ScaleGestureDetector and a drag handler that both
 * change one shared Matrix, which is reapplied to the view after every event. After every change
 * fixTranslation clamps the translation, so the zoomed image never leaves a gap at an edge it
 * overflows and stays inside the view on an axis where it is smaller. onMeasure fits and centres
 * the image, recording the fitted size that later zoom and clamp steps multiply by currentZoom.
 */
package calnevio.truckaccess;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
	
	// ImageMatrix to manage image transformations
	Matrix imageMatrix;
	
	// Current touch mode: 0 = none, 1 = drag, 2 = zoom
	int touchMode = 0;
	
	// Last touch point coordinates
	PointF lastTouch = new PointF();
	
	// Touch start point coordinates (for click detection)
	PointF startTouch = new PointF();
	
	/**
	 * Zoom relative to the fitted size; onScale keeps it between minZoom and maxZoom.
	 */
	float currentZoom = 1;
	float minZoom = 1;
	float maxZoom = 3;
	
	Context context;
	
	ScaleGestureDetector scaleDetector;
	
	/**
	 * Fitted image size at zoom 1, set by onMeasure; times currentZoom gives the displayed size.
	 */
	protected float contentWidth;
	protected float contentHeight;
	
	public TouchImageView(final Context context) {
		super(context);
		init(context);
	}
	
	public TouchImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/**
	 * Initialization method
	 */
	private void init(final Context context) {
		super.setClickable(true);
		this.context = context;
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		imageMatrix = new Matrix();
		matrixValues = new float[9];
		setImageMatrix(imageMatrix);
		setScaleType(ScaleType.MATRIX);
		this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				// The detector sees every event first and can switch touchMode to zoom, so moves
				// during a pinch do not also pan.
				scaleDetector.onTouchEvent(event);
				PointF curr = new PointF(event.getX(), event.getY());
				
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						lastTouch.set(curr);
						startTouch.set(lastTouch);
						// drag
						touchMode = 1;
						break;
					
					case MotionEvent.ACTION_MOVE:
						if (touchMode == 1) {
							float deltaX = curr.x - lastTouch.x;
							float deltaY = curr.y - lastTouch.y;
							// Pans only along axes where the zoomed image is larger than the view.
							float fixTransX = getFixDragTrans(deltaX, viewWidth, contentWidth * currentZoom);
							float fixTransY = getFixDragTrans(deltaY, viewHeight, contentHeight * currentZoom);
							imageMatrix.postTranslate(fixTransX, fixTransY);
							fixTranslation();
							lastTouch.set(curr.x, curr.y);
						}
						break;
					
					case MotionEvent.ACTION_UP:
						touchMode = 0;
						// A release under 3 px from the press on both axes counts as a tap and
						// fires performClick.
						int xDiff = (int) Math.abs(curr.x - startTouch.x);
						int yDiff = (int) Math.abs(curr.y - startTouch.y);
						if (xDiff < 3 && yDiff < 3)
							performClick();
						break;
					
					case MotionEvent.ACTION_POINTER_UP:
						// Lifting a finger of a pinch ends the gesture, so the remaining finger
						// does not pan until a new press.
						touchMode = 0;
						break;
				}
				
				setImageMatrix(imageMatrix);
				invalidate();
				// Consumes every event so the view keeps receiving the whole gesture.
				return true;
			}
		});
	}
	
	public void setMaxZoom(final float x) {
		maxZoom = x;
	}
	
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(final ScaleGestureDetector detector) {
			// zoom
			touchMode = 2;
			return true;
		}
		
		@Override
		public boolean onScale(final ScaleGestureDetector detector) {
			float mScaleFactor = detector.getScaleFactor();
			final float origScale = currentZoom;
			currentZoom *= mScaleFactor;
			// Clamps and recomputes the factor so the matrix lands exactly on the limit, e.g. zoom
			// 2.5 times 1.5 gives 3.75, capped to 3 with factor 3 / 2.5 = 1.2.
			if (currentZoom > maxZoom) {
				currentZoom = maxZoom;
				mScaleFactor = maxZoom / origScale;
			}
			else if (currentZoom < minZoom) {
				currentZoom = minZoom;
				mScaleFactor = minZoom / origScale;
			}
			
			// Scales about the fingers only when the image overflows the view on both axes,
			// otherwise about the view centre so a small image stays centred.
			if ((contentWidth * currentZoom) > viewWidth && (contentHeight * currentZoom) > viewHeight)
				imageMatrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
			else
				imageMatrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);
			
			fixTranslation();
			return true;
		}
	}
	
	/**
	 * Fixe la translation du bitmap sur l'écran
	 */
	void fixTranslation() {
		// Shifts the matrix by whatever getFixTrans reports for each axis, which is zero when the
		// translation is already in range.
		imageMatrix.getValues(matrixValues);
		float transX = matrixValues[Matrix.MTRANS_X];
		float transY = matrixValues[Matrix.MTRANS_Y];
		
		float fixTransX = getFixTrans(transX, viewWidth, contentWidth * currentZoom);
		float fixTransY = getFixTrans(transY, viewHeight, contentHeight * currentZoom);
		
		if (fixTransX != 0 || fixTransY != 0)
			imageMatrix.postTranslate(fixTransX, fixTransY);
	}
	
	int viewWidth, viewHeight;
	int prevViewWidth, prevViewHeight;
	float [] matrixValues;
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		//
		// Rescales image when the view size changes
		//
		if (prevViewWidth == viewWidth && prevViewHeight == viewHeight || viewWidth == 0 || viewHeight == 0)
			return;
		prevViewHeight = viewHeight;
		prevViewWidth = viewWidth;
		// Refits only at zoom 1; when zoomed, the existing matrix is kept and just re-clamped.
		if (currentZoom == 1) {
			final Drawable drawable = getDrawable();
			if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
				// Nothing to fit yet; forget the size so the next measure fits the image once set
				prevViewWidth = 0;
				prevViewHeight = 0;
				return;
			}
			
			final int bmWidth = drawable.getIntrinsicWidth();
			final int bmHeight = drawable.getIntrinsicHeight();
			
			Log.d("bmSize", "bmWidth: " + bmWidth + " bmHeight : " + bmHeight);
			
			// The smaller ratio fits the whole image, e.g. a 540x540 image in a 1080x1920 view
			// gives ratios 2 and about 3.56, so scale 2, content 1080x1080 and 420 px of space
			// above and below.
			final float scaleX = (float) viewWidth / (float) bmWidth;
			final float scaleY = (float) viewHeight / (float) bmHeight;
			final float scale = Math.min(scaleX, scaleY);
			imageMatrix.setScale(scale, scale);
			
			// Center the image
			float redundantYSpace = (float) viewHeight - (scale * (float) bmHeight);
			float redundantXSpace = (float) viewWidth - (scale * (float) bmWidth);
			redundantYSpace /= 2;
			redundantXSpace /= 2;
			imageMatrix.postTranslate(redundantXSpace, redundantYSpace);
			
			contentWidth = viewWidth - (2 * redundantXSpace);
			contentHeight = viewHeight - (2 * redundantYSpace);
			setImageMatrix(imageMatrix);
		}
		fixTranslation();
	}
	
	/**
	 * Fixe une translation
	 */
	float getFixTrans(final float trans, final float viewSize, final float contentSize) {
		float minTrans, maxTrans;
		
		// Example: view 1000 and content 1500 allow translation from -500 to 0, so -600 yields
		// +100; view 1000 and content 800 allow 0 to 200, so 250 yields -50.
		if (contentSize <= viewSize) {
			minTrans = 0;
			maxTrans = viewSize - contentSize;
		}
		else {
			minTrans = viewSize - contentSize;
			maxTrans = 0;
		}
		
		if (trans < minTrans)
			return -trans + minTrans;
		if (trans > maxTrans)
			return -trans + maxTrans;
		return 0;
	}
	
	float getFixDragTrans(final float delta, final float viewSize, final float contentSize) {
		// Returns zero when the content fits, so a drag cannot move a smaller image.
		if (contentSize <= viewSize)
			return 0f;
		return delta;
	}
}
