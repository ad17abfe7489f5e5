/*
 * Turns a list of chat messages into list rows, shown either as text, a document entry or a photo
 * loaded from local storage. getView resets each recycled row, fills it by message kind, then
 * reorders and styles the icon, bubble and time by whether the current user sent the message.
 * Photos are decoded off the UI thread by BitmapLoadTask into a static cache keyed by file path,
 * and each image view's PhotoTag stops a late result from landing in a reused row. getItemViewType
 * compares display dates of neighbours to decide where an inline date header appears, and an
 * optional floating header follows the first visible row.
 */
package calnevio.truckaccess.lists;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.activities.ShowPhotoActivity;
import calnevio.truckaccess.model.MessageDocument;
import calnevio.truckaccess.tools.PreferenceStore;
import calnevio.truckaccess.tools.UserManager;

import java.io.File;
import java.util.List;

public class MessageAdapter extends ArrayAdapter<MessageDocument> {
	private int					layoutResId;
	public Context				context;
	private ListView			listView;
	/**
	 * Position of the previous getView call; comparing it with the current one tells whether the
	 * list is being scrolled upward.
	 */
	private int					lastPosition	= 0;
	private TextView			headerView;
	private String				emptyText		= "";
	/**
	 * Set only through enableDateHeader; while false, neither getView nor anything else in this
	 * class updates headerView except updateHeaderDate.
	 */
	private boolean				headerEnabled	= false;
	/**
	 * Read once in the constructor; a message counts as sent by the current user only when its
	 * sender equals this value, so a null here makes every message look received.
	 */
	private String				userId;
	/**
	 * Shared by every instance and replaced by each constructor. Keyed by the photo's file path, so
	 * an entry matches whichever row shows that photo. Bounded to an eighth of the heap: the least
	 * recently shown photos are dropped and decoded again when needed.
	 */
	private static LruCache<String, Bitmap>	bitmapCache;
	private int					sentColor, receivedColor, dateColor;
	private int					smallSpacing, largeSpacing, imageWidth, imageHeight;
	private int					paddingBottom	= 0;
	private int					marginTop		= 0;
	private int					marginRight		= 6;
	private int					marginBottom	= 0;
	private int					bubbleMarginBottom	= 0;
	private int					bubbleMarginTop	= 0;
	private File				imageDir;

	// Keeps the local path of the photo shown by an image view
	class PhotoTag {
		String path;

		PhotoTag(String path) {
			this.path = path;
		}

		public String getPath2() {
			return path;
		}
	}

	// Decodes a photo in the background, caches it by file path and shows it
	class BitmapLoadTask extends AsyncTask<String, Integer, Bitmap> {
		String path;
		ImageView imageView;
		ProgressBar progressBar;

		BitmapLoadTask(String path, ImageView imageView, ProgressBar progressBar) {
			this.path = path;
			this.imageView = imageView;
			this.progressBar = progressBar;
		}

        /**
         * Runs on the background thread: a bounds-only pass picks the sample size, then a second
         * pass decodes the pixels. The urls argument is ignored; the path given to the constructor
         * is used.
         */
        protected Bitmap decodeImage(String... urls) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inPreferQualityOverSpeed = false;
			// Starts at 0 so the first loop pass raises it to 1, meaning the image is first
			// measured at full size.
			options.inSampleSize = 0;
			Bitmap bitmap;

			if (!isCancelled()) {
				options.inJustDecodeBounds = true;
				// Worked example: a 3000x2000 photo reports 3000 wide at size 1, so the loop tries
				// size 2, gets 1500x1000 and stops.
				do {
					++options.inSampleSize;
					BitmapFactory.decodeFile(path, options);

					// Increase the sample size until both dimensions fit within 2048 pixels
				} while (options.outHeight > 2048 || options.outWidth > 2048);
				options.inJustDecodeBounds = false;
				// Decode the bitmap and cache it by file path
				bitmap = BitmapFactory.decodeFile(path, options);

				// A failed decode is not cached; the row shows no image.
				if (bitmap != null)
					bitmapCache.put(path, bitmap);
			}
			else
				return null;

