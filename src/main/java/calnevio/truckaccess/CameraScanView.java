package calnevio.truckaccess;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Custom camera view that can perform barcode scanning within a defined scan area
 */
public class CameraScanView extends ViewGroup implements Camera.PreviewCallback, SurfaceHolder.Callback, View.OnClickListener
{

	// Wrapped Views
	private SurfaceView previewView;
	private FinderOverlayView overlayView;
	private CheckBox torchButton;

	// Barcode scanning
	private Camera camera;
	private byte[] previewBuffer;
	private Camera.Size previewSize;
	private OnBarcodeFoundListener barcodeListener;
	private int displayOrientation;
	private BarcodeDecoderThread decoderThread;

	//region Constructors

	public CameraScanView(Context context)
	{
		super(context);
		initViews();
	}

	public CameraScanView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews();
	}

	public CameraScanView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initViews();
	}

	public CameraScanView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews();
	}

	//endregion

	private void initViews()
	{
		// Set onClick listener to attempt to re-focus the camera
		setOnClickListener(this);

		// Set background color to black to default
		setBackgroundColor(Color.BLACK);

		// Default listener so it doesn't matter if it's never set
		barcodeListener = new OnBarcodeFoundListener()
		{
			@Override
			public void onBarcodeFound(String barcode)
			{
				Log.d("CameraScanView", "BARCODE FOUND " + barcode);
			}
		};

		// Init preview view
		previewView = new SurfaceView(getContext());

		// Init finder overlay view
		overlayView = new FinderOverlayView(getContext());

		// Init torch button
		torchButton = new CheckBox(new ContextThemeWrapper(getContext(), R.style.buttonFiltre));
		ViewGroup.MarginLayoutParams checkBoxParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		torchButton.setLayoutParams(checkBoxParams);
		torchButton.setBackgroundResource(R.drawable.button_filtre);
		torchButton.setTextColor(Color.argb(192, 255, 255, 255));
		torchButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		torchButton.setButtonDrawable(android.R.color.transparent);
		torchButton.setPadding((int)(dpToPx(10)), (int)(dpToPx(5)), (int)(dpToPx(10)), (int)(dpToPx(5)));
		torchButton.setText(getContext().getString(R.string.torche));

		// Set up the onCheckedChangeListener and init its state
		CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				setTorch(isChecked);
			}
		};
		// The state is set before the listener is attached, so this call does not fire it. The
		// manual call then applies "off" once; with no camera open yet, setTorch does nothing.
		torchButton.setChecked(false);
		onCheckedChangeListener.onCheckedChanged(torchButton, false);
		torchButton.setOnCheckedChangeListener(onCheckedChangeListener);

		// Add views to the ViewGroup
		addView(previewView);
		addView(overlayView);
		addView(torchButton);

		// Set other preview stuff
		previewView.setWillNotDraw(false);
		previewView.getHolder().addCallback(this);

		// Start with a blank overlay
		overlayView.setState(FinderOverlayView.OverlayState.BLANK);

		// Show the scan overlay in the layout editor preview
		if(isInEditMode())
		{
			overlayView.setState(FinderOverlayView.OverlayState.SCAN);
		}
	}

	//region Camera stuff

	/**
	 * Create the camera instance and start the camera preview on a background thread,
	 * then post the callback on the main thread.
	 */
	private void openCamera(final Runnable callback)
	{
		// When a camera is already open, no second decoder thread is started and only the callback
		// is posted.
		if(camera == null)
		{
			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Start the decoder thread
						decoderThread = new BarcodeDecoderThread();
						decoderThread.start();

						// Initialize the camera
						camera = Camera.open(0);
						Camera.Parameters cameraParameters = camera.getParameters();
						List<Camera.Size> sizes = cameraParameters.getSupportedPreviewSizes();

						WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
						Display display = windowManager.getDefaultDisplay();
						Point size = new Point();
						display.getSize(size);
						int screenSize = size.x * size.y;

						// Select the largest preview size that is not larger than the display surface
						int largestArea = 0;
						// The first size is always taken, so previewSize is set whenever the list
						// has entries. After that a size replaces it only if it is larger and its
						// pixel count fits the screen. On a 1080x1920 screen (2,073,600 px) a
						// 1920x1080 preview fits, because the test is <=.
						for(Camera.Size curSize : sizes)
						{
							int area = curSize.width * curSize.height;
							if(largestArea < area && (area <= screenSize || previewSize == null))
							{
								previewSize = curSize;
								largestArea = area;
							}
						}
						// An empty size list leaves previewSize null here. The
						// NullPointerException is caught below, so the callback is not posted.
						cameraParameters.setPreviewSize(previewSize.width, previewSize.height);

						// Focus mode
						String bestFocus = null;
						List<String> focusModes = cameraParameters.getSupportedFocusModes();
						if(focusModes != null)
						{
							if(focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
							{
								bestFocus = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
							}
							else if(focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
							{
								bestFocus = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
							}
							else if(focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
							{
								bestFocus = Camera.Parameters.FOCUS_MODE_AUTO;
							}
						}
						if(bestFocus != null)
						{
							cameraParameters.setFocusMode(bestFocus);
						}

						// Apply new parameters
						camera.setParameters(cameraParameters);

						// Create the buffers for making preview frames Java-accessible
						previewBuffer = new byte[previewSize.width * previewSize.height * ImageFormat.getBitsPerPixel(cameraParameters.getPreviewFormat())];
						camera.addCallbackBuffer(previewBuffer);
						// In buffered mode the camera only fills buffers that have been queued, so
						// onPreviewFrame must queue this buffer again after every frame.
						camera.setPreviewCallbackWithBuffer(CameraScanView.this);

						// Set display orientation
						Activity activity = getActivity();
						// Without an Activity, setDisplayOrientation is not called and
						// displayOrientation keeps its previous value, 0 at first.
						if(activity != null)
						{
							int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
							// Any rotation value outside the four cases leaves 0.
							displayOrientation = 0;
							// The table assumes a fixed 90-degree offset between sensor and
							// screen, so portrait ROTATION_0 gives 90. The sensor's own
							// orientation is not queried. The decoder and onLayout use this value,
							// so it must match the frames' real orientation.
							switch(rotation)
							{
								case Surface.ROTATION_0:
									displayOrientation = 90;
									break;
								case Surface.ROTATION_90:
									displayOrientation = 0;
									break;
								case Surface.ROTATION_180:
									displayOrientation = 270;
									break;
								case Surface.ROTATION_270:
									displayOrientation = 180;
									break;
							}
							camera.setDisplayOrientation(displayOrientation);
						}

						// Start preview
						try
						{
							camera.setPreviewDisplay(previewView.getHolder());
						}
						catch(IOException e)
						{
							e.printStackTrace();
						}
						camera.startPreview();
					}
					catch(RuntimeException e)
					{
						// If opening or configuring the camera fails, the callback is never posted
						// and the overlay stays BLANK.
						e.printStackTrace();
						return;
					}

					// Post the callback on the UI thread if it was provided
					if(callback != null)
					{
						// The callback touches views, so it has to run on the main thread.
						new Handler(Looper.getMainLooper()).post(callback);
					}
				}
			};
			// This thread has no Looper, so the Camera delivers its callbacks, including
			// onPreviewFrame, on the main looper.
			new Thread(runnable).start();
		}
		else if(callback != null)
		{
			new Handler(Looper.getMainLooper()).post(callback);
		}
	}

	@Override
	public void onClick(View v)
	{
		if(camera != null)
		{
			camera.cancelAutoFocus();

			Camera.Parameters parameters = null;
			try
			{
				parameters = camera.getParameters();
				if(parameters != null)
				{
					String currentFocusMode = parameters.getFocusMode();

					// Continuous modes focus on their own. Only the other modes get a one-shot
					// autoFocus, with no completion callback.
					if(currentFocusMode != null && !currentFocusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) && !currentFocusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
					{
						camera.cancelAutoFocus();
						camera.autoFocus(null);
					}
				}
			}
			catch(RuntimeException e)
			{
				e.printStackTrace();
			}
		}
	}

	private void setTorch(boolean enable)
	{
		if(camera != null)
		{
			try
			{
				Camera.Parameters parameters = camera.getParameters();
				List<String> flashModes = parameters.getSupportedFlashModes();
				String bestMode = null;
				if(flashModes != null)
				{
					if(enable)
					{
						// Turn on the torch
						if(flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
						{
							bestMode = Camera.Parameters.FLASH_MODE_TORCH;
						}
					}
					else
					{
						// Switch the flash off
						if(flashModes.contains(Camera.Parameters.FLASH_MODE_OFF))
						{
							bestMode = Camera.Parameters.FLASH_MODE_OFF;
						}
					}
				}
				if(bestMode != null)
				{
					parameters.setFlashMode(bestMode);
				}
				camera.setParameters(parameters);
			}
			catch(RuntimeException e)
			{
				e.printStackTrace();
			}
		}
	}

	//endregion

	//region Measuring and layout

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Respect the size dimension if it's exact, otherwise just use a default.
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		// AT_MOST and UNSPECIFIED both fall back to 120dp, whatever the AT_MOST bound is.
		int desiredWidth = widthMode == MeasureSpec.EXACTLY ? widthSize : (int)(dpToPx(120));
		int desiredHeight = heightMode == MeasureSpec.EXACTLY ? heightSize : (int)(dpToPx(120));
		setMeasuredDimension(desiredWidth, desiredHeight);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		int viewWidth = right - left;
		int viewHeight = bottom - top;

		// Layout the FinderOverlayView over the whole view
		overlayView.layout(0, 0, viewWidth, viewHeight);

		// Measure the torch button
		torchButton.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.AT_MOST));
		int torchWidth = torchButton.getMeasuredWidth();
		int torchHeight = torchButton.getMeasuredHeight();

		// Layout the torch button in the bottom right corner
		int margin = (int)dpToPx(5);
		torchButton.layout(viewWidth - torchWidth - margin, viewHeight - torchHeight - margin, viewWidth - margin, viewHeight - margin);

		// Layout the previewView to match the size of the preview image
		if(previewSize == null)
		{
			return;
		}
		int previewWidth = previewSize.width;
		int previewHeight = previewSize.height;
		if(displayOrientation % 180 != 0)
		{
			previewWidth = previewSize.height;
			previewHeight = previewSize.width;
		}
		// The preview is scaled to the view width and keeps its aspect ratio. Example: a 1920x1080
		// preview at orientation 90 becomes 1080x1920; in a 1080x1500 view it is 1920 tall, so the
		// overflow is 210 and it spans -210..1710, cropped evenly top and bottom. If the scaled
		// height is below the view height, the overflow is negative and the preview is inset.
		int desiredViewHeight = (int)(previewHeight / ((float)previewWidth / viewWidth));
		int verticalOverflow = (desiredViewHeight - viewHeight) / 2;
		previewView.layout(0, -verticalOverflow, viewWidth, viewHeight + verticalOverflow);
	}

	private Activity getActivity()
	{
		Context context = getContext();
		// Walks the wrapper chain, for example through a ContextThemeWrapper, until it reaches an
		// Activity. Returns null if there is none.
		while(context instanceof ContextWrapper)
		{
			if(context instanceof Activity)
			{
				return (Activity)context;
			}
			context = ((ContextWrapper)context).getBaseContext();
		}
		return null;
	}

	//endregion

	//region Surface lifecycle

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// Do nothing! startScanning() is used instead.
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		if(camera != null)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Reattaches the preview to the surface after a format or size change.
						camera.setPreviewDisplay(previewView.getHolder());
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Surface is gone so stop the camera preview
		stopScanning();
	}

	//endregion

	//region Public methods

	/**
	 * Start the preview and barcode decoding
	 * stopScanning() should be called at some point after calling this
	 */
	public void startScanning()
	{
		openCamera(new Runnable()
		{
			@Override
			public void run()
			{
				if(camera != null)
				{
					// Runs onLayout again now that previewSize is known, so the preview surface
					// gets its cropped bounds.
					requestLayout();

					if(previewView.getVisibility() != VISIBLE)
					{
						previewView.setVisibility(VISIBLE);
					}
					if(torchButton.getVisibility() != VISIBLE)
					{
						torchButton.setVisibility(VISIBLE);
					}
					// The checkbox may have changed while the camera was closed, when setTorch did
					// nothing, so its state is applied again.
					setTorch(torchButton.isChecked());

					try
					{
						camera.cancelAutoFocus();
					}
					catch(RuntimeException e)
					{
						e.printStackTrace();
					}
				}
				overlayView.setState(FinderOverlayView.OverlayState.SCAN);
			}
		});
	}

	/**
	 * Stop the live preview, stop the barcode decoding, and change the CameraScanView display to black
	 */
	public void stopScanning()
	{
		if(camera != null)
		{
			// The callback is cleared before release, so no frame is delivered to a released
			// camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;

			if(previewView.getVisibility() != GONE)
			{
				previewView.setVisibility(GONE);
			}
			if(torchButton.getVisibility() != GONE)
			{
				torchButton.setVisibility(GONE);
			}

			if(decoderThread != null)
			{
				// Wakes the decoder thread so it sees running == false and ends its loop.
				decoderThread.stopDecoding();
			}
		}
		// Always blanks the overlay, even if no camera was open.
		overlayView.setState(FinderOverlayView.OverlayState.BLANK);
	}

	/**
	 * Called by the camera whenever a frame is available
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		if(decoderThread != null)
		{
			// If the decoder is still busy with an earlier frame, this frame is dropped.
			decoderThread.offerFrame(data);
		}
		// Hand the buffer back to the camera for the next frame
		if(camera != null)
		{
			// This parameter shadows the field. Requeueing the single buffer keeps frames coming.
			camera.addCallbackBuffer(previewBuffer);
		}
	}

	/**
	 * Set barcode listener
	 * @param listener null or a valid listener
	 */
	public void setOnBarcodeFoundListener(OnBarcodeFoundListener listener)
	{
		barcodeListener = listener;
	}

	//endregion

	//region Barcode scanning thread

	private class BarcodeDecoderThread extends Thread
	{

		// Code scanning
		private byte[] pendingFrame = null;
		private boolean running = true;
		/**
		 * Allows at most one pending frame. compareAndSet lets the frame producer drop frames
		 * without blocking on the lock while decoding runs.
		 */
		private AtomicBoolean frameQueued = new AtomicBoolean(false);
		private MultiFormatReader reader;
		private final Object lock;

		BarcodeDecoderThread()
		{
			super("CameraScanViewBarcodeDecoderThread");

			// Initialize multi-format reader that looks only for the listed barcode formats
			reader = new MultiFormatReader();
			List<BarcodeFormat> formats = new ArrayList<>();
			formats.add(BarcodeFormat.UPC_A);
			formats.add(BarcodeFormat.UPC_E);
			formats.add(BarcodeFormat.EAN_13);
			formats.add(BarcodeFormat.EAN_8);
			formats.add(BarcodeFormat.CODE_39);
			formats.add(BarcodeFormat.CODE_93);
			formats.add(BarcodeFormat.CODE_128);
			formats.add(BarcodeFormat.ITF);
			formats.add(BarcodeFormat.RSS_14);
			formats.add(BarcodeFormat.RSS_EXPANDED);
			formats.add(BarcodeFormat.QR_CODE);
			Map<DecodeHintType, Object> hints = new HashMap<>();
			hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
			reader.setHints(hints);

			lock = new Object();
		}

		void offerFrame(byte[] frame)
		{
			if(frameQueued.compareAndSet(false, true))
			// If we pass the check, we have successfully reserved the frame queue, otherwise drop the frame
			{
				synchronized (lock)
				{
					// A copy: the camera refills the buffer as soon as it is queued again
					pendingFrame = frame.clone();
					lock.notify();
				}
			}
		}

		void stopDecoding()
		{
			running = false;
			synchronized(lock)
			{
				lock.notify();
			}
		}

		/**
		 * Only the first width*height bytes are rearranged; any bytes after them in newData stay
		 * zero. Other values than 90, 180 and 270 return the input unchanged.
		 */
		private Pair<byte[], int[]> rotateFrame(byte[] data, int width, int height, int rotation)
		{
			switch(rotation)
			{
				case 90:
				{
					byte[] newData = new byte[data.length];
					for (int y = 0; y < height; y++) {
						for (int x = 0; x < width; x++) {
							// Clockwise rotation. Example: width 4, height 2, source (x=0,y=0)
							// goes to index 1, and the new size is {2, 4}.
							newData[x * height + height - y - 1] = data[x + y * width];
						}
					}
					int[] newSize = { height, width };
					return new Pair<>(newData, newSize);
				}
				case 180:
				{
					byte[] newData = new byte[data.length];
					int srcI = 0;
					int destI = width * height - 1;

					for(int y = 0; y < height; y++)
					{
						for(int x = 0; x < width; x++)
						{
							// Reverses the byte order: source 0 lands at width*height-1.
							newData[destI - srcI] = data[srcI];
							srcI++;
						}
					}
					int[] newSize = { width, height };
					return new Pair<>(newData, newSize);
				}
				case 270:
				{
					byte[] newData = new byte[data.length];
					for (int y = 0; y < height; y++) {
						for (int x = 0; x < width; x++) {
							// Counter-clockwise rotation: source (x=0,y=0) goes to the start of
							// the last row, and the new size is {height, width}.
							newData[(width - x - 1) * height + y] = data[x + y * width];
						}
					}
					int[] newSize = { height, width };
					return new Pair<>(newData, newSize);
				}
				default:
				{
					return new Pair<>(data, new int[] { width, height });
				}
			}

		}

		/*
		 * Receives the frame from onPreviewFrame and checks if there's a barcode in it on a background thread
		 */
		@Override
		public void run()
		{
			while(running)
			{
				synchronized(lock)
				{
					try
					{
						// Process frame
						if(pendingFrame != null)
						{
							// The camera data needs to be rotated to face up
							Pair<byte[], int[]> rotatedData = rotateFrame(pendingFrame, previewSize.width, previewSize.height, displayOrientation);
							byte[] data = rotatedData.first;
							int dataWidth = rotatedData.second[0];
							int dataHeight = rotatedData.second[1];
							int viewWidth = getWidth();
							int viewHeight = getHeight();

							// Crops the frame to the part the view shows, centred vertically as in
							// onLayout. Example: data 1080x1920 in a 540x750 view gives ratio 2.0,
							// targetHeight 1500, targetTop 210, targetBottom 1500 and targetWidth
							// 1080.
							float widthScaleRatio = (float)dataWidth / viewWidth;
							int targetHeight = (int)((float)viewHeight * widthScaleRatio);
							// Clamped to 0 when the view is proportionally taller than the frame.
							int targetTop = Math.max(((dataHeight - targetHeight) / 2), 0);
							int targetBottom = Math.min(targetHeight, dataHeight);
							int targetWidth = Math.min((int)((float)viewWidth * widthScaleRatio), dataWidth);

							PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, dataWidth, dataHeight, 0, targetTop, targetWidth, targetBottom, false);
							HybridBinarizer binarizer = new HybridBinarizer(source);
							BinaryBitmap binaryBmp = new BinaryBitmap(binarizer);
							try
							{
								Result result = reader.decodeWithState(binaryBmp);
								if(result != null)
								{
									ResultPoint[] points = result.getResultPoints();

									// Scale result points from the data's coordinate system to the view's
									ResultPoint[] scaledPoints = new ResultPoint[points.length];
									for(int i = 0; i < points.length; i++)
									{
										scaledPoints[i] = new ResultPoint(points[i].getX() / widthScaleRatio, points[i].getY() / widthScaleRatio);
									}
									overlayView.resultPoints = scaledPoints;
									overlayView.postInvalidate();

									if(barcodeListener != null)
									{
										// Posts to the main thread. A barcode still in view is
										// reported again on every frame that decodes it.
										barcodeListener.dispatchBarcode(result.getText());
									}
								}
							}
							catch(Exception e)
							{
								// No barcode decoded from this frame; wait for the next one
							}
						}
						// The lock is held until wait() releases it, so a frame offered after the
						// queue reopens cannot send its notify before this thread is waiting.
						pendingFrame = null;
						frameQueued.set(false);

						// Wait for next frame
						lock.wait();
					}
					catch(InterruptedException e)
					{
						// An interrupt does not end the loop; only running == false does.
						e.printStackTrace();
					}
				}
			}
		}

	}

	//endregion

	//region Finder overlay view

	static class FinderOverlayView extends View
	{

		public enum OverlayState { SCAN, BLANK }
		private OverlayState state;
		private Paint cornerPaint;
		Path cornerPath;
		private Paint polygonPaint;
		Path polygonPath;
		private Paint linePaint;
		private ResultPoint[] resultPoints;

		public FinderOverlayView(Context context)
		{
			super(context);
			initPaints();
		}

		public void setState(OverlayState newState)
		{
			if(state != newState)
			{
				state = newState;
				// Redraws only when the state actually changes.
				invalidate();
			}
		}

		private void initPaints()
		{
			state = OverlayState.BLANK;

			// "Finder" corner pattern paint
			cornerPaint = new Paint();
			cornerPaint.setColor(ContextCompat.getColor(getContext(), R.color.primary));
			cornerPaint.setStrokeWidth(dpToPx(2));
			cornerPaint.setStrokeCap(Paint.Cap.BUTT);
			cornerPaint.setStrokeJoin(Paint.Join.ROUND);
			cornerPaint.setStyle(Paint.Style.STROKE);
			cornerPaint.setAntiAlias(true);

			// Live polygon drawn over a detected barcode
			polygonPaint = new Paint();
			polygonPaint.setColor(Color.RED);
			polygonPaint.setAlpha(128);
			polygonPaint.setAntiAlias(true);

			// Line drawn over a detected barcode with two result points
			linePaint = new Paint();
			linePaint.setColor(Color.RED);
			linePaint.setAlpha(128);
			linePaint.setStrokeWidth(dpToPx(15));
			linePaint.setStrokeCap(Paint.Cap.ROUND);
			linePaint.setStrokeJoin(Paint.Join.ROUND);
			linePaint.setAntiAlias(true);

			// Paths to be reused
			polygonPath = new Path();
			cornerPath = new Path();
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom)
		{
			// Save corner outset and inset lengths
			float cornerInset = dpToPx(15);
			float cornerOutset = dpToPx(25);

			// Compute the bounding rect of the corners using the inset and view dimensions
			float visibleLeft = cornerInset;
			float visibleTop = cornerInset;
			// Corner arms are 25dp long and inset 15dp from each edge. At 3x density, a 300px-wide
			// view puts the right corners at x = 255.
			float visibleRight = right - left - cornerInset;
			float visibleBottom = bottom - top - cornerInset;

			cornerPath.reset();

			cornerPath.moveTo(visibleLeft, visibleTop + cornerOutset);
			cornerPath.lineTo(visibleLeft, visibleTop);
			cornerPath.lineTo(visibleLeft + cornerOutset, visibleTop);

			cornerPath.moveTo(visibleRight - cornerOutset, visibleTop);
			cornerPath.lineTo(visibleRight, visibleTop);
			cornerPath.lineTo(visibleRight, visibleTop + cornerOutset);

			cornerPath.moveTo(visibleRight, visibleBottom - cornerOutset);
			cornerPath.lineTo(visibleRight, visibleBottom);
			cornerPath.lineTo(visibleRight - cornerOutset, visibleBottom);

			cornerPath.moveTo(visibleLeft + cornerOutset, visibleBottom);
			cornerPath.lineTo(visibleLeft, visibleBottom);
			cornerPath.lineTo(visibleLeft, visibleBottom - cornerOutset);

			super.onLayout(changed, left, top, right, bottom);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);

			switch(state)
			{
				case SCAN:
				{
					canvas.drawPath(cornerPath, cornerPaint);

					// Custom bounding polygon
					if(resultPoints != null && resultPoints.length > 2)
					{
						polygonPath.reset();
						polygonPath.moveTo(resultPoints[0].getX(), resultPoints[0].getY());
						for(int i = 1; i < resultPoints.length; i++)
						{
							polygonPath.lineTo(resultPoints[i].getX(), resultPoints[i].getY());
						}
						polygonPath.close();
						canvas.drawPath(polygonPath, polygonPaint);
					}
					// Or a line
					else if(resultPoints != null && resultPoints.length == 2)
					{
						canvas.drawLine(resultPoints[0].getX(), resultPoints[0].getY(), resultPoints[1].getX(), resultPoints[1].getY(), linePaint);
					}

					break;
				}
				case BLANK:
				{
					// Paints the whole view black, which covers the preview.
					canvas.drawColor(Color.BLACK);
					break;
				}
			}
		}

	}

	//endregion

	//region Utility methods

	public static float dpToPx(float px)
	{
		// The argument is in dp, and the result is rounded to whole pixels. At 480 dpi (3x), 10
		// becomes 30.
		return Math.round(px * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
	}

	//endregion

	abstract public static class OnBarcodeFoundListener
	{
		abstract public void onBarcodeFound(String barcode);
		void dispatchBarcode(final String barcode)
		{
			// Listeners always run on the main thread, whichever thread detected the barcode.
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					onBarcodeFound(barcode);
				}
			});
		}
	}

}
