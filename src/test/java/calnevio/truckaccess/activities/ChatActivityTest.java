/*
 * Exercises the chat screen against the HostTest server. Messages arriving through a sync raise
 * one local broadcast and a notification, are listed, marked read and uploaded back as read. Typed
 * text, a camera photo and a gallery picture are stored as unsent rows and uploaded with their
 * files on the next sync. A downloaded document opens on tap, and clear-all deletes only after a
 * Yes. The static helpers (view search, dialog click, location on, SQL to JSON) are reused by the
 * other screen tests.
 */
package calnevio.truckaccess.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.webkit.MimeTypeMap;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.R;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.service.DataSync;

public class ChatActivityTest extends HostTest {

	/** The device's gallery (MediaStore): the type of a picked picture. */
	public static class Gallery extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "image/png"; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The first view under v that is of class c, or whose text is c's label. */
	static View find(View v, Object what) {
		// One predicate serves both kinds of search: a Class matches by instance, anything else is
		// compared with a TextView's text, so a label string finds a button or a text view; views
		// that are not TextViews never match a label.
		if (what instanceof Class ? ((Class<?>) what).isInstance(v) : v instanceof TextView && what.equals(((TextView) v).getText().toString())) return v;
		// Depth-first in child order, so the first match in layout order wins; null comes back
		// when nothing matches, and callers dereference it at once, so a missing view fails with
		// NullPointerException.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), what);
			if (found != null) return found;
		}
		return null;
	}

	/** Clicks the view with this text in the latest dialog. */
	static void clickInDialog(String label) {
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label).performClick();
		// Idling runs the handlers the click posted before the caller asserts anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The device has its location on, so no screen asks for the location settings. */
	static void locationOn(Context app) {
		// Only the network provider is switched on.
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	static JSONArray rows(String sql) {
		return LocalDbManager.getHelper().rawQueryToJson(sql);
	}

	@Test
	public void syncedMessagesAreShownNotifiedAndRead() throws Exception {
		// Uploads made before this test are counted, so that only the events sent by the later
		// sync are examined.
		int before = server.uploaded("table_evt").size();
		final List<Intent> broadcasts = new ArrayList<>();
		// Registered before the sync so the broadcast sent during it is caught; exactly one is
		// expected even though two messages arrive.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, new IntentFilter("calnevio.truckaccess.BROADCAST_NEW_MESSAGE"));
		signInAndSync();
		assertEquals(1, broadcasts.size());
		assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2));

		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
		List<String> texts = PlanningTest.rows((ListView) chat.findViewById(R.id.listMessages));
		assertTrue(texts.contains("Bonjour, la livraison Boulangerie Martin est attendue avant 10h."));
		assertTrue(texts.contains("Consignes de sécurité"));
		// Opening the screen marks both synced messages read (LU) locally; ordering by key keeps
		// the JSON string comparison stable.
		assertEquals("[{\"EVT_CLE_RAT_INT\":\"701\"},{\"EVT_CLE_RAT_INT\":\"702\"}]",
				rows("select EVT_CLE_RAT_INT from table_evt where EVT_ETAT = 'LU' order by EVT_CLE_RAT_INT").toString());
		DataSync.synchronize();
		List<String> sent = new ArrayList<>();
		// Only the uploads appended after the earlier count are scanned for read states.
		for (JSONObject evt : server.uploaded("table_evt").subList(before, server.uploaded("table_evt").size())) {
			if ("LU".equals(evt.optString("EVT_ETAT"))) sent.add(evt.optString("EVT_CLE_RAT_INT"));
		}
		assertTrue(sent.containsAll(Arrays.asList("701", "702")));
	}

	@Test
	public void textAndPhotosAreSavedAndUploaded() throws Exception {
		signInAndSync();
		locationOn(app);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(chat);
		((EditText) find(chat.getWindow().getDecorView(), EditText.class)).setText("Arrivé au quai");
		chat.findViewById(R.id.btSendMessage).performClick();

		// camera: PhotoActivity hands back the paths of the pictures taken
		File dir = new File(Environment.getExternalStorageDirectory(), "TruckAccess/TruckAccessImg");
		// A real 8x8 PNG is written so the upload can later be compared byte for byte with the
		// file on disk.
		dir.mkdirs();
		File photo = new File(dir, "cam1.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		chat.findViewById(R.id.buttonPhoto).performClick();
		ListView sources = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		// In the source chooser, item 0 leads to the camera screen and item 1 to the gallery pick.
		sources.performItemClick(null, 0, 0);
		Intent camera = shadow.getNextStartedActivity();
		assertEquals(PhotoActivity.class.getName(), camera.getComponent().getClassName());
		shadow.receiveResult(camera, Activity.RESULT_OK, new Intent().putStringArrayListExtra("filePaths", new ArrayList<>(Arrays.asList(photo.getPath()))));

		// gallery: the picked picture is copied beside the others
		Uri picked = Uri.parse("content://media/external/images/media/42");
		byte[] galleryBytes = { 1, 2, 3, 4 };
		// The resolver returns these four bytes for the picked URI, the provider gives its type
		// and the MIME map turns that type into png, so the copy comes out as 42.png in the same
		// folder.
		shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(galleryBytes));
		Robolectric.buildContentProvider(Gallery.class).create("media");
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
		chat.findViewById(R.id.buttonPhoto).performClick();
		((ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class)).performItemClick(null, 1, 1);
		Intent gallery = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		// Idling lets the gallery copy and its save finish before the database is counted.
		shadowOf(Looper.getMainLooper()).idle();

		// Three unsent rows (MES_ID_WEB '0'): the text and the two pictures; both pictures also
		// get a CHAT photo row.
		assertEquals(3, rows("select ID from table_messages where MES_ID_WEB = '0'").length());
		assertEquals(2, rows("select ID from table_photo where PH_TYPE = 'CHAT'").length());

		// the photo shown in the list opens full screen
		ListView list = chat.findViewById(R.id.listMessages);
		// The next-to-last row is the camera photo, the gallery picture being last.
		View row = list.getAdapter().getView(list.getAdapter().getCount() - 2, null, list);
		row.findViewById(R.id.messageImage).performClick();
		Intent show = shadow.getNextStartedActivity();
		assertEquals(ShowPhotoActivity.class.getName(), show.getComponent().getClassName());
		assertEquals(photo.getPath(), show.getStringExtra("imagePath"));
		assertNotNull(Robolectric.buildActivity(ShowPhotoActivity.class, show).setup().get().findViewById(R.id.picture));

		DataSync.synchronize();
		List<String> texts = new ArrayList<>();
		for (JSONObject m : server.uploaded("table_messages")) texts.add(m.optString("MES_TEXT") + "|" + m.optString("MES_IMAGE"));
		// Text and image name are joined with '|', so a text message shows as "text|" and a photo
		// as "|name".
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Arrivé au quai|", "|cam1.png")));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), server.photos().get(photo.getPath()));
		// The gallery copy is uploaded under its own path beside the camera photo, with exactly
		// the bytes the resolver served.
		assertArrayEquals(galleryBytes, server.photos().get(new File(dir, "42.png").getPath()));
	}

	@Test
	public void documentOpensAndDeleteAllAsksFirst() throws Exception {
		signInAndSync();
		locationOn(app);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
		ListView list = chat.findViewById(R.id.listMessages);
		// the sync has downloaded the document of message 702; a tap opens it
		File doc = new File(rows("select MES_DOC_URL_LOCAL from table_messages where MES_ID_WEB = '702'").getJSONObject(0).getString("MES_DOC_URL_LOCAL"));
		// The file stored locally must hold exactly the content the server lists under that
		// document path.
		assertEquals(server.data().getJSONObject("files").getString("/docs/consignes.pdf"), new String(Files.readAllBytes(doc.toPath()), "UTF-8"));
		// Row 1 is the message carrying the document; a tap on its layout starts a viewer on the
		// local file.
		list.getAdapter().getView(1, null, list).findViewById(R.id.layoutMsg).performClick();
		Intent open = shadowOf(chat).getNextStartedActivity();
		assertTrue(open.getData().toString(), open.getData().getPath().endsWith(doc.getName()));

		chat.findViewById(R.id.buttonCleanMessage).performClick();
		assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), chat.getString(R.string.chat_suppr_confirm_msg)));
		// No leaves both messages in place; Yes then deletes every row and empties the adapter.
		clickInDialog(chat.getString(R.string.non));
		assertEquals(2, rows("select ID from table_messages").length());
		chat.findViewById(R.id.buttonCleanMessage).performClick();
		clickInDialog(chat.getString(R.string.oui));
		assertEquals(0, rows("select ID from table_messages").length());
		assertEquals(0, list.getAdapter().getCount());
	}
}