			return bitmap;
		}

        /**
         * Called on the UI thread with the decoded bitmap or null. The row may have been recycled
         * for another message while decoding ran, so the tag's path must still match before the
         * view is touched.
         */
        protected void showBitmap(Bitmap bitmap) {
			Object tag = imageView.getTag();
			if (!(tag instanceof PhotoTag) || !path.equals(((PhotoTag) tag).path))
				return;
			progressBar.setVisibility(View.GONE);
			imageView.setImageBitmap(bitmap);
		}

		@Override
		protected Bitmap doInBackground(String... bitmapUrl) {
			return decodeImage(bitmapUrl);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			showBitmap(bitmap);
		}
	}

	/**
	 * Reads the colours, user id and dp-based sizes once, so later changes to those settings are
	 * not seen by an existing adapter.
	 */
	public MessageAdapter(Context context, int layoutId, List<MessageDocument> messages, ListView listView, TextView headerView) {
		super(context, layoutId, messages);
		layoutResId = layoutId;
		this.context = context;
		this.listView = listView;
		this.headerView = headerView;
		// maxMemory and getByteCount are both in bytes, so with a 256 MB heap the cache holds
		// about 32 MB of bitmaps.
		bitmapCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String path, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
		userId = PreferenceStore.getSetting(context, PreferenceStore.STRING, "USER_ID");
        sentColor = context.getResources().getColor(R.color.messageSentForeground);
        receivedColor = context.getResources().getColor(R.color.messageReceivedForeground);
        dateColor = context.getResources().getColor(R.color.messageReceivedDate);
		// Photo files are looked up in this folder by their image name; a missing file is treated
		// as a deleted photo in getView.
		imageDir = new File(Environment.getExternalStorageDirectory().getPath() + "/TruckAccess/", "TruckAccessImg");
        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        // Converts dp to pixels for this screen; the int cast truncates, so at density 1.5 the 5
        // dp spacing becomes 7 px.
        smallSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
        largeSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
        imageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, metrics);
        imageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics);
	}

	public void enableDateHeader() {
		headerEnabled = true;
	}

	/**
	 * Sets the floating header from the first visible row; the bound check skips the update when
	 * that position is past the end, for example on an empty list.
	 */
	public void updateHeaderDate() {
		int firstVisible = listView.getFirstVisiblePosition();
		if (firstVisible < getCount())
			headerView.setText(getItem(firstVisible).getDisplayDate());

	}

	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		final MessageDocument message = getItem(position);
		View row;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			row = inflater.inflate(layoutResId, parent, false);
		} else {
			row = convertView;
		}

        // A null item returns the row unchanged, possibly still showing the previous message.
        if (message == null)
			return  row;

		LinearLayout layoutDate = (LinearLayout) row.findViewById(R.id.layoutDate);
		LinearLayout layoutMessage = (LinearLayout) row.findViewById(R.id.layoutMsg);
		TextView messageText = (TextView) row.findViewById(R.id.messageText);
		TextView messageDate = (TextView) row.findViewById(R.id.messageDate);
		TextView messageFrom = (TextView) row.findViewById(R.id.messageFrom);
		ImageView imgView = (ImageView) row.findViewById(R.id.messageImageFrom);
		ImageView messageImage = (ImageView) row.findViewById(R.id.messageImage);
		ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.progressBarImageView);

		// Reset the state a recycled row may still carry
		imgView.setVisibility(View.VISIBLE);
		messageFrom.setVisibility(View.VISIBLE);
		layoutMessage.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		layoutDate.setVisibility(View.GONE);
		messageText.setTypeface(null, Typeface.NORMAL);
		messageText.setAutoLinkMask(Linkify.ALL);
		layoutMessage.setOnClickListener(null);
		layoutMessage.setOnLongClickListener(null);
		messageDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		messageText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

		// Remembered so the sender grouping below keeps the icon and name on the first message
		// after a date change.
		boolean dateHeader = false;
		if (getItemViewType(position) == 0) {
			TextView dateHeaderView = (TextView) row.findViewById(R.id.TextViewDateHeader);
			dateHeader = true;
			layoutDate.setVisibility(View.VISIBLE);
			dateHeaderView.setText(message.getDisplayDate());
		}

		if (message.hasImage()) {
			String imageSource;
			// The photo is expected under the image folder by its name; if the file is gone, the
			// row shows a placeholder text with a white close icon instead.
			String fullUrl = imageDir.getPath() + File.separator + message.getImageName();
			File imageFile = new File(fullUrl);
			if (!imageFile.exists())
				imageSource = null;
			else
				imageSource = fullUrl;
			if (imageSource != null) {
				layoutMessage.setVisibility(View.GONE);
				messageDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				messageImage.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				// The tag holds the path for both the async result check and the click handler
				// that opens the full-size photo.
				messageImage.setTag(new PhotoTag(imageSource));

				Bitmap bitmap = MessageAdapter.bitmapCache.get(imageSource);
				if (bitmap != null) {
					messageImage.setImageBitmap(bitmap);
                    progressBar.setVisibility(View.GONE);
				} else
					new BitmapLoadTask(imageSource, messageImage, progressBar).execute();

				messageImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick (View view) {
						PhotoTag tag = (PhotoTag) view.getTag();

						Intent intent = new Intent(context, ShowPhotoActivity.class);
						intent.putExtra("imagePath", tag.getPath2());
						context.startActivity(intent);
					}
				});
			} else {
				Drawable icon = row.getContext().getResources().getDrawable(R.drawable.icon_close);
				Drawable tintedIcon = DrawableCompat.wrap(icon);
				int color = Color.WHITE;
				DrawableCompat.setTint(tintedIcon, color);

				messageImage.setVisibility(View.GONE);
				messageText.setVisibility(View.VISIBLE);
				messageText.setCompoundDrawablesWithIntrinsicBounds(null, tintedIcon, null, null);
				messageText.setText(R.string.tchat_photo_supprimee);
				messageText.setTypeface(null, Typeface.ITALIC);
			}
		} else if (message.isDocument()) {
			messageImage.setVisibility(View.GONE);
			messageText.setCompoundDrawablesWithIntrinsicBounds(null, row.getContext().getResources().getDrawable(R.drawable.icon_doc), null, null);
			// Links are disabled so a tap on the text reaches the layout's click listener and
			// opens the document rather than a detected link.
			messageText.setAutoLinkMask(0);
			String text = message.getText();

			if (text != null) {
				messageText.setText(text);
				// Passed to both the tap and long-press open calls and does nothing when they
				// finish.
				final MessageDocument.Callback callback = new MessageDocument.Callback() {

					@Override
					public void onFinished() {}
				};

				layoutMessage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						message.open(context, false, callback);
					}
				});

				layoutMessage.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View view) {
						message.open(context, true, callback);
						return true;
					}
				});
			} else
				messageText.setText(context.getString(R.string.tchat_document_non_valide));
		} else {
			messageText.setVisibility(View.VISIBLE);
			messageImage.setVisibility(View.GONE);
			String msg = message.getContent();
			messageText.setText(msg);
		}

		// Charge la liste des utilisateurs si besoin
		UserManager.getUsersForCurrentType(context);
		// The label comes from the user list prepared by the call above and is looked up by sender
		// id.
		messageFrom.setText(UserManager.getUserLabel(message.getSender()));

		messageDate.setText(message.getDisplayTime());
		// Worked example: scrolling up to show position 4 after 6, with first visible 5, takes the
		// header date from item 4, the row above the first visible one.
		int firstVisible = listView.getFirstVisiblePosition();
		boolean scrollingUp = position < lastPosition;
		lastPosition = position;
		if (headerEnabled) {
			int headerPosition = (scrollingUp && firstVisible > 0) ? firstVisible - 1 : firstVisible;
			headerView.setText(getItem(headerPosition).getDisplayDate());
		}

		LinearLayout p1 = (LinearLayout) imgView.getParent();
		LinearLayout p2 = (LinearLayout) messageDate.getParent();
		LinearLayout.LayoutParams amsgLayoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams amsgLayoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// The three views are detached first because addView fails on a view that already has a
		// parent, and a recycled row still holds the order set for its previous message.
		p1.removeView(imgView);
		p2.removeView(layoutMessage);
		p2.removeView(messageDate);

		int imageMarginTop = 8;
		int imageMarginLeft = largeSpacing;
		int imageMarginRight = 0;
		int left = smallSpacing;
		int right = 0;
		int gravity = Gravity.LEFT;
		int msgLeftMargin = 0;

        int textColor = sentColor;
        int iconW = imageWidth;

		int messageBackground = R.drawable.background_msg;
		int icon = R.drawable.chat_smartphone;

		int imgPos;
		// Sent messages put the bubble before the time and the icon first, and keep the
		// left-aligned defaults; everything else is received and gets right alignment, the other
		// icon and the white bubble.
		if (userId != null && userId.equals(message.getSender())) {
			// Message sent by the current user
			imgPos = 0;
			p2.addView(layoutMessage, 0);
			p2.addView(messageDate, 1);
		} else {
			imgPos = 1;
			p2.addView(messageDate, 0);
			p2.addView(layoutMessage, 1);
			left = 0;
			right = smallSpacing;
			msgLeftMargin = 6;
			gravity = Gravity.RIGHT;
			icon = R.drawable.chat_ordinateur;
			imageMarginTop = 9;
			imageMarginLeft = 0;
			imageMarginRight = 8;
			textColor = receivedColor;
			iconW = imageHeight;
			messageBackground = R.drawable.background_msg_white;
		}
		p1.addView(imgView, imgPos);

		imgView.setImageResource(icon);
		imgView.setPadding(imageMarginLeft, imageMarginTop, imageMarginRight, paddingBottom);
		// Resets the icon height each time, which undoes the zero height given to grouped rows
		// below.
		imgView.setLayoutParams(new LinearLayout.LayoutParams(iconW, imageHeight));

		amsgLayoutParams2.setMargins(msgLeftMargin, marginTop, marginRight, marginBottom);
		amsgLayoutParams3.setMargins(left, bubbleMarginTop, right, bubbleMarginBottom);
		messageText.setLayoutParams(amsgLayoutParams3);
		messageText.setTextColor(textColor);
		p2.setGravity(gravity);
		layoutMessage.setLayoutParams(amsgLayoutParams2);
		layoutMessage.setBackgroundResource(messageBackground);

		messageFrom.setTextColor(receivedColor);
		messageFrom.setGravity(gravity);

		messageDate.setTextColor(dateColor);
		messageDate.setVisibility(View.VISIBLE);
		// Hide the sender of consecutive messages from the same author
		if (position > 0 && message.getSender().equals(getItem(position - 1).getSender()) && !dateHeader) {
			// A zero height removes the icon's space while keeping the row's horizontal layout, so
			// the bubble lines up with the earlier message.
			imgView.setLayoutParams(new LinearLayout.LayoutParams(iconW, 0));
			imgView.setVisibility(View.INVISIBLE);
			messageFrom.setVisibility(View.GONE);
		}

        return row;
    }

	@Override
	public int getItemViewType(int position) {
		int type = 1;
		if (position == 0 || getItem(position).getDisplayDate().equals(getItem(position - 1).getDisplayDate()))
			type = 1;
		else
			type = 0;
		return type;
	}
}
