/*
 * Shows a step's photos in a horizontal gallery, with a zoomable full view of the selected one,
 * and lets the user delete a photo by long-pressing it. The photo list is built on a background
 * thread from the first sub-step's links, then handed to the gallery on the UI thread. Each
 * deletion removes the photo from the step, stores the updated step and the deleted file paths in
 * the result intent, and rebuilds the list and adapter. An image returned by a pick request
 * replaces the gallery entry at selectedIndex after being downsampled.
 */
package calnevio.truckaccess.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;

import calnevio.truckaccess.Attrs;
import calnevio.truckaccess.R;
import calnevio.truckaccess.TouchImageView;
import calnevio.truckaccess.model.Etape;
import calnevio.truckaccess.model.Photo;
import calnevio.truckaccess.tools.AppConfig;
import calnevio.truckaccess.tools.DialogHelper;

import java.util.ArrayList;

public class ListePhotos extends BaseActivity {

	private TouchImageView picture;
	private Gallery gallery;
	private ProgressBar progressBar;

	private final int pickRequestCode = 1;

	/**
	 * This is the position whose entry replaceCurrent overwrites; it starts at 0.
	 */
	private int selectedIndex = 0;

	/**
	 * Paths accumulate across deletions, so the result carries every path removed during this
	 * screen's life, not only those of the last deletion.
	 */
	private ArrayList<String> deletedFilePaths;
	private Intent inputIntent, resultIntent;
	private boolean noPhotos = false;
	/**
	 * Set when the caller passes a scenarioQuestionKey; together with the canDeletePhotoScenario
	 * setting, it drops photos whose pending flag is false.
	 */
	private boolean filtered = false;
	private ArrayList<Pair<Integer, Bitmap>> photos;
	private PhotoAdapter adapter;
	private Etape step;
	private ArrayList<String> photoNamesFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_liste_photos);
		inputIntent = getIntent();
		resultIntent = new Intent();

		picture = (TouchImageView) findViewById(R.id.picture);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		gallery = (Gallery) findViewById(R.id.gallery);
		deletedFilePaths = new ArrayList<String>();

		if (inputIntent != null) {
			step = inputIntent.getParcelableExtra("ETAPE");

			String scenarioQuestionKey = inputIntent.getStringExtra("scenarioQuestionKey");
			photoNamesFilter = inputIntent.getStringArrayListExtra("photoNamesFilter");

			// On est dans le cas où la requête vient d'une question posée sur un scénario
			if (scenarioQuestionKey != null) {
				filtered = true;
			}
			// La clé de la question est renvoyée dans le résultat
			resultIntent.putExtra("scenarioQuestionKey", scenarioQuestionKey);

			// Decoding every photo file can be slow, so it runs off the UI thread; the gallery,
			// the picture and the spinner are only touched inside runOnUiThread.
			new Thread(new Runnable() {
				public void run() {
					photos = buildPhotoList();
					adapter = new PhotoAdapter(ListePhotos.this, photos);

					runOnUiThread(new Runnable() {
						public void run() {
							gallery.setAdapter(adapter);
							// buildPhotoList adds a placeholder whenever nothing is kept, so index
							// 0 exists here.
							picture.setImageBitmap(adapter.getBitmap(0));
							picture.setMaxZoom(4.0f);
							progressBar.setVisibility(View.GONE);
						}
					});
				}
			}).start();
		}

		gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int arg2, long arg3) {

				// Deletion is blocked when the step state is exactly 4; when only the placeholder
				// is shown, a toast replaces the dialog.
				if (step.getState() != 4) {
					if (noPhotos) {
						DialogHelper.showToast(getString(R.string.list_photos_aucune_toast));
					} else {
						String deleteDialogBody = getString(R.string.list_photos_suppr_dialog_body);

						// The item id is the photo's index inside the step, not its gallery
						// position: if step photos 0 and 2 are kept, gallery position 1 has id 2,
						// so deletePhoto(2) removes the right one.
						final int index = (int) parent.getItemIdAtPosition(arg2);
						DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								deletePhoto(index);
							}
						};

						String title = getString(R.string.list_photos_suppr_dialog_title);
						DialogHelper.showConfirmDialog(title, deleteDialogBody, ListePhotos.this, okListener);
					}
				}

				return true;
			}
		});

		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int arg2, long arg3) {
				picture.setImageBitmap(adapter.getBitmap(arg2));
				picture.setMaxZoom(4.0f);
			}
		});
	}

	private ArrayList<Pair<Integer, Bitmap>> buildPhotoList() {
		ArrayList<Pair<Integer, Bitmap>> photos = new ArrayList<Pair<Integer, Bitmap>>();
		// è stato scattato qualche photos?
		int count = step.getSubEtape(0).links.size();
		if (count > 0) {
			noPhotos = false;
			boolean canDelete = AppConfig.getInstance().getBooleanOrDefault("canDeletePhotoScenario", false);
			// iteriamo sulle photos
			for (int i = 0; i < count; i++) {
				Pair<Integer, Bitmap> entry = null;
				final Photo p = step.getSubEtape(0).links.get(i);

				boolean includePicture = true;

				// Dans le cas d'une question de scénario, les photos non marquées sont exclues.
				// Si un filtre de noms est fourni, seules les photos dont le chemin contient
				// l'un de ces noms sont retenues.
				if (!(filtered && canDelete && !p.pending)) {
					if (photoNamesFilter != null) {
						boolean foundKey = false;
						for (String photoKey : photoNamesFilter) {
							if (p.path.contains(photoKey)) {
								foundKey = true;
								break;
							}
						}
						includePicture = foundKey;
					}
				} else {
					includePicture = false;
				}

				// Les photos retenues sont ajoutées sous la forme d'une paire contenant l'index
				// d'origine et la photo. L'index d'origine est conservé afin de pouvoir supprimer
				// la photo dans l'étape.
				if (includePicture) {
					Bitmap bitmap = BitmapFactory.decodeFile(p.path);
					entry = new Pair<Integer, Bitmap>((Integer) i, bitmap);
					photos.add(entry);
				}
			}
		}

		// When nothing passes the filters, one placeholder image with id 0 is shown and noPhotos
		// is set, which turns a long press into a toast instead of a delete.
		if (photos.isEmpty()) {
			noPhotos = true;

			Bitmap bitmapNoPhotos = BitmapFactory.decodeResource(getResources(), R.drawable.scenario_25_photo_indispo);
			Pair<Integer, Bitmap> placeholder = new Pair<Integer, Bitmap>(
					(Integer) 0, bitmapNoPhotos);
			photos.add(placeholder);
		}
		return photos;
	}

	private void deletePhoto(int index) {

		// On supprime la photo et on renvoie les nouvelles données
		ArrayList<String> deletedFiles = step.removePhotoAt(index);
		resultIntent.putExtra("ETAPE", step);

		// Permet de déterminer les photos à supprimer.
		deletedFilePaths.addAll(deletedFiles);
		resultIntent.putStringArrayListExtra("deletedFilePaths", deletedFilePaths);

		//Lorsque une image est supprimmé, on reconstruit l'adapteur de photos et on l'assigne au Gallery.
		setResult(Activity.RESULT_OK, resultIntent);
		// Rebuilding re-reads the step, so the ids match the step after the removal, and the full
		// view resets to the first entry.
		photos = buildPhotoList();
		adapter = new PhotoAdapter(ListePhotos.this, photos);
		gallery.setAdapter(adapter);
		picture.setImageBitmap(adapter.getBitmap(0));
		picture.setMaxZoom(4.0f);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		// Only RESULT_OK with requestCode pickRequestCode (1) loads an image; any other code
		// leaves uri null, and the code goes straight to super.
		if (resultCode == RESULT_OK) {
			Uri uri = null;
			String imagePath = null;

			switch (requestCode) {
			case pickRequestCode:

				int column_index;

				uri = imageReturnedIntent.getData();
				String[] projection = { MediaStore.Images.Media.DATA };
				@SuppressWarnings("deprecation")
				Cursor cursor = managedQuery(uri, projection, null, null, null);

				// When the query returns no cursor, the URI's own path is used as the file path.
				if (cursor != null) {
					column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					imagePath = cursor.getString(column_index);
				} else {
					imagePath = uri.getPath();
				}
				break;
			default:
				break;
			}

			if (uri != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// download only the resolution
				options.inJustDecodeBounds = true;
				// This first pass only fills outWidth and outHeight, without allocating pixels.
				BitmapFactory.decodeFile(imagePath, options);

				int frameHeight = 400;
				int frameWidth = 600;
				int scale = 1;

				if (options.outHeight > frameHeight
						|| options.outWidth > frameWidth) {
					// The scale compares the shorter side with the matching frame side: a 1200x800
					// image gives round(800/400)=2, while an 800x1600 image gives round(800/600)=1
					// and is decoded at full size.
					if (options.outWidth > options.outHeight) {
						scale = Math
								.round((float) options.outHeight / (float) frameHeight);
					} else {
						scale = Math
								.round((float) options.outWidth / (float) frameWidth);
					}
				}

				// An inSampleSize of 2 halves each dimension; BitmapFactory treats any value of 1
				// or less as 1.
				options.inSampleSize = scale;
				options.inJustDecodeBounds = false;

				// load the bitmap
				Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);

				// Overwrites the entry at selectedIndex and keeps its step index as the id; the
				// adapter is reassigned so the gallery redraws.
				adapter.replaceCurrent(bitmap);
				gallery.setAdapter(adapter);
				picture.setImageBitmap(bitmap);
				picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
		}
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
	}

	/**
	 * Gallery adapter over (step index, bitmap) pairs; getItemId exposes the step index, which the
	 * long-press handler passes to deletePhoto.
	 */
	public class PhotoAdapter extends BaseAdapter {
		/** The parent context */
		private Context context;
		/** Pairs of original index and photo */
		public ArrayList<Pair<Integer, Bitmap>> photos;
		Bitmap placeholder;
		int mGalleryItemBackground;

		/** Constructor saving the 'parent' context and loading the gallery item background. */
		public PhotoAdapter(Context c, ArrayList<Pair<Integer, Bitmap>> photos) {
			this.context = c;
			this.photos = photos;
			this.placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.scenario_25_photo_indispo);

			TypedArray a = context
					.obtainStyledAttributes(Attrs.Styleables.PicGallery);
			// Reads the resource id at index 0 of the PicGallery styleable, or 0 if it is unset;
			// the TypedArray is recycled right after reading.
			mGalleryItemBackground = a.getResourceId(0, 0);
			a.recycle();
		}

		public int getCount() {
			return photos.size();
		}

		public Object getItem(int position) {
			return photos.get(position);
		}

		public long getItemId(int position) {
			return photos.get(position).first;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a fresh 200x200 ImageView for every position, with the bitmap fitted inside
			// and the styled gallery background.
			ImageView i = new ImageView(this.context);
			i.setImageBitmap(photos.get(position).second);
			i.setLayoutParams(new Gallery.LayoutParams(200, 200));
			i.setScaleType(ImageView.ScaleType.FIT_CENTER);
			i.setBackgroundResource(mGalleryItemBackground);
			return i;
		}

		public void replaceCurrent(Bitmap bitmap) {
			Pair<Integer, Bitmap> index = photos.get(selectedIndex);
			photos.set(selectedIndex, new Pair<Integer, Bitmap>(
					index.first, bitmap));
		}

		public Bitmap getBitmap(int position) {
			return photos.get(position).second;
		}

	}
}
