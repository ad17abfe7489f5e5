/*
 * A full-screen camera screen where tapping the preview saves a JPEG to the shared external images
 * collection. The SurfaceHolder callbacks drive the camera: surfaceCreated opens it when needed,
 * surfaceChanged picks the preview size closest in pixel count to the surface and starts the
 * preview, and surfaceDestroyed stops and releases it. onResume and onPause also open and release
 * it. A tap calls takePhoto, which creates a MediaStore entry, opens its stream into the
 * outputStream field and requests the picture. onPictureTaken then writes the bytes into that
 * stream and restarts the preview.
 */
package calnevio.truckaccess.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import calnevio.truckaccess.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoRecep extends Activity implements Camera.PictureCallback, SurfaceHolder.Callback, View.OnClickListener {

	private Camera camera;
	private SurfaceView surfaceView;
	/**
	 * Tells surfaceChanged whether a preview must be stopped before the camera is reconfigured.
	 */
	private Boolean previewRunning;
	FileOutputStream outputStream;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		previewRunning = false;
		setContentView(R.layout.activity_photo_recep);
		surfaceView = (SurfaceView)findViewById(R.id.surfaceViewCamera);
		initSurface();
		surfaceView.setOnClickListener(this);
	}
	
	/**
	 * Active la prévisualisation.
	 */
	public void initSurface(){
		surfaceView.getHolder().addCallback(this);
		@SuppressWarnings("deprecation")
		int type = SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS;
		// SURFACE_TYPE_PUSH_BUFFERS is the surface type used for camera preview. The call is
		// deprecated, hence the suppression.
		surfaceView.getHolder().setType(type);
	}    

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_photo_recep, menu);
		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if(previewRunning)camera.stopPreview();
		Camera.Parameters parameters = camera.getParameters();		
		Camera.Size best = null;
		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			// Keeps the size whose pixel count is closest to the surface's. For example, on a
			// 1080x1920 surface (2,073,600 px), 1920x1080 is an exact match and beats 1280x720.
			if (best == null || Math.abs(size.width * size.height - width * height) < Math.abs(best.width * best.height - width * height)) best = size;
		}
		if (best != null) parameters.setPreviewSize(best.width, best.height);
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		camera.setParameters(parameters);
		try {
			camera.setPreviewDisplay(surfaceView.getHolder());
		}
		catch (IOException e) {}
		camera.startPreview();
		previewRunning = true;		

	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		if(camera == null) camera = Camera.open();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		if(camera != null){
			camera.stopPreview();
			previewRunning = false;
			camera.release();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		camera = Camera.open();
		SurfaceHolder holder = surfaceView.getHolder();
		// If the surface already exists, surfaceChanged will not fire again, so it is called
		// directly to start the preview with the newly opened camera.
		if (holder.getSurface() != null && holder.getSurface().isValid()) {
			surfaceChanged(holder, PixelFormat.UNKNOWN, holder.getSurfaceFrame().width(), holder.getSurfaceFrame().height());
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		if(camera != null){
			camera.release();
			camera = null;
		}
	}

	
	public void onClick(View v) {
		if(camera != null) takePhoto();
	}

	/**
	 * Prend une photo et l'enregistre dans le stockage externe.
	 */
	private void takePhoto(){
		try{
			String title = "photo_" + new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss").format(new Date()) + ".jpg";
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, title);
			values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
			values.put(MediaStore.Images.Media.DESCRIPTION, "Image prise par FormationCamera");
			values.put(MediaStore.Images.Media.DATE_TAKEN, new Date().getTime());
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			Uri photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			// The stream stays open in the field until onPictureTaken writes and closes it.
			outputStream = (FileOutputStream) getContentResolver().openOutputStream(photoUri);
			// This activity is registered for both the raw and the JPEG callbacks. Calls with null
			// data are ignored.
			camera.takePicture(null, this, this);
		}catch(Exception e){}
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		if(data != null){
			try{
				if(outputStream != null){
					outputStream.write(data);
					outputStream.flush();
					outputStream.close();
				}
			}catch(Exception e){}
			// takePicture stops the preview, so it is restarted here for the next tap.
			camera.startPreview();
		}
	}

}
