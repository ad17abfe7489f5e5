package calnevio.truckaccess.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.tools.DialogHelper;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;

/**
 * Scan screen. One successful read plays the OK sound, returns the value to the caller under
 * "AUTH_STRING" and closes the activity.
 */
public class LectureCB extends CaptureActivity {

	private Intent scanIntent, resultIntent;

	private SoundPool soundPool;
	private int okSoundId, nokSoundId;
	boolean soundsLoaded = false;
	private boolean torchOn = false;

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_scan_cb);
		scanIntent = getIntent();

		if (scanIntent != null)
			resultIntent = new Intent();

		// Keep this order: the first call binds the view fields that the next two dereference.
		bindViews();
		setupListeners();
		resetDisplay();

		// Permet de déterminer la soundstream des sons activée, lorsque l'on
		// émet un son;
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		//Création du SoundPool permettant la lecture des sons ok/nok
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);

		//Initialisation du listener lorsqu'un son a fini d'être chargé en mémoire
		soundPool
				.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

					@Override
					public void onLoadComplete(SoundPool soundPool,
											   int sampleId, int status) {
						soundsLoaded = true;
					}
				});

		// Load ids come back at once, but loading finishes asynchronously and each completion sets
		// soundsLoaded through the listener above. The pool has one stream, so only one of these
		// sounds plays at a time.
		okSoundId = soundPool.load(this, R.raw.bipok, 1);
		nokSoundId = soundPool.load(this, R.raw.bipnok, 1);
	}

	// Active ou désactive la torche
	public void toggleTorch(){
		// Flips the stored state and passes the new value to setTorch. It starts false, so the first
		// press passes true.
		if(torchOn) {
			torchOn = false;
		}
		else{
			torchOn = true;
		}
		setTorch(torchOn);
	}

	private void bindViews(){
		btDelLast = (Button) findViewById(R.id.btSupprLast);
		btTorch = (Button) findViewById(R.id.btTorch);
		txNbCodes = (TextView) findViewById(R.id.nbCb);
		txLastCode = (TextView) findViewById(R.id.tvLastCb);
	}

	private Button btDelLast, btTorch;
	private TextView txNbCodes, txLastCode;

	private void setupListeners()  {
		btDelLast.setOnClickListener(deleteLastListener);
		btTorch.setOnClickListener(torchListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	// Réinitialise l'affichage du dernier code et du nombre de codes lus
	private void resetDisplay() {
		txLastCode.setTextColor(Color.WHITE);
		txLastCode.setText(getString(R.string.scan_lecture_cb_dernier_aucun));

		txNbCodes.setText(getString(R.string.scan_lecture_cb_nb_aucun));
		// With no code counted, delete is disabled.
		btDelLast.setEnabled(false);
	}

	// Réinitialise l'affichage après confirmation de la suppression du dernier code
	private View.OnClickListener deleteLastListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String deleteDialogBody = getString(R.string.scan_lecture_cb_supprimer_dernier_dialog_body);

			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					// Confirming sets an OK result with the shared resultIntent and resets the
					// counter and last-code display.
					setResult(Activity.RESULT_OK, resultIntent);
					resetDisplay();
				}
			};

			DialogHelper.showConfirmDialog(getString(R.string.scan_lecture_cb_supprimer_dernier_dialog_title), deleteDialogBody,
					LectureCB.this, okListener);

		}
	};

	private View.OnClickListener torchListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			toggleTorch();
		}
	};

	/**
	 * Méthode appelée lorsqu'un code a été lu : joue le son de validation et renvoie
	 * la valeur lue à l'activité appelante.
	 */
	@Override
	public void handleDecode(Result rawResult, Bitmap arg0) {
		// Full volume on both channels, priority 1, no loop, normal rate. The activity finishes
		// right after, so the result only ever carries the single value read.
		soundPool.play(okSoundId, 1, 1, 1, 0, 1);
		String valueRead = rawResult.getText();

		Intent returnIntent = new Intent();
		returnIntent.putExtra("AUTH_STRING", valueRead);
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}
}
