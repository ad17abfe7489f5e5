/*
 * An EditText that, while it holds text, draws a clear icon at its right edge and empties the
 * field when a touch ends inside a strip around that icon. Layout computes the icon and touch
 * rectangles in view coordinates, drawing shifts them by the canvas clip origin, and touch
 * handling tests the same strip. A text watcher keeps the shared hasText flag current, and that
 * flag gates both drawing and touch interception, so an empty field behaves as a plain EditText.
 */
package calnevio.truckaccess;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class ClearableEditText extends EditText
{

	private Bitmap clearIcon;
	private Rect iconSource;
	private Rect iconTarget;
	private Paint backgroundPaint;
	private Paint pressedPaint;
	private float iconSize;
	private float iconMargin;
	private int iconLeft, iconTop, iconRight, iconBottom;
	private int touchLeft, touchTop, touchRight, touchBottom;
	private Rect clipBounds;

	private boolean hasText = false;
	private boolean pressed = false;

	public ClearableEditText(Context context)
	{
		super(context);
		initAttributes(context, null);
	}

	public ClearableEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs);
	}

	public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		initAttributes(context, attrs);
	}

	private void initAttributes(Context context, AttributeSet attrs)
	{
		// Get icon attribute
		int icon = android.R.drawable.ic_delete;
		if(attrs != null)
		{
			// Index 0 of the styleable supplies the icon resource; the platform delete icon is the
			// default when the attribute is absent or no attrs are given.
			icon = context.getTheme().obtainStyledAttributes(attrs, Attrs.Styleables.ClearableEditText, 0, 0).getResourceId(0, android.R.drawable.ic_delete);
		}

		// Initialize misc
		clipBounds = new Rect();

		// Initialize backgroundPaint
		backgroundPaint = new Paint();
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setColor(Color.WHITE);
		backgroundPaint.setAlpha(192);

		// Initialize pressedPaint
		pressedPaint = new Paint();
		pressedPaint.setStyle(Paint.Style.FILL);
		pressedPaint.setColor(ContextCompat.getColor(context, R.color.dialogButtonPressed));

		// Initialize clear icon
		clearIcon = BitmapFactory.decodeResource(getResources(), icon);
		iconSource = new Rect(0, 0, clearIcon.getWidth(), clearIcon.getHeight());
		iconTarget = new Rect();

		// Initialize sizes
		iconSize = dpToPx(20);
		iconMargin = dpToPx(7);

		// Initialize text watcher
		hasText = !getText().toString().isEmpty();
		// Redraws only when the text flips between empty and non-empty, since further typing does
		// not change whether the icon shows.
		addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable s)
			{
				boolean newHasText = !s.toString().isEmpty();
				if(hasText != newHasText)
				{
					hasText = newHasText;
					invalidate();
				}
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

		// Calculate icon dimensions
		float iconScale = iconSize / (float)clearIcon.getHeight();
		// The icon is scaled to iconSize in height, keeping its aspect ratio: a 40x40 bitmap with
		// iconSize 20 gives scale 0.5 and width 20.
		float iconWidth = iconScale * (float)clearIcon.getWidth();
		float iconHeight = iconSize;
		// Centres the icon vertically: a view 48 high with a 20-high icon gives padding 14, so the
		// icon spans 14 to 34.
		float iconYPadding = (getHeight() - iconHeight) / 2f;

		// Calculate icon bounds
		iconLeft = (int)((float)getWidth() - iconWidth - iconMargin);
		iconTop = (int)iconYPadding;
		iconRight = (int)((float)getWidth() - iconMargin);
		iconBottom = (int)((float)getHeight() - iconYPadding);

		// Update icon draw target
		iconTarget.set(iconLeft, iconTop, iconRight, iconBottom);

		// Calculate extended touch region
		touchLeft = (int)((float)getWidth() - iconWidth - (iconMargin * 2f));
		// With touchLeft one margin further left than iconLeft, the touch strip spans the full
		// height up to the right edge, so it is larger than the drawn icon.
		touchTop = 0;
		touchRight = getWidth();
		touchBottom = getHeight();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if(hasText)
		{
			// The stored rectangles are relative to the view, so the clip origin is added to each
			// before drawing to follow any shift of the canvas origin.
			canvas.getClipBounds(clipBounds);

			// Draw background
			if(pressed)
			{
				// When pressed, the whole touch strip is filled; otherwise only the icon rectangle
				// gets the translucent white backing.
				canvas.drawRect(touchLeft + clipBounds.left, touchTop + clipBounds.top, touchRight + clipBounds.left, touchBottom + clipBounds.top, pressedPaint);
			}
			else
			{
				canvas.drawRect(iconLeft + clipBounds.left, iconTop + clipBounds.top, iconRight + clipBounds.left, iconBottom + clipBounds.top, backgroundPaint);
			}

			// Offset drawing target to account for inset fields
			iconTarget.left += clipBounds.left;
			iconTarget.top += clipBounds.top;
			iconTarget.right += clipBounds.left;
			iconTarget.bottom += clipBounds.top;

			// Draw icon
			canvas.drawBitmap(clearIcon, iconSource, iconTarget, null);

			// Restore draw target
			iconTarget.left -= clipBounds.left;
			// Undoes the offset so iconTarget keeps its layout values and offsets don't pile up
			// across draws.
			iconTarget.top -= clipBounds.top;
			iconTarget.right -= clipBounds.left;
			iconTarget.bottom -= clipBounds.top;
		}
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event)
	{
		if(hasText)
		{
			float x = event.getX();
			float y = event.getY();

			// Inside icon touch region
			if(touchLeft <= x && x <= touchRight && touchTop <= y && y <= touchBottom)
			{
				// Inside the strip every action is consumed; move shows the pressed state, up
				// clears the text, and down changes nothing.
				switch(event.getAction())
				{
					case MotionEvent.ACTION_MOVE:
						if(!pressed)
						{
							pressed = true;
							invalidate();
						}
						break;
					case MotionEvent.ACTION_UP:
						// setText fires the watcher, which then finds hasText already false and
						// makes no change.
						hasText = false;
						pressed = false;
						setText("");
						break;
				}
				return true;
			}
			// Outside touch region
			else if(pressed)
			{
				// Moving out of the strip drops the pressed look, and the event then goes to
				// normal EditText handling.
				pressed = false;
				invalidate();
			}
		}
		// Fall through to normal EditText behavior
		return super.onTouchEvent(event);
	}

	//region Utility methods

	public static float dpToPx(float px)
	{
		// Scales by the system density over a 160 dpi baseline and rounds: 20 at 480 dpi gives 60.
		return Math.round(px * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
	}

	//endregion
}
