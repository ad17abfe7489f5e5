/*
 * Collects barcodes read by a Bluetooth scanner into a list of orders (Etape objects) and then
 * assigns every listed order to a driver in one step. A Handler receives messages from the two
 * chat services. Status changes recolour the status label and may schedule reconnects, raw bytes
 * go to the reader service, and finished barcodes go through addBarcode. addBarcode looks the
 * order up in the local database, rejects repeats through a barcode-to-order-number map, and puts
 * the order at the top of the list. The map and the list are changed together by addBarcode,
 * removeMission and assignDriver, and each of these then calls refreshCounts and notifies the
 * adapter. Connection state lives in static AppSettings fields, and the chosen scanner's address
 * is stored and read back under the KDC_ADDRESS setting.
 */
package calnevio.truckaccess.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import calnevio.truckaccess.R;
import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.lists.StepAdapter;
import calnevio.truckaccess.model.Etape;
import calnevio.truckaccess.tools.AppSettings;
import calnevio.truckaccess.tools.BluetoothChatService;
import calnevio.truckaccess.tools.BluetoothChatService2;
import calnevio.truckaccess.tools.ConfigActivity;
import calnevio.truckaccess.tools.DialogHelper;
import calnevio.truckaccess.tools.PreferenceStore;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Flashage extends BaseActivity {

    /** return Intent extra */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    /** Bouton de configuration du lecteur */
    ImageButton configButton;

    /** Les informations sur les missions flashees */
    private ListView scanList;
    /**
     * Newest scan first, because addBarcode inserts at index 0. The StepAdapter shows this same
     * list, so any change to it must be followed by notifyDataSetChanged.
     */
    private final List<Etape> missions = new ArrayList<>();

    /**
     * Obtained once in onCreate and used only to find the order that matches a scanned barcode.
     */
    private LocalDbManager orderRepository;

    /** Contient les codes barre et les numeros de commande correspondant, pour faire la gestion des doublons */
    private final HashMap<String, String> orderNumbersByBarcode = new HashMap<>();

    private StepAdapter orderAdapter;

    /**
     * Shows the connection state set by btHandler, coloured red, orange or green.
     */
    private TextView statusView;
    /**
     * Shows when data was last received, read from the LAST_A_QUAI_DATETIME setting in onCreate.
     */
    private TextView updateInfoView;

    private TextView missionCountView;
    private TextView totalPalView;
    private TextView totalMplView;
    private View chauffeurButton;
    /**
     * The three request codes tell onActivityResult which started activity is returning.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_ASSIGN_CHAUFFEUR = 3;

    // Name of the connected device
    private String connectedDeviceName = null;
    private StringBuffer outBuffer;
    // Local Bluetooth adapter
    private BluetoothAdapter bluetoothAdapter = null;
    // Selected KDC scanner device
    public BluetoothDevice kdcDevice = null;
    /**
     * Replaced by the message's own array on each barcode message, so the initial 256-byte array
     * is only a placeholder until the first barcode.
     */
    private byte[] readBuffer = new byte[256];
    private String lastReceived;

    /**
     * Posted on btHandler after a failed or lost connection. It reconnects only when the
     * auto-connect preference is on and the services are marked running, and the connected state
     * cancels it with removeCallbacks.
     */
    private Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            if (AppSettings.autoConnect && AppSettings.chatServiceRunning) {
                AppSettings.chatService.connect(kdcDevice);
            }
        }
    };

    /** The Handler that gets information back from the BluetoothChatService */
    private final Handler btHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what chooses the kind of message. For kind 1, arg1 carries the new connection
            // state; for kinds 2 and 6 it is the number of valid bytes in msg.obj.
            switch (msg.what) {
                case 1:
                    Log.i("BluetoothChat", "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        // Connectivity issue
                        case 5:
                            // This state retries after 5 seconds, the others that retry wait 2
                            // seconds.
                            statusView.setText(getString(R.string.flashage_non_connecte));
                            statusView.setTextColor(Color.parseColor("#FF0000"));
                            // Try to reconnect later
                            postDelayed(reconnectTask, 5000);
                            break;
                        // Falls through to case 0: same red "not connected" label but, unlike case
                        // 5, no reconnect is scheduled.
                        case 1:
                            // We're disconnected, too
                        case 0:
                            statusView.setText(getString(R.string.flashage_non_connecte));
                            statusView.setTextColor(Color.parseColor("#FF0000"));
                            break;
                        case 2:
                            statusView.setText(getString(R.string.flashage_en_cours_de_connexion));
                            statusView.setTextColor(Color.parseColor("#FF8000"));
                            break;
                        case 3:
                            // Connected: stop reconnect attempts and notify the reader service
                            statusView.setText(getString(R.string.flashage_connecte_au_lecteur));
                            statusView.setTextColor(Color.parseColor("#00FF00"));
                            // Cancels any reconnect still pending from an earlier failure, so a
                            // connected scanner is not asked to connect again.
                            removeCallbacks(reconnectTask);
                            AppSettings.readerService.setConnected(true);
                            break;
                        case 301:
                            AppSettings.scannerConnected = false;
                            statusView.setText(getString(R.string.flashage_scanner_en_veille));
                            statusView.setTextColor(Color.parseColor("#FF0000"));
                            postDelayed(reconnectTask, 2000);
                            break;
                        case 4:
                            AppSettings.scannerConnected = false;
                            statusView.setText(getString(R.string.flashage_connexion_perdue));
                            statusView.setTextColor(Color.parseColor("#FF0000"));
                            postDelayed(reconnectTask, 2000);
                            // Besides the delayed retry, this reconnects at once from the saved
                            // address, or opens the device picker if that address is missing or
                            // invalid.
                            connectSavedScanner();
                            break;
                    }
                    break;
                case 3:
                    byte[] writeBuf = (byte[]) msg.obj;
                    // construct a string from the buffer
                    String writeMessage = new String(writeBuf);
                    break;
                case 2:
                    // Only the first arg1 bytes of readBuf hold data, so the loop stops there
                    // rather than at the array length.
                    byte[] readBuf = (byte[]) msg.obj;
                    // Pass each received byte to the reader service
                    for (int i = 0; i < msg.arg1; i++) {
                        AppSettings.readerService.processByte(readBuf[i]);
                    }
                    break;
                case 6:
                    // A whole barcode arrives here. Newlines are stripped before lookup, so
                    // "ABC123\n" is looked up as "ABC123".
                    readBuffer = (byte[]) msg.obj;
                    lastReceived = new String(readBuffer, 0, msg.arg1);

                    AppSettings.dataReceived = true;
                    addBarcode(lastReceived.replace("\n", ""));
                    break;

                case 4:
                    // save the connected device's name
                    connectedDeviceName = msg.getData().getString("device_name");
                    break;
                case 5:
                    Toast.makeText(getApplicationContext(),
                            msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                    break;
                case 7:
                    // Passes bytes on to the scanner, dropped when no chat service exists.
                    byte[] writeBufkdc = (byte[]) msg.obj;
                    if (AppSettings.chatService != null) {
                        AppSettings.chatService.write(writeBufkdc);
                    }
                    break;
                case 255:
                    Intent configIntent = new Intent(getBaseContext(), ConfigActivity.class);
                    startActivity(configIntent);
                    break;

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flashage);
        orderRepository = LocalDbManager.getHelper();
        scanList = (ListView) findViewById(R.id.lstFlashage);
        configButton = (ImageButton) findViewById(R.id.btConfigFlashage);
        missionCountView = (TextView) findViewById(R.id.flashNbMissions);
        totalPalView = (TextView) findViewById(R.id.flashTotalPal);
        totalMplView = (TextView) findViewById(R.id.flashTotalMpl);
        chauffeurButton = findViewById(R.id.btChauffeurFlashage);

        scanList.setOnItemLongClickListener(itemLongClickListener);
        orderAdapter = new StepAdapter(this, R.layout.item_flashage, missions);
        scanList.setAdapter(orderAdapter);
        configButton.setOnClickListener(configClickListener);
        chauffeurButton.setOnClickListener(chauffeurClickListener);
        statusView = (TextView) findViewById(R.id.flashageInfo);
        updateInfoView = (TextView) findViewById(R.id.updateInfo);

        // The setting holds a millisecond timestamp as text. A null, unparsable, zero or negative
        // value leaves lastAQuaiDateSet false and shows the "no data received" text instead.
        String lastAQuai = PreferenceStore.getSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.STRING, "LAST_A_QUAI_DATETIME");
        boolean lastAQuaiDateSet = false;
        if (lastAQuai != null) {
            long lastAQuaiTimestamp;
            try {
                lastAQuaiTimestamp = Long.parseLong(lastAQuai);
                if (lastAQuaiTimestamp > 0) {
                    Date date = new Date(lastAQuaiTimestamp);
                    // For example, a timestamp at 14:05 on 3 March 2021 is shown as "03/03/2021
                    // 14:05".
                    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    String dateString = dateFormat.format(date);
                    updateInfoView.setText(getString(R.string.flashage_derniere_donnee_recue_x, dateString));
                    lastAQuaiDateSet = true;
                }
            } catch (NumberFormatException e) {
                // Pas grave, on mettra la date par defaut
            }
        }
        if (!lastAQuaiDateSet) {
            updateInfoView.setText(getString(R.string.flashage_aucune_donnee_recue));
        }

        // Called last, after all views are bound, because the connection messages it triggers
        // write to statusView.
        setupBluetooth();
    }

    private OnClickListener configClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == configButton) {
                // Launch the DeviceListActivity to see devices and do scan
                Intent serverIntent = new Intent(getApplicationContext(), DeviceListActivity.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
            }
        }
    };

    private OnClickListener chauffeurClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == chauffeurButton) {
                Intent chauffeurIntent = new Intent(getApplicationContext(), ListeChauffeurs.class);
                startActivityForResult(chauffeurIntent, REQUEST_ASSIGN_CHAUFFEUR);
            }
        }
    };

    private OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
            // Returning true consumes the long click so no normal click follows it.
            removeMission(position);
            return true;
        }
    };

    /**
     * The mission is captured at long-click time and that entry is removed only after the user
     * confirms.
     */
    private void removeMission(final int position) {
        // The entry is later removed by object, not by index, so a barcode scanned while the
        // dialog is open (which shifts positions by one) does not cause the wrong order to be
        // removed.
        final Etape mission = missions.get(position);
        String missionNum = mission.resolve("ET_NUM_COMMANDE");
        String message = getString(R.string.flashage_suppression_dialog_body, missionNum);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Frees the map entry keyed by the order's FLASHAGE_STRING value, so when that
                // value equals the scanned code, a rescan of it is no longer rejected as a repeat.
                orderNumbersByBarcode.remove(mission.resolve("FLASHAGE_STRING"));
                missions.remove(mission);

                refreshCounts();
                orderAdapter.notifyDataSetChanged();
            }
        };
        DialogHelper.showConfirmDialog(getString(R.string.flashage_suppression_dialog_title), message, this, listener);
    }

    /**
     * Counts and totals are rebuilt from the whole list each time. The driver button is disabled
     * for an empty list, so assignment needs at least one order. ET_MPL and ET_PAL are parsed as
     * floats, so orders with 1.5 and 2 show a total of "3.5".
     */
    private void refreshCounts() {
        missionCountView.setText(String.valueOf(missions.size()));
        if (missions.size() == 0) {
            chauffeurButton.setEnabled(false);
        }
        else {
            chauffeurButton.setEnabled(true);
        }

        float totalMpl = 0;
        float totalPal = 0;
        for (Etape mission : missions) {
            totalMpl += Float.valueOf(mission.resolve("ET_MPL"));
            totalPal += Float.valueOf(mission.resolve("ET_PAL"));
        }

        totalMplView.setText(String.valueOf(totalMpl));
        totalPalView.setText(String.valueOf(totalPal));
    }

    private void addBarcode(String barcode) {
        if (!orderNumbersByBarcode.containsKey(barcode)) {
            // When no order matches, nothing is stored, so the same barcode is looked up again on
            // its next scan.
            Etape etape = orderRepository.findFlashageEtape(barcode);
            if (etape == null) {
                Toast.makeText(this, getString(R.string.flashage_aucune_commande_correspondante_toast), Toast.LENGTH_LONG).show();
                return;
            }
            orderNumbersByBarcode.put(barcode, etape.resolve("ET_NUM_COMMANDE"));
            missions.add(0, etape);

            refreshCounts();
            orderAdapter.notifyDataSetChanged();
        }
        else {
            // A repeated barcode is not added again; the dialog names the order number stored when
            // it was first scanned.
            DialogHelper.showMessage(getString(R.string.flashage_cb_deja_flashe_dialog_title),
                    getString(R.string.flashage_cb_deja_flashe_dialog_body, orderNumbersByBarcode.get(barcode)), this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BluetoothChat", "onActivityResult " + resultCode);
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // Save the bluetooth device so we can write to it
                    String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    // The address is saved before connecting, because connectSavedScanner reads it
                    // back from the store.
                    PreferenceStore.putSetting(getApplicationContext(), PreferenceStore.STRING, "KDC_ADDRESS", address);
                    connectSavedScanner();
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Update controls or whatever
                    setupChat();
                    // Bluetooth has just been turned on, so the services are created before the
                    // saved scanner is connected.
                    connectSavedScanner();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Log.d("BluetoothChat", "BT not enabled");
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    // The screen cannot work without Bluetooth, so it closes.
                    finish();
                }
                break;
            case REQUEST_ASSIGN_CHAUFFEUR:
                if (resultCode == Activity.RESULT_OK) {
                    final String chauffeurName = data.getExtras().getString("CHAUFFEUR_NOM");
                    final String chauffeurCorresp = data.getExtras().getString("CHAUFFEUR_CORRESP");
                    // A missing or empty driver name or code ends here silently, without a dialog.
                    if (chauffeurName == null || chauffeurCorresp == null || "".equals(chauffeurName) || "".equals(chauffeurCorresp)) {
                        return;
                    }
                    String message = getString(R.string.flashage_affecter_chauffeur_dialog_body, chauffeurName);
                    DialogHelper.showConfirmDialog(getString(R.string.flashage_affecter_chauffeur_dialog_title), message, this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            assignDriver(chauffeurName, chauffeurCorresp);
                        }
                    });
                }
                break;
        }
    }

    private void assignDriver(String chauffeurNom, String chauffeurCorresp) {
        // Every listed order gets the driver. The list and the repeat map are then cleared, so
        // after assignment the same barcodes can be scanned again.
        for (Etape mission : missions) {
            mission.setChauffeur(chauffeurCorresp, chauffeurNom, false);
        }
        missions.clear();
        orderNumbersByBarcode.clear();
        refreshCounts();
        orderAdapter.notifyDataSetChanged();
    }

    /**
     * Connect to the saved KDC scanner, or let the user pick one if no valid address is saved
     */
    public void connectSavedScanner() {
        String deviceAddress = PreferenceStore.getSetting(getApplicationContext(), PreferenceStore.STRING, "KDC_ADDRESS");
        // An empty, null or malformed address opens the picker. Its result comes back under
        // REQUEST_CONNECT_DEVICE, which saves the address and calls this method again.
        if ("".equals(deviceAddress) || deviceAddress == null || !BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
            // Launch the DeviceListActivity to see devices and do scan
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
        }
        else {
            kdcDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
            // Creates the services when none exist, so a connect call never finds chatService null
            // here.
            if (AppSettings.chatService == null) {
                setupChat();
            }
            AppSettings.chatService.connect(kdcDevice);
        }
    }

    private void setupChat() {
        Log.d("BluetoothChat", "setupChat()");

        // A new reader service is built on every call, and it reports through the same btHandler
        // as the chat service.
        AppSettings.readerService = new BluetoothChatService2(this, btHandler);

        // Resets both counters to zero and their ten-digit display buffers to all '0' characters.
        AppSettings.scanCount = 0;
        AppSettings.recordCount = 0;
        for (int n = 0; n < 10; n++) {
            AppSettings.scanCountDigits[n] = '0';
            AppSettings.recordCountDigits[n] = '0';
        }
        // Preferences are loaded before chatServiceRunning is set, so reconnectTask sees the
        // current auto-connect choice.
        loadPreferences();

        AppSettings.chatServiceRunning = true;
        AppSettings.newerAndroidVersion = false;
        StringBuffer release = new StringBuffer().append(Build.VERSION.RELEASE);
        // True when the SDK level is above GINGERBREAD_MR1, or when the release string sorts after
        // "2.3.3" as text, for example "2.3.4". The SDK check covers releases such as "10", which
        // sort before "2.3.3" as text.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 || release.toString().compareTo("2.3.3") > 0)
            AppSettings.newerAndroidVersion = true;
        AppSettings.chatService = new BluetoothChatService(this, btHandler);
        outBuffer = new StringBuffer("");
    }

    /**
     * Check Bluetooth availability, then set up and start the scanner connection
     */
    public void setupBluetooth() {

        // Get local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            // Bluetooth is not supported on this device, so the screen closes.
            Toast.makeText(this, getString(R.string.flashage_bt_non_disponible_toast), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // If BT is not on, request that it be enabled.
        // setupChat() will then be called during onActivityResult
        if (!bluetoothAdapter.isEnabled()) {
            // The system request to enable Bluetooth is sent only after the user confirms this
            // dialog; its result arrives under REQUEST_ENABLE_BT.
            String message = getString(R.string.flashage_bt_inactif_dialog_body);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                }
            };
            DialogHelper.showConfirmDialog(getString(R.string.flashage_bt_inactif_dialog_title), message, this, listener);
        }
        // Otherwise, setup the connection
        else {
            if (AppSettings.chatService == null) {
                setupChat();
            }
            connectSavedScanner();
        }
    }

    public void loadPreferences() {

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);

        AppSettings.autoConnect = preferences.getBoolean("Auto Connect", false);

        AppSettings.attachTimeStamp = preferences.getBoolean("AttachTimeStamp", false);

        AppSettings.attachBarcodeType = preferences.getBoolean("AttachBarcodeType", false);

        AppSettings.attachSerialNumber = preferences.getBoolean("AttachSerialNumber", false);

        // Only the first character of the stored string is used, minus 48 (the ASCII code of '0'),
        // turning a digit into its value: the default "4" gives 4, and "12" would give 1.
        AppSettings.dataDelimiter = (preferences.getString("Data Delimiter", "4")
                .getBytes())[0] - 48;
        AppSettings.recordDelimiter = (preferences.getString("Record Delimiter", "1")
                .getBytes())[0] - 48;

        AppSettings.attachLocationData = preferences.getBoolean("AttachLocationData", false);
        AppSettings.syncNonCompliant = preferences.getBoolean("SyncNonCompliant", false);
        AppSettings.attachQuantity = preferences.getBoolean("AttachQuantity", false);
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        Log.e("BluetoothChat", "- ON PAUSE -");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("BluetoothChat", "-- ON STOP --");
        // Sets a shared flag that code here never resets.
        AppSettings.activityStopped = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop the Bluetooth chat services
        if (AppSettings.chatService != null) {
            // Stops the services and clears chatService, so the next setupBluetooth builds new
            // ones. With chatServiceRunning false, a reconnectTask still pending does nothing.
            AppSettings.chatService.stop();
        }
        AppSettings.chatService = null;
        Log.e("BluetoothChat", "--- ON DESTROY ---");
        AppSettings.chatServiceRunning = false;
    }
}
