/*
 * Runs a back-camera capture screen and returns the saved JPEG paths to the caller as a string
 * list under "filePaths". onResume opens the camera, chooses picture and preview sizes, sets the
 * orientation and flash, attaches a CameraPreview and moves the state from None to Ready. The
 * capture button runs autofocus and then takePicture, and pictureCallback writes the JPEG, rotates
 * it when needed and moves the state to PictureTaken. From there the user can confirm, confirm and
 * shoot again, cancel, or crop in ImageCroppingActivity, whose result comes back through
 * onActivityResult. The fields state, cameraReady and focusBusy together decide when a shot may
 * start, and capturedPaths collects the kept files until returnResult finishes the activity.
 */
package calnevio.truckaccess.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SharedElementCallback;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.tools.AppConfig;
import calnevio.truckaccess.tools.CameraPreview;
import calnevio.truckaccess.tools.DialogHelper;
import calnevio.truckaccess.tools.OrientationSensor;
import calnevio.truckaccess.tools.PreferenceStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PhotoActivity extends Activity {

    /**
     * None holds only until the first onResume. setState ignores a request for the state it is
     * already in.
     */
    public enum CaptureState{
        None,
        Ready,
        PictureTaken
    }

    /**
     * Starts at None so that onResume moves to Ready only on its first run. Later resumes keep
     * whatever state the screen was in.
     */
    private CaptureState state = CaptureState.None;
    /**
     * Enabled while the state is Ready and in onResume. Disabled on entering PictureTaken and in
     * onPause.
     */
    OrientationSensor orientationSensor;

    private Camera camera;
    private CameraPreview mPreview;
    /**
     * Written by configurePictureSize and read by configurePreviewSize for its aspect ratio, so
     * onResume must call the two in that order.
     */
    private Camera.Size pictureSize;

    private View captureButton;
    private View confirmButton;
    private View confirmButtonAndNew;
    private View cancelButton;
    private View imageCroppingButton;

    private ImageView pictureView;
    private Uri photoUri;
    private Switch focusSwitch;
    private TextView focusSwitchText;

    private LinearLayout focusSwitchContainer;
    private LinearLayout cancelButtonContainer;
    private LinearLayout imageCroppingButtonContainer;
    private LinearLayout confirmButtonContainer;
    private LinearLayout confirmButtonAndNewContainer;

    /**
     * Follows the focus switch: continuous-picture when checked, auto otherwise. It is reapplied
     * after every shot and after every failed focus.
     */
    private String focusMode = Camera.Parameters.FOCUS_MODE_AUTO;

    /**
     * Set true once the preview starts and again at the end of each picture callback. It is
     * cleared just before takePicture so that a second focus callback cannot start another shot.
     */
    private boolean cameraReady = false;
    /**
     * Set by the first autofocus callback of a shot. Cleared when focus fails or when the picture
     * callback ends, which lets the next capture begin.
     */
    private boolean focusBusy = false;

    /**
     * When true, each photo goes straight to cropping, and the confirm, cancel and crop buttons
     * are never shown.
     */
    private boolean autoCropping = false;

    /**
     * Running total, not reduced to 0..360, so each animation starts from the current angle and
     * turns the short way.
     */
    private float rotationAngle = 0;
    private OrientationSensor.Orientation orientation = OrientationSensor.Orientation.PORTRAIT;

    /**
     * Paths the user has kept. setState(Ready) deletes the current photo file unless its path is
     * in this list.
     */
    private ArrayList<String> capturedPaths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once. Later code never changes the flag.
        autoCropping = getIntent().getBooleanExtra("autoCropping", false);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_photo);

        captureButton = findViewById(R.id.captureButton);

        confirmButton = findViewById(R.id.confirmButton);
        confirmButtonAndNew = findViewById(R.id.confirmButtonAndNew);
        cancelButton = findViewById(R.id.cancelButton);
        imageCroppingButton = findViewById(R.id.imageCroppingButton);

        pictureView = (ImageView) findViewById(R.id.imageViewPicture);
        focusSwitch = (Switch) findViewById(R.id.focusSwitch);
        focusSwitchText = (TextView) findViewById(R.id.focusSwitchText);

        focusSwitchContainer = (LinearLayout) findViewById(R.id.focusSwitchContainer);
        cancelButtonContainer = (LinearLayout) findViewById(R.id.cancelButtonContainer);
        imageCroppingButtonContainer = (LinearLayout) findViewById(R.id.imageCroppingButtonContainer);
        confirmButtonContainer = (LinearLayout) findViewById(R.id.confirmButtonContainer);
        confirmButtonAndNewContainer = (LinearLayout) findViewById(R.id.confirmButtonAndNewContainer);

        captureButton.setOnClickListener(new View.OnClickListener() {
                                             @SuppressLint("LongLogTag")
                                             @Override
                                             public void onClick(View v) {
                                                 // Clicks are ignored while a focus or shot is in
                                                 // progress, and also outside Ready.
                                                 if (!focusBusy && state == CaptureState.Ready) {
                                                     camera.autoFocus(new Camera.AutoFocusCallback() {
                                                         @Override
                                                         public void onAutoFocus(boolean autofocus, Camera camera) {
                                                             // Extra focus callbacks for the same click find
                                                             // focusBusy already set and do nothing.
                                                             if (!focusBusy) {
                                                                 focusBusy = true;

                                                                 if (autofocus) {
                                                                     // cameraReady is cleared before takePicture so that
                                                                     // a repeated callback cannot queue a second picture.
                                                                     if (cameraReady) {
                                                                         Log.v("CAMERA", "PhotoActivity mCamera.onAutoFocus mCamera.takePicture()");
                                                                         cameraReady = false;
                                                                         PhotoActivity.this.camera.takePicture(null, null, pictureCallback);
                                                                     }
                                                                 }
                                                                 else {
                                                                     // The locale is applied before getString so the
                                                                     // dialog text uses the app's language.
                                                                     AppConfig.getInstance().applyLocale(TruckAccessMobileApplication.getAppContext());
                                                                     DialogHelper.showMessage(
                                                                             getString(R.string.photo_no_focus_dialog_title),
                                                                             getString(R.string.photo_no_focus_dialog_body),
                                                                             PhotoActivity.this);

                                                                     // After a failed focus the preview stays in Ready.
                                                                     // The focus mode is restored after a one-second
                                                                     // delay and focusBusy is cleared so the user can
                                                                     // press capture again.
                                                                     PhotoActivity.this.camera.cancelAutoFocus();
                                                                     setFocusMode(focusMode, true);
                                                                     focusBusy = false;
                                                                 }
                                                             }
                                                         }
                                                     });
                                                 }
                                             }
                                         }
        );

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path is added before returnResult. returnResult acts only in PictureTaken,
                // which is the state while these buttons are visible.
                capturedPaths.add(photoUri.getPath());
                returnResult();
            }
        });

        confirmButtonAndNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because the path is now in capturedPaths, the setState(Ready) call below keeps
                // the file instead of deleting it.
                capturedPaths.add(photoUri.getPath());
                setState(CaptureState.Ready);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back to Ready also deletes the shown photo file, because its path was
                // never added to capturedPaths.
                if (state != CaptureState.PictureTaken)
                    return;

                setState(CaptureState.Ready);
            }
        });

        imageCroppingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchCropping();
            }
        });

        focusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The label is greyed out while continuous focus is off.
                int color = isChecked ? android.R.color.white : R.color.disabled;
                focusSwitchText.setTextColor(getResources().getColor(color));

                focusMode = isChecked ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_AUTO;

                // camera is null between onPause and onResume. onResume reloads the saved choice
                // into the switch after it opens the camera.
                if (camera != null)
                    setFocusMode(focusMode, true);

                // Stored as "true" or "false" and read back in onResume with Boolean.valueOf.
                PreferenceStore.putSetting(getApplicationContext(),
                        PreferenceStore.BOOLEAN,
                        "PHOTO_ACTIVITY_AUTOFOCUS",
                        Boolean.toString(isChecked));
            }
        });

        focusSwitchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inverse switch value and leave the rest to the OnCheckedChange callback.
                focusSwitch.setChecked(!focusSwitch.isChecked());
            }
        });

        orientationSensor = new OrientationSensor(PhotoActivity.this,
                SensorManager.SENSOR_DELAY_NORMAL,
                new OrientationSensor.OrientationListener(){
                    @Override
                    public void onOrientationChanged(OrientationSensor.Orientation newOrientation, OrientationSensor.Orientation lastOrientation) {
                        orientation = newOrientation;

                        // The change is the difference between the two sensor rotations, folded
                        // into -180..180. For example, if the old rotation is 270 and the new one
                        // is 0, the raw -270 becomes 90.
                        float a1 = orientationSensor.getRotation(lastOrientation);
                        float a2 = orientationSensor.getRotation(newOrientation);

                        float rotation = a2 - a1;

                        if (Math.abs(rotation) > 180.0f)
                            rotation = rotation < 0.0f ? 360.0f + rotation : rotation - 360.0f;

                        // The angle is accumulated rather than set, so the switch never spins the
                        // long way round across 0.
                        rotationAngle += rotation;

                        focusSwitchContainer.animate()
                                .setDuration(200)
                                .rotation(rotationAngle)
                                .start();
                    }
                }
        );

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This request code is the same one launchCropping passes to startActivityForResult.
        if(548545198 == requestCode) {

            if(Activity.RESULT_OK == resultCode) {
                // The cropped image's Uri replaces photoUri. Setting null first makes the
                // ImageView reload even when the Uri is unchanged.
                photoUri = (Uri) data.getExtras().get(Intent.EXTRA_STREAM);
                pictureView.setImageURI(null);
                pictureView.setImageURI(photoUri);
                pictureView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                // In auto-cropping mode the cropped file is always kept. Without a request for a
                // new photo the activity returns at once, because the state is still PictureTaken
                // from the picture callback.
                boolean takeNewPhoto = data.getBooleanExtra("takeNewPhoto", false);

                if (autoCropping) {
                    capturedPaths.add(photoUri.getPath());

                    if (!takeNewPhoto)
                        returnResult();
                }

                // Without auto-cropping the state is already PictureTaken, so the call changes
                // nothing and the cropped image stays on screen for review.
                if (autoCropping && takeNewPhoto)
                    setState(CaptureState.Ready);
                else
                    setState(CaptureState.PictureTaken);
            }
            else if (Activity.RESULT_CANCELED == resultCode) {
                // A cancelled crop in auto-cropping mode goes back to Ready, which also deletes
                // the uncropped file. Otherwise the photo stays on screen for review.
                if (state == CaptureState.PictureTaken && autoCropping)
                    setState(CaptureState.Ready);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Changes the screen's mode. Ready shows the live camera and its controls, restarts the
     * preview and removes an unkept photo. PictureTaken shows the photo with the review buttons.
     */
    public void setState(CaptureState newState) {

        if (newState == state)
            return;

        state = newState;

        if (state == CaptureState.Ready) {

            Log.v("CAMERA", "PhotoActivity.setState mCamera.startPreview()");

            // The camera may have been released, so it is reopened before the preview starts.
            if (camera == null)
                camera = getCameraInstance();

            captureButton.setVisibility(View.VISIBLE);
            focusSwitchContainer.setVisibility(View.VISIBLE);

            confirmButtonContainer.setVisibility(View.GONE);
            confirmButtonAndNewContainer.setVisibility(View.GONE);
            cancelButtonContainer.setVisibility(View.GONE);
            imageCroppingButtonContainer.setVisibility(View.GONE);
            pictureView.setVisibility(View.GONE);

            camera.startPreview();

            cameraReady = true;

            // Deletes the previous shot only if it was not kept. For example, after "confirm and
            // new" the path is in capturedPaths and the file survives, but after cancel it is
            // removed.
            if (photoUri != null && capturedPaths.contains(photoUri.getPath()) == false) {
                File file = new File(photoUri.getPath());
                if (file.exists()) {
                    file.delete();
                }
            }

            orientationSensor.enable();
        }
        else if (state == CaptureState.PictureTaken) {

            // In auto-cropping mode these buttons stay hidden, because the picture callback opens
            // cropping right after this call.
            if (!autoCropping) {
                captureButton.setVisibility(View.GONE);
                focusSwitchContainer.setVisibility(View.GONE);

                confirmButtonContainer.setVisibility(View.VISIBLE);
                confirmButtonAndNewContainer.setVisibility(View.VISIBLE);
                cancelButtonContainer.setVisibility(View.VISIBLE);
                imageCroppingButtonContainer.setVisibility(View.VISIBLE);
            }

            pictureView.setVisibility(View.VISIBLE);
            pictureView.setScaleType(ImageView.ScaleType.FIT_XY);

            // Away from portrait, the file is decoded and turned by the sensor's rotation for
            // display only. The file on disk is left as it is.
            if (orientation != OrientationSensor.Orientation.PORTRAIT) {
                final BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
                sBitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

                Bitmap scaled;
                Bitmap org = BitmapFactory.decodeFile(photoUri.getPath());
                Matrix matrix = new Matrix();
                int rotation = (int) orientationSensor.getRotation(orientation);
                matrix.postRotate(rotation);
                scaled = Bitmap.createBitmap(org, 0,0, org.getWidth(), org.getHeight(), matrix, true);
                pictureView.setImageBitmap(scaled);
            }
            else {
                pictureView.setImageURI(photoUri);
            }

            orientationSensor.disable();
        }
    }


    /**
     * Applies a focus mode only if the camera lists it as supported; otherwise the call does
     * nothing. With delay, the change runs once on a new single-thread executor after 1000 ms and
     * reads the camera field at that moment, off the UI thread.
     */
    private void setFocusMode(final String mode, final boolean delay) {
        if (delay) {
            ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    Camera.Parameters parameters = camera.getParameters();
                    List<String> focusModes = parameters.getSupportedFocusModes();
                    if (focusModes.contains(mode)) {
                        parameters.setFocusMode(mode);
                        camera.setParameters(parameters);
                    }
                }
            }, 1000, TimeUnit.MILLISECONDS);
        }
        else {
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes.contains(mode)) {
                parameters.setFocusMode(mode);
                camera.setParameters(parameters);
            }
        }
    }

    @Override
    public void setEnterSharedElementCallback(SharedElementCallback callback) {
        super.setEnterSharedElementCallback(callback);
    }

    /**
     * Cropping can only start from PictureTaken. The result returns to onActivityResult under the
     * shared request code.
     */
    private void launchCropping() {

        if (state != CaptureState.PictureTaken)
            return;

        Intent intent = new Intent(this, ImageCroppingActivity.class);
        intent.putExtra(Intent.EXTRA_STREAM, photoUri);
        intent.putExtra("autocroping", autoCropping);

        startActivityForResult(intent, 548545198);

    }

    /**
     * Reuses the launching intent as the result, adds every kept path, and closes the screen.
     * Calls made outside PictureTaken do nothing.
     */
    private void returnResult() {

        if (state != CaptureState.PictureTaken)
            return;

        Intent returnIntent = getIntent();
        returnIntent.putExtra("filePaths", capturedPaths);
        setResult(RESULT_OK, returnIntent);

        this.finish();
    }

    /**
     * Sorts the supported picture sizes by pixel count, smallest first, and keeps the last one
     * that is wider than 1.2:1 and has at most 5,000,000 pixels. For example, 2592x1944 (5,038,848
     * px) is over the limit, so 1920x1080 (ratio 1.78) is chosen. If no size qualifies, the
     * smallest is used. With one size or fewer, nothing is set.
     */
    private void configurePictureSize() {
        List<Camera.Size> PPsizes = camera.getParameters().getSupportedPictureSizes();
        int limit = PPsizes.size();

        if (limit <= 1) {
            return;
        }

        // Sort by ascending pixel count
        Collections.sort(PPsizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size a, Camera.Size b) {
                int aPixels = a.height * a.width;
                int bPixels = b.height * b.width;
                if (aPixels > bPixels) {
                    return 1;
                }
                if (bPixels > aPixels) {
                    return -1;
                }
                return 0;
            }
        });

        Camera.Size selectedSize = PPsizes.get(0);

        // Keep the largest wide size of at most 5 megapixels
        for(int i = 0; i < limit; i++) {
            Camera.Size curSize = PPsizes.get(i);
            float ratio = (float) curSize.width / (float) curSize.height;
            if (ratio > 1.2 && (curSize.width * curSize.height) <= 5000000) {
                selectedSize =  curSize;
            }
        }

        Camera.Parameters parameters = camera.getParameters();
        parameters.setPictureSize(selectedSize.width, selectedSize.height);
        camera.setParameters(parameters);

        pictureSize = selectedSize;
    }

    /**
     * Sorts preview sizes largest first, then takes the one whose aspect ratio is closest to
     * pictureSize. The strict comparison keeps the first match on ties, so for a 1920x1080
     * picture, 1280x720 wins over 640x360. The chosen size also decides the dimensions of the
     * preview frame.
     */
    private void configurePreviewSize() {
        Log.v("CAMERA", "PhotoActivity.configurePreviewSize");

        Camera.Parameters params = camera.getParameters();
        List<Camera.Size> PVsizes = params.getSupportedPreviewSizes();
        int limit = PVsizes.size();

        if (limit <= 1) {
            return;
        }

        Collections.sort(PVsizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size a, Camera.Size b) {
                int aPixels = a.height * a.width;
                int bPixels = b.height * b.width;
                if (aPixels < bPixels) {
                    return 1;
                }
                if (aPixels > bPixels) {
                    return -1;
                }
                return 0;
            }
        });

        float ratioPP = (float) pictureSize.width / (float) pictureSize.height;
        Camera.Size selectedSize = null;
        float minDelta = Float.MAX_VALUE;

        // Pick the preview size whose aspect ratio is closest to the picture size
        for(int i = 0; i < limit; i++) {
            Camera.Size curSize = PVsizes.get(i);
            float ratio = (float) curSize.width / (float) curSize.height;

            float delta = Math.abs(ratio - ratioPP);

            if (delta < minDelta) {
                selectedSize = curSize;
                minDelta = delta;
            }
        }

        if (selectedSize != null) {

            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(selectedSize.width, selectedSize.height);

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // The display ratio is height over width, while the preview ratio is the camera's
            // width over height. The two are compared as if the preview is turned a quarter turn
            // on screen.
            float ratioDisplay = (float) size.y / (float) size.x;
            float ratioPreview = (float) selectedSize.width / (float) selectedSize.height;

            View cameraLayout = findViewById(R.id.surfaceview1);
            ViewGroup.LayoutParams previewLayoutParameters = cameraLayout.getLayoutParams();

            // If the preview is less elongated than the screen, it fills the screen width. For
            // example, with a 1080x1920 display and a 1440x1080 preview (1.33 < 1.78), the frame
            // becomes 1080 wide and 1440*1080/1080 = 1440 high. Otherwise it fills the height.
            // Multiplying before dividing limits integer truncation.
            if (ratioPreview < ratioDisplay) {

                previewLayoutParameters.height = selectedSize.width * size.x / selectedSize.height;
                previewLayoutParameters.width = size.x;

            } else {

                previewLayoutParameters.height = size.y;
                previewLayoutParameters.width = selectedSize.height * size.y / selectedSize.width;
            }

            camera.setParameters(parameters);
        }
    }

    /**
     * Uses the mounting orientation of the last back-facing camera found, or 90 if there is none.
     * The same angle is applied to the saved JPEG rotation and to the preview.
     */
    public void setCameraDisplayOrientation() {
        Log.v("CAMERA", "PhotoActivity.setCameraDisplayOrientation");

        int rotation = 90;

        int numberOfCameras = Camera.getNumberOfCameras();

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        for (int cameraId = 0; cameraId < numberOfCameras; cameraId++) {
            Camera.getCameraInfo(cameraId, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                rotation = cameraInfo.orientation;
            }
        }

        // Adding 360 before the modulo keeps the value in 0..359. For example, 270 becomes 630 and
        // then 270.
        rotation += 360;
        rotation = rotation % 360;

        if (camera == null)
            camera = PhotoActivity.getCameraInstance();

        Camera.Parameters parameters = camera.getParameters();
        parameters.setRotation(rotation);
        camera.setParameters(parameters);
        camera.setDisplayOrientation(rotation);
    }

    @Override
    protected void onPause() {
        // The camera is released so it can be opened again in onResume. The preview view is
        // removed because onResume adds a new one each time.
        super.onPause();
        releaseCamera();
        orientationSensor.disable();

        ((FrameLayout) findViewById(R.id.surfaceview1)).removeView(mPreview);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If onPause did not release the camera, the existing instance is reused.
        if (camera == null)
            camera = getCameraInstance();

        // Camera busy or missing: the screen closes without a photo
        if (camera == null) {
            finish();
            return;
        }

        // pictureSize must be chosen before the preview size, because configurePreviewSize matches
        // its aspect ratio.
        configurePictureSize();
        configurePreviewSize();
        setCameraDisplayOrientation();

        // Create the preview view and add it to the camera frame.
        mPreview = new CameraPreview(this, camera);
        FrameLayout preview = (FrameLayout) findViewById(R.id.surfaceview1);

        orientationSensor.enable();

        // Index 0 puts the preview behind the other children of the frame.
        preview.addView(mPreview, 0);

        // Configure the flash mode
        Camera.Parameters params = camera.getParameters();

        // Set the flash mode to auto
        if (params.getFlashMode() != null)
            params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);

        camera.setParameters(params);

        String sort = PreferenceStore.getSetting(getApplicationContext(),
                PreferenceStore.BOOLEAN,
                "PHOTO_ACTIVITY_AUTOFOCUS");

        // Boolean.valueOf gives false for null or any text other than "true", so the first run
        // starts in auto focus mode.
        boolean focusEnabled = Boolean.valueOf(sort);
        focusSwitch.setChecked(focusEnabled);

        // Only the first resume starts the capture flow. Later resumes keep the current state.
        if (state == CaptureState.None)
            setState(CaptureState.Ready);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Clearing the field after release lets the null checks elsewhere reopen the camera.
     */
    private void releaseCamera() {
        if (camera != null) {
            Log.v("CAMERA", "PhotoActivity.releaseCamera");
            camera.release();
            camera = null;
        }
    }

    /**
     * Camera.open() with no id opens the first back-facing camera. Returns null when the device
     * has no camera or when opening throws, for example when another app holds it.
     */
    @SuppressLint("LongLogTag")
    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            Log.v("CAMERA", "PhotoActivity.getCameraInstance");

            int numCameras = Camera.getNumberOfCameras();
            if(numCameras > 0) {
                //Return back camera
                c = Camera.open();
            }
        }
        catch (Exception e){
            Log.e("CAMERA_ACTIVITY", e.getMessage());
        }
        return c; // returns null if camera is unavailable
    }


    /**
     * Runs on each JPEG from takePicture. Every path through it clears focusBusy and sets
     * cameraReady, so capture is unlocked again.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @SuppressLint("LongLogTag")
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // With no data, nothing is saved and the flags are reset so the user can try again.
            if (data == null) {
                Log.v("CAMERA", "PhotoActivity.mPictureCallback data NULL");

                cameraReady = true;
                focusBusy = false;

                return;
            }
            else {
                Log.v("CAMERA", "PhotoActivity.mPictureCallback data " + data.length + " bytes");
            }

            // The JPEG is first written unchanged, so that ExifInterface can read its tags from
            // the file.
            File pictureFile = DetailEtape.createMediaFile(1);

            FileOutputStream fos;
            try {
                fos = new FileOutputStream(pictureFile);
                fos.write(data);
                fos.close();

                ExifInterface exif = new ExifInterface(pictureFile.getAbsolutePath());

                // If the tag is missing, the default 1 means normal orientation.
                int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

                // If the width tag is missing, the default 2000 lets the picture pass the check
                // below. Images narrower than 500 px are rejected.
                int pictureSize = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 2000);

                if (pictureSize < 500) {
                    DialogHelper.showMessage(
                            getString(R.string.photo_photo_illisible_dialog_title),
                            getString(R.string.photo_photo_illisible_dialog_body),
                            PhotoActivity.this);


                    // Passing through PictureTaken makes the call to Ready take effect, since a
                    // direct setState(Ready) would be a no-op. That call restarts the preview that
                    // takePicture stopped.
                    setState(PhotoActivity.CaptureState.PictureTaken);
                    setState(PhotoActivity.CaptureState.Ready);
                    pictureFile.delete();
                    cameraReady = true;
                    focusBusy = false;
                    return;
                }

                // Rewrite the file only when the EXIF data or the device orientation requires a rotation
                if ((exifOrientation == 0 || exifOrientation == 1) && orientation == OrientationSensor.Orientation.PORTRAIT)
                    ;
                else {
                    BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
                    sBitmapOptions.inSampleSize = 1;

                    Bitmap hallo = BitmapFactory.decodeByteArray(data, 0, data.length, sBitmapOptions);

                    // The EXIF rotation is applied first, then the device orientation on top of
                    // it.
                    switch (exifOrientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            hallo = rotateBitmap(hallo, 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            hallo = rotateBitmap(hallo, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            hallo = rotateBitmap(hallo, 270);
                            break;
                    }

                    if (orientation != OrientationSensor.Orientation.PORTRAIT) {
                        // Device orientation maps to a turn: LANDSCAPE to 270, REVERSED_LANDSCAPE
                        // to 90, REVERSED_PORTRAIT to 180, and anything else to 0.
                        int rotate = 270;

                        switch (orientation) {
                            case LANDSCAPE:
                                break;
                            case REVERSED_LANDSCAPE:
                                rotate = 90;
                                break;
                            case REVERSED_PORTRAIT:
                                rotate = 180;
                                break;
                            default:
                                rotate = 0;
                        }

                        hallo = rotateBitmap(hallo, rotate);
                    }

                    // Re-encoding at quality 95 overwrites the file. Bitmap.compress writes no
                    // EXIF orientation, so the upright pixels are not turned a second time by
                    // viewers.
                    FileOutputStream outFile = new FileOutputStream(pictureFile);
                    hallo.compress(Bitmap.CompressFormat.JPEG, 95, outFile);
                    outFile.close();
                    hallo.recycle();
                }

                photoUri = Uri.fromFile(pictureFile);

                // Any focus still in progress is cancelled, and the chosen mode is reapplied one
                // second later.
                PhotoActivity.this.camera.cancelAutoFocus();
                setFocusMode(focusMode, true);

                setState(CaptureState.PictureTaken);

                // In auto-cropping mode, cropping opens at once. The state is already
                // PictureTaken, which launchCropping requires.
                if (autoCropping)
                    launchCropping();

            } catch (FileNotFoundException e) {
                // On a file error the state is left unchanged. Only the flags below are reset.
                Log.d("CAMERA_ACTIVITY", "File not found: " + e.getMessage());
            } catch (IOException e) {
                Log.d("CAMERA_ACTIVITY", "Error accessing file: " + e.getMessage());
            }

            cameraReady = true;
            focusBusy = false;
        }
    };

    /**
     * Returns a new bitmap turned by angle, with width and height swapped for 90 and 270. The
     * source bitmap is not recycled here.
     */
    public static Bitmap rotateBitmap(Bitmap source, int angle) {
        int w = source.getWidth();
        int h = source.getHeight();

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        return Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
    }
}
