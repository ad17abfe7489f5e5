/*
 * Shows a photo given through EXTRA_STREAM, finds the document in it, lets the user crop it and
 * writes the result back. onCreate loads OpenCV, loads the image into CroppingImageView and starts
 * detection, keeping confirm disabled until the view reports a document. The first confirm crops
 * to the detected format and shows the format toggle, plus the confirm-and-new button when the
 * "autocroping" extra is true. A later confirm overwrites the source file with the cropped JPEG
 * and returns its URI with a takeNewPhoto flag. Back and cancel first undo a crop and leave only
 * from the uncropped state.
 */
package calnevio.truckaccess.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import calnevio.truckaccess.CroppingImageView;
import calnevio.truckaccess.R;

import org.opencv.android.OpenCVLoader;

import java.io.File;
import java.io.FileOutputStream;

public class ImageCroppingActivity extends Activity {
    private CroppingImageView croppingView;
    private Uri sourceUri;
    private LinearLayout formatContainer;
    private TextView formatText;
    private LinearLayout confirmContainer;
    private ImageButton chooseFormatButton;
    /**
     * False while showing the whole photo, true after the first confirm. It decides whether
     * confirm crops or saves and whether back undoes or leaves.
     */
    private boolean cropped = false;
    /**
     * Static, so OpenCV is initialised at most once per process.
     */
    private static boolean opencvLoaded = false;

    @SuppressWarnings("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After the first successful load the check is skipped; if loading fails the activity
        // closes before any view is set up.
        if (!opencvLoaded) {
            if (!OpenCVLoader.initDebug()) {
                finish();
                return;
            }
        }
        opencvLoaded = true;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_image_cropping);

        sourceUri = null;
        try {
            Bundle extras = getIntent().getExtras();
            // The incoming URI is both the image shown and the file that saveCrop overwrites.
            sourceUri = (Uri) extras.get(Intent.EXTRA_STREAM);
        }
        catch (NullPointerException e) {
            e.printStackTrace();
            finish();
        }

        croppingView = (CroppingImageView) findViewById(R.id.croppingImageView);
        croppingView.setSourceImageURI(sourceUri);

        ImageButton cancelButton = (ImageButton) findViewById(R.id.cancelButton);
        final ImageButton confirmButton = (ImageButton) findViewById(R.id.confirmButton);
        // Enabled only by the document-found callback, so cropping cannot start before detection
        // ends.
        confirmButton.setEnabled(false);
        chooseFormatButton = (ImageButton) findViewById(R.id.chooseFormatButton);
        formatText = (TextView) findViewById(R.id.chooseFormatText);
        formatContainer = (LinearLayout) findViewById(R.id.chooseFormatButtonContainer);
        ImageButton confirmButtonAndNew = (ImageButton) findViewById(R.id.confirmButtonAndNew);
        confirmContainer = (LinearLayout) findViewById(R.id.confirmButtonAndNewContainer);

        confirmButtonAndNew.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until a crop exists; saving returns takeNewPhoto true so the caller can
                // take another photo.
                if (cropped) {
                    saveCrop(true);
                }
            }
        });

        updateFormatLabel();
        formatContainer.setVisibility(View.GONE);
        confirmContainer.setVisibility(View.GONE);

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });

        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cropped) {
                    saveCrop(false);
                }
                else {
                    // First press: crop to the detected format and show the portrait/landscape
                    // toggle.
                    croppingView.cropToFormat(true);
                    updateFormatLabel();
                    formatContainer.setVisibility(View.VISIBLE);
                    cropped = true;
                    if (getIntent().getExtras().getBoolean("autocroping")){
                        confirmContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        chooseFormatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches between portrait and landscape and crops again, so the label is updated
                // after the new crop.
                croppingView.toggleFormat();
                croppingView.crop();
                updateFormatLabel();
            }
        });

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        croppingView.setOnDocumentFoundListener(new CroppingImageView.DocumentFoundListener() {
            @Override
            public void onDocumentFound() {
                confirmButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            }
        });

        Toast.makeText(this, getString(R.string.recherche_du_document), Toast.LENGTH_SHORT).show();

        croppingView.detectDocument();
    }

    private void saveCrop(boolean takeNewPhoto) {
        BitmapDrawable bitmapDrawable = ((BitmapDrawable)croppingView.getDrawable());
        Bitmap croppedBitmap = bitmapDrawable.getBitmap();

        // Writes over the source file itself, at JPEG quality 95, so the returned URI is the same
        // as the one received.
        File file = new File(sourceUri.getPath());
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
            outputStream.close();
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_STREAM, sourceUri);
            intent.putExtra("takeNewPhoto", takeNewPhoto);
            // Set only when writing succeeds. On an exception the activity still finishes, and the
            // result stays RESULT_CANCELED, the default for an activity.
            setResult(Activity.RESULT_OK, intent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        finish();
    }

    private void updateFormatLabel() {
        CroppingImageView.DocumentFormat format = croppingView.getDocumentFormat();
        // A format that is neither landscape nor portrait leaves the label unchanged.
        if (format.isLandscape()) {
            formatText.setText(getString(R.string.paysage));
        }
        else if (format.isPortrait()){
            formatText.setText(getString(R.string.portrait));
        }
    }

    private boolean handleBack() {
        if (cropped) {
            // Reloads the original image from the file, then hides the format and confirm-and-new
            // controls, returning to the uncropped state.
            croppingView.setImageURI(sourceUri);
            croppingView.refreshImage();
            formatContainer.setVisibility(View.GONE);
            confirmContainer.setVisibility(View.GONE);
            cropped = false;
        }
        else {
            finish();
        }
        // Always true, so the back key counts as handled whether it undid a crop or closed the
        // screen.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return handleBack();
        }
        return super.onKeyDown(keyCode, event);
    }
}
