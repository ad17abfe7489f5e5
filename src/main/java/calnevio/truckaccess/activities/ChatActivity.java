/*
 * Shows the local chat history, lets the user send text or photo messages, and records read events
 * for the messages it displays. Messages live as rows of "table_messages" through LocalDbManager.
 * Each send inserts a row, appends a MessageDocument to the in-memory list behind the adapter, and
 * calls TruckAccessService.scheduleSync. loadMessages rebuilds the list and a new adapter from the
 * database on every resume, and whenever the local new-message broadcast arrives between onStart
 * and onStop. Later reloads restore the scroll position saved in onPause, while the first load
 * jumps to the newest message.
 */
package calnevio.truckaccess.activities;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import calnevio.truckaccess.R;
import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.lists.MessageAdapter;
import calnevio.truckaccess.model.MessageDocument;
import calnevio.truckaccess.service.TruckAccessService;
import calnevio.truckaccess.tools.CustomDialog;
import calnevio.truckaccess.tools.DialogHelper;
import calnevio.truckaccess.tools.NotificationHelper;
import calnevio.truckaccess.tools.PreferenceStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ChatActivity extends BaseActivity {
    private ListView messageList;
    private MessageAdapter messageAdapter;

    private TextView messageInput;
    private TextView dateHeader;
    private LocalDbManager db;
    private BroadcastReceiver newMessageReceiver;
    /**
     * List view state captured in onPause. loadMessages reads it only once wasPaused is true, so
     * the first load never restores an unset state.
     */
    private Parcelable listState;
    /**
     * Stays false until the first onPause. It decides in loadMessages whether to restore listState
     * or to move the list to its last item.
     */
    private boolean wasPaused = false;
    /**
     * Holds the list returned by db.getRecentMessages in the latest loadMessages. It is also the
     * adapter's backing list, so sendMessage and sendImages append to it directly and then notify
     * the adapter instead of reloading.
     */
    private List<MessageDocument> messages;
    /**
     * Passed to TruckAccessService.scheduleSync after a text message is stored; sendImages passes
     * 0 there instead.
     */
    final int chatType = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_chat);
        this.db = LocalDbManager.getHelper();
        this.messageList = (ListView) findViewById(R.id.listMessages);
        this.messageInput = (TextView) findViewById(R.id.messageText);
        this.dateHeader = (TextView) findViewById(R.id.TextViewDateHeaderChat);

        findViewById(R.id.btSendMessage).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        // The receiver is built once here but is registered only between onStart and onStop, so
        // broadcasts sent while the activity is stopped are not received. The loadMessages call in
        // onResume reloads from the database and covers that gap.
        this.newMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ChatActivity.this.loadMessages(); // Reload message list
            }
        };

        findViewById(R.id.buttonPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoSourceDialog();
            }
        });

        findViewById(R.id.buttonCleanMessage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // With an empty adapter there is nothing to delete, so only an explanatory message
                // is shown and no confirmation is asked.
                if (messageAdapter.getCount() < 1) {
                    DialogHelper.showMessage(
                            getString(R.string.chat_suppr_fail_title),
                            getString(R.string.chat_suppr_fail_msg),
                            v.getContext()
                    );
                } else {
                    String title = getString(R.string.chat_suppr_confirm_title);
                    String msg = getString(R.string.chat_suppr_confirm_msg);
                    DialogHelper.showConfirmDialogWithLabels(
                            title, msg, v.getContext(),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Effacer tous les messages
                                    messageAdapter.clear();
                                    dateHeader.setText("");
                                    db.deleteRows(
                                            "table_messages",
                                            "", null);
                                    DialogHelper.showMessage(
                                            getString(R.string.chat_suppr_success_title),
                                            getString(R.string.chat_suppr_success_msg),
                                            v.getContext());
                                }
                            },
                            getString(R.string.oui),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // 'NON'
                                    dialog.dismiss();
                                }
                            }, getString(R.string.non));
                }
            }
        });

        // Every scroll callback re-enables the adapter's date header. The null check covers scroll
        // events that come before the first loadMessages assigns messageAdapter.
        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (messageAdapter != null) {
                    messageAdapter.enableDateHeader();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        wasPaused = true;
        // Saves the list's scroll state so that the reload in onResume puts the user back at the
        // same position instead of jumping to the bottom.
        listState = messageList.onSaveInstanceState();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration here is paired with the unregistration in onStop, so the receiver is active
        // only while the activity is started.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(newMessageReceiver,
                        new IntentFilter("calnevio.truckaccess.BROADCAST_NEW_MESSAGE"));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(newMessageReceiver);

        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the "IS_MAJ_MESSAGES" setting is "YES", it is reset to "NO" once the chat is shown.
        // The messages are reloaded whatever its value.
        String fromWebMsgUpdated = PreferenceStore.getSetting(getApplicationContext(), PreferenceStore.STRING, "IS_MAJ_MESSAGES");

        if ("YES".equals(fromWebMsgUpdated)) {
            PreferenceStore.putSetting(getApplicationContext(), PreferenceStore.STRING, "IS_MAJ_MESSAGES", "NO");
        }

        loadMessages();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // onPostResume runs after onResume, so loadMessages has already created messageAdapter by
        // the time updateHeaderDate is called here.
        messageAdapter.updateHeaderDate();
    }

    private void showPhotoSourceDialog() {
        ArrayList<String> listPrestationTypes = new ArrayList<String>();

        listPrestationTypes.add(getString(R.string.photo_selection_appareil));
        listPrestationTypes.add(getString(R.string.photo_selection_galerie));

        // The order of the two entries matters. The click handler below maps position 0 (camera)
        // to PhotoActivity and position 1 (gallery) to the system image picker.
        ArrayAdapter<String> listPrestationTypesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1, listPrestationTypes);
        final ListView listViewTypePrestations = new ListView(this);
        listViewTypePrestations.setAdapter(listPrestationTypesAdapter);
        listViewTypePrestations.setBackgroundColor(Color.WHITE);

        final CustomDialog myCustomDialog = new CustomDialog(this);
        myCustomDialog.setCustomViewWithScroll(listViewTypePrestations, false);
        myCustomDialog.setDialogTitle(getString(R.string.photo_selection));

        myCustomDialog.setCancelable(true);
        myCustomDialog.setPositiveButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        listViewTypePrestations.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        Intent i = new Intent(ChatActivity.this, PhotoActivity.class);
                        // The request code is the photo button's view id. onActivityResult matches
                        // it to read the "filePaths" list returned by PhotoActivity.
                        startActivityForResult(i, R.id.buttonPhoto);
                        ChatActivity.this.overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                        myCustomDialog.dismiss();
                        break;
                    case 1:
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // Request code 2 sends the picked image's content Uri to the copying
                        // branch of onActivityResult.
                        startActivityForResult(intent, 2);
                        ChatActivity.this.overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                        myCustomDialog.dismiss();
                        break;
                }
            }
        });

        myCustomDialog.show();
    }

    /**
     * Cancels notification 2, reloads messages from the database, records read events for them,
     * and then puts a new adapter over the new list. Because the adapter is replaced on every
     * call, the list has to be repositioned afterwards.
     */
    private void loadMessages() {
        NotificationHelper.cancelNotification(2);
        this.messages = db.getRecentMessages(); // Charger les messages

        if (!messages.isEmpty() && messages.size() > 0) {
            markMessagesAsRead(); // Sauvegarder en base lues
        }

        this.messageAdapter = new MessageAdapter(this, R.layout.item_message, messages, this.messageList, this.dateHeader);

        messageList.setAdapter(messageAdapter);

        // After a pause the saved state is restored. On the first load the list moves to the last
        // index instead; for example, with 12 messages the selection goes to position 11.
        if (wasPaused) {
            messageList.onRestoreInstanceState(listState);

        } else {
            messageList.setSelection(messageAdapter.getCount() - 1);
            messageList.scrollTo(messageAdapter.getCount() - 1, 0);
        }

        // Rafraîchir l'en-tête date
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Posted 500 ms later on the main thread, so the header is refreshed again after
                // the list has been laid out with the new adapter.
                ChatActivity.this.messageAdapter.updateHeaderDate();
            }
        }, 500);
    }

    /**
     * The input is cleared and the keyboard hidden before the text is checked. Blank or
     * whitespace-only text is therefore dropped, and only a toast is shown.
     */
    private void sendMessage() {
        final CharSequence text = this.messageInput.getText();
        this.messageInput.setText("");

        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);

        if (!text.toString().trim().isEmpty()) {
            final String transmitter = PreferenceStore.getSetting(getApplicationContext(), PreferenceStore.STRING, "USER_ID");
            // The timestamp uses "yyyy-MM-dd HH:mm:ss". The same string goes to the database row
            // and to the in-memory MessageDocument, so both show the same time.
            SimpleDateFormat inSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final String date2Insert = inSdf.format(new java.util.Date());
            HashMap<String, String> objMap = new HashMap<String, String>();
            // The new row has MES_ID_WEB "0" and both *_CHECKED flags set to "NO". The sender's
            // USER_ID fills both MES_EMETTEUR and MES_CANAL.
            objMap.put("MES_ID_WEB", "0");
            objMap.put("MES_DATEHEURE", date2Insert);
            objMap.put("MES_EMETTEUR", transmitter);
            objMap.put("MES_CANAL", transmitter);
            objMap.put("MES_TEXT", text.toString());
            objMap.put("MES_TYPE", "MES");
            objMap.put("MES_ETAT_FOR_WEB_CHECKED", "NO"); // On indique que le message n'a pas été envoyé au WEB
            objMap.put("MES_ETAT_FROM_WEB_CHECKED", "NO"); // On indique que l'utilisateur n'a pas encore consulté le message
            db.insertRecord("table_messages", objMap);

            // The message is also appended to the in-memory list so it appears without a database
            // reload. Its id comes from getMessageId of the last listed message, or is 1 when the
            // list is empty. If no load has happened yet, messages is null and only the database
            // row is written.
            if (messages != null) {
                int lastSequence = 1;

                if (messages.size() > 0) {
                    MessageDocument lastMessage = messages.get(this.messages.size() - 1);
                    lastSequence = lastMessage.getMessageId();
                }

                MessageDocument newMessage = new MessageDocument(lastSequence, 0, transmitter, date2Insert, text.toString(),
                        null, "MES", null);
                messages.add(newMessage);
                messageAdapter.notifyDataSetChanged();
                messageList.setSelection(messageAdapter.getCount() - 1);
            }

            // Notifier le service d'un nouveau message
            TruckAccessService.scheduleSync(getApplicationContext(), chatType);

        } else
            Toast.makeText(getApplicationContext(), getString(R.string.chat_toast_no_message_to_send), Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles two request codes. R.id.buttonPhoto brings back file paths from PhotoActivity, and
     * request 2 brings back a gallery Uri that is first copied into a local file. Any other
     * request code, and a null data intent, leads to no action.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case R.id.buttonPhoto:
                if (data != null) {
                    ArrayList<String> bigSampledFilePaths = data.getStringArrayListExtra("filePaths");

                    if (bigSampledFilePaths != null) {
                        sendImages(bigSampledFilePaths);
                    }
                }

                break;

            case 2:
                if (data != null) {
                    Uri picUri = data.getData();
                    ContentResolver cR = getApplicationContext().getContentResolver();
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    // The copy goes to "TruckAccess/TruckAccessImg" under external storage. It is
                    // named from the Uri's last path segment plus the extension for its MIME type;
                    // for example, segment "42" with type image/jpeg gives "42.jpg".
                    String out = Environment.getExternalStorageDirectory().getPath() + File.separator + "TruckAccess" + File.separator + "TruckAccessImg";
                    String type = mime.getExtensionFromMimeType(cR.getType(picUri));
                    File file = new File(out, picUri.getLastPathSegment() + "." + type);

                    ArrayList<String> filesPaths = new ArrayList<>();
                    File f = new File(out);

                    if (!f.exists()) {
                        f.mkdir();
                    }

                    // Copies the picked content in 1024-byte chunks. On either exception the
                    // method returns before sendImages, so a failed copy creates no message.
                    try {
                        InputStream input = getContentResolver().openInputStream(picUri);
                        OutputStream output = new FileOutputStream(file);
                        byte[] buf = new byte[1024];
                        int len;

                        while ((len = input.read(buf)) != -1) {
                            output.write(buf, 0, len);
                        }

                        input.close();
                        output.flush();
                        output.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }

                    filesPaths.add(file.getAbsolutePath());

                    sendImages(filesPaths);
                }
        }
    }

    /**
     * For each path, registers the photo under "CHAT", inserts a message row with empty text and
     * MES_IMAGE set to the bare file name, and appends a matching MessageDocument. One
     * scheduleSync follows the whole loop. An empty list changes nothing.
     */
    private void sendImages(ArrayList<String> images) {
        if (images.size() > 0) {
            final String transmitter = PreferenceStore.getSetting(getApplicationContext(), PreferenceStore.STRING, "USER_ID");

            for (String image : images) {
                LocalDbManager.getHelper().addPhoto(null, null, image, "CHAT", null);
                SimpleDateFormat inSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                final String date2Insert = inSdf.format(new java.util.Date());
                final String imageFileName = new File(image).getName();
                HashMap<String, String> objMap = new HashMap<String, String>();
                objMap.put("MES_ID_WEB", "0");
                objMap.put("MES_DATEHEURE", date2Insert);
                objMap.put("MES_EMETTEUR", transmitter);
                objMap.put("MES_CANAL", transmitter);
                objMap.put("MES_TEXT", "");
                objMap.put("MES_TYPE", "MES");
                objMap.put("MES_IMAGE", imageFileName);
                objMap.put("MES_ETAT_FOR_WEB_CHECKED", "NO"); // On indique que le message n'a pas été envoyé au WEB
                objMap.put("MES_ETAT_FROM_WEB_CHECKED", "NO"); // On indique que l'utilisateur n'a pas encore consulté le message
                db.insertRecord("table_messages", objMap);

                if (messages != null) {
                    int lastSequence = 1;

                    if (messages.size() > 0) {
                        MessageDocument lastMessage = messages.get(this.messages.size() - 1);
                        lastSequence = lastMessage.getMessageId();
                    }

                    // The id is the last message's id plus one. Each new entry is appended before
                    // the next iteration, so consecutive images get increasing ids; for example,
                    // last id 7 gives 8, 9 and 10 for three images.
                    MessageDocument newMessage = new MessageDocument(lastSequence + 1, 0, transmitter, date2Insert, "",
                            imageFileName, "MES", null);
                    messages.add(newMessage);
                    messageAdapter.notifyDataSetChanged();
                    // The selection is posted so that it runs after the list has taken in the
                    // adapter change, landing on the newly appended item.
                    messageList.post(new Runnable() {
                        @Override
                        public void run() {
                            messageList.setSelection(messageAdapter.getCount() - 1);
                        }
                    });
                }
            }

            // Notifier le service d'un nouveau message
            TruckAccessService.scheduleSync(getApplicationContext(), 0);
        }
    }

    /**
     * Writes one "LU" event row to table_evt for each message whose sequence is positive and for
     * which db.hasReadMessage is false. The date ("dd/MM/yyyy") and time ("HH:mm:ss") are computed
     * once, so all events from one call share a timestamp, and USER_CORRESP fills EVT_CORRESP.
     */
    private void markMessagesAsRead() {
        final String userId = PreferenceStore.getSetting(getApplicationContext(), PreferenceStore.STRING, "USER_CORRESP");
        SimpleDateFormat currentSdf = new SimpleDateFormat("dd/MM/yyyy");
        String date = currentSdf.format(new java.util.Date());
        String eventTime = new SimpleDateFormat("HH:mm:ss").format(new java.util.Date());

        for (MessageDocument m : messages) {
            if (!db.hasReadMessage(m.getSequence()) && m.getSequence() > 0) {
                int messageId = m.getSequence();
                HashMap<String, String> objMap = new HashMap<String, String>();
                objMap.put("EVT_CORRESP", userId);
                objMap.put("EVT_ETAT", "LU");
                objMap.put("EVT_TABLE_RAT", "table_messages");
                objMap.put("EVT_CLE_RAT_INT", String.valueOf(messageId));
                objMap.put("EVT_DATE", date);
                objMap.put("EVT_HEURE", eventTime);
                db.insertRecord("table_evt", objMap);
                // scheduleSync is called once for each event inserted, so N newly read messages
                // request N syncs.
                TruckAccessService.scheduleSync(TruckAccessMobileApplication.getAppContext(), 3);
            }
        }
    }
}
