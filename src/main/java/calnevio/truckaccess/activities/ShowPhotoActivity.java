/*
 * Shows, without a title bar, the image file named by the imagePath extra by decoding it into a
 * bitmap and setting that bitmap on the TouchImageView in the layout.
 */
package calnevio.truckaccess.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;

import calnevio.truckaccess.R;
import calnevio.truckaccess.TouchImageView;

public class ShowPhotoActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_show_photo);

        Intent intent = getIntent();
        String imagePath = intent.getStringExtra("imagePath");
        // The options are left at their defaults, so the file is decoded at full resolution with
        // no sampling.
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmapImage = BitmapFactory.decodeFile(imagePath, options);
        TouchImageView view = (TouchImageView) findViewById(R.id.picture);
        view.setImageBitmap(bitmapImage);
    }
}
