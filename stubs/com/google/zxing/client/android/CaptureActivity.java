/*
 * Stand-in for the capture activity of zxing's Android client (package com.google.zxing.client.android),
 * which no registry serves. Only the members that ScanCB and LectureCB call are here: setTorch,
 * restartPreviewAfterDelay and the handleDecode hook that they override. It opens the back camera
 * (android.hardware.Camera) on the SurfaceView "preview_view" of the subclass's content view, decodes
 * preview frames with zxing core and hands each result to handleDecode; decoding then pauses until
 * restartPreviewAfterDelay is called.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.List;

public abstract class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final String TAG = "CaptureActivity";

	private Camera camera;
	private int displayOrientation;
	private boolean hasSurface = false;
	private boolean decoding = false;
	private final MultiFormatReader reader = new MultiFormatReader();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private HandlerThread decodeThread;
	private Handler decodeHandler;

	private final Runnable requestFrame = new Runnable() {
		@Override
		public void run() {
			if (camera != null) {
				decoding = true;
				camera.setOneShotPreviewCallback(CaptureActivity.this);
			}
		}
	};

	/**
	 * Called on the main thread with each decoded barcode and a greyscale thumbnail of the frame.
	 */
	public abstract void handleDecode(Result rawResult, Bitmap barcode);

	@Override
	protected void onResume() {
		super.onResume();
		decodeThread = new HandlerThread("CaptureDecodeThread");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper());

		SurfaceHolder holder = getPreviewView().getHolder();
		if (hasSurface) {
			openCamera(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		mainHandler.removeCallbacks(requestFrame);
		decoding = false;
		if (camera != null) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		decodeThread.quit();
		if (!hasSurface) {
			getPreviewView().getHolder().removeCallback(this);
		}
		super.onPause();
	}

	private SurfaceView getPreviewView() {
		return (SurfaceView) findViewById(getResources().getIdentifier("preview_view", "id", getPackageName()));
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			openCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The display rotation may have changed with the surface: restart the preview turned to it.
		if (camera != null) {
			camera.stopPreview();
			startPreview(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	private void openCamera(SurfaceHolder holder) {
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			// Failure is only logged and the screen stays open with no preview; zxing's client
			// shows an error dialog and finishes the activity.
			Log.w(TAG, "Camera unavailable", e);
		}
		if (camera == null) {
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(parameters);
		}
		startPreview(holder);
	}

	private void startPreview(SurfaceHolder holder) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(0, info);
		int degrees = 0;
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}
		displayOrientation = (info.orientation - degrees + 360) % 360;
		camera.setDisplayOrientation(displayOrientation);
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.w(TAG, "Cannot show the preview", e);
			return;
		}
		camera.startPreview();
		requestFrame.run();
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		if (!decoding || data == null) {
			return;
		}
		final Camera.Size size = cam.getParameters().getPreviewSize();
		final int rotation = displayOrientation;
		decodeHandler.post(new Runnable() {
			@Override
			public void run() {
				decode(data, size.width, size.height, rotation);
			}
		});
	}

	private void decode(byte[] data, int width, int height, int rotation) {
		// The frame is turned upright as shown, so that a 1D code lying across the screen runs along the rows.
		if (rotation == 90 || rotation == 270) {
			byte[] rotated = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					rotated[x * height + height - y - 1] = data[x + y * width];
				}
			}
			data = rotated;
			int tmp = width;
			width = height;
			height = tmp;
		}
		// The whole frame is decoded here; zxing's client crops it to the viewfinder's framing
		// rectangle first.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		Result result = null;
		try {
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// No barcode in this frame
		} finally {
			reader.reset();
		}
		if (result == null) {
			mainHandler.post(requestFrame);
			return;
		}
		int[] pixels = source.renderThumbnail();
		final Bitmap thumbnail = Bitmap.createBitmap(pixels, source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
		final Result decoded = result;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (decoding) {
					decoding = false;
					handleDecode(decoded, thumbnail);
				}
			}
		});
	}

	/**
	 * Switches the camera's torch on or off, where the camera has one.
	 */
	public void setTorch(boolean on) {
		if (camera == null) {
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
		List<String> flashModes = parameters.getSupportedFlashModes();
		if (flashModes != null && flashModes.contains(mode)) {
			parameters.setFlashMode(mode);
			camera.setParameters(parameters);
		}
	}

	/**
	 * Resumes decoding after a result, once the delay has passed.
	 */
	public void restartPreviewAfterDelay(long delayMS) {
		mainHandler.removeCallbacks(requestFrame);
		mainHandler.postDelayed(requestFrame, delayMS);
	}
}
