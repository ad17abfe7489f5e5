/*
 * Test screen that plays a raw sound when a button is tapped and shows a zoomable image. SoundPool
 * loads the sound asynchronously: the completion callback sets soundLoaded, and the click listener
 * plays only once that flag is set, so taps made before loading finishes do nothing. The pool is
 * released in onDestroy.
 */
package calnevio.truckaccess.activities;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import calnevio.truckaccess.R;
import calnevio.truckaccess.TouchImageView;

public class TestTouch extends Activity {
	
	Button soundButton;
	private SoundPool soundPool;
	private int soundId;
	boolean soundLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_touch);
		
		this.soundButton = (Button) findViewById(R.id.btSound);
		this.soundButton.setOnClickListener(this.playSoundListener);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load the sound
		soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 100);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				soundLoaded = true;
			}
		});
        soundId = soundPool.load(this, R.raw.pi, 1);
        
        TouchImageView snoop = (TouchImageView) findViewById(R.id.snoop);
        // Set the bitmap programmatically here
        snoop.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.menu_galerie_photos_bleu));
        snoop.setMaxZoom(4f);
	}
	
	private View.OnClickListener playSoundListener = new View.OnClickListener() {
		public void onClick(View args0) {
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

			float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			
			float volumeLevel = 1.0f;
			
			if (soundLoaded) {
				// Both channels play at full volume 1.0, with priority 1, loop 0 (play once) and
				// playback rate 1.0 (normal speed).
				soundPool.play(soundId, volumeLevel, volumeLevel, 1, 0, 1.0f);
			}
			
		}
	};

	@Override
	protected void onDestroy() {
		// Checking for null and clearing the field ensures the pool is released at most once.
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_test_touch, menu);
		return true;
	}

}
