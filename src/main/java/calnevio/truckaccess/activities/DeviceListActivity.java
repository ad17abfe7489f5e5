package calnevio.truckaccess.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import calnevio.truckaccess.R;

import java.util.ArrayList;
import java.util.Set;

public class DeviceListActivity extends Activity {
    /** Return Intent extra */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    /** Member fields */
    private BluetoothAdapter bluetoothAdapter;

    /** Known and newly discovered devices */
    private ArrayAdapter<String> pairedDevicesAdapter;
    private ArrayAdapter<String> newDevicesAdapter;

    /** Results of bluetooth searches so far */
    ArrayList<String> foundAddresses = new ArrayList<String>();

    /** Bouton Scan */
    Button scanButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.device_list);

        // Set result CANCELED if the user backs out
        setResult(Activity.RESULT_CANCELED);

        // Bouton Scan
        scanButton = (Button) findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doDiscovery();
                // The button stays hidden while a scan runs and is shown again when discovery
                // finishes.
                v.setVisibility(View.GONE);
            }
        });

        // Initialize the array adapters for known & newly discovered devices
        pairedDevicesAdapter = new ArrayAdapter<String>(this,
                R.layout.device_name);
        newDevicesAdapter = new ArrayAdapter<String>(this,
                R.layout.device_name);

        // Find and set up the ListView for known devices
        ListView pairedDevicesListView = (ListView) findViewById(R.id.paired_devices);
        pairedDevicesListView.setAdapter(pairedDevicesAdapter);
        pairedDevicesListView.setOnItemClickListener(deviceClickListener);
        
        // Find and set up the ListView for newly discovered devices
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(newDevicesAdapter);
        newDevicesListView.setOnItemClickListener(deviceClickListener);

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered once per action. The single unregisterReceiver call in
        // onDestroy removes both registrations.
        this.registerReceiver(discoveryReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(discoveryReceiver, filter);

        // Get the local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        // If there are paired devices, add each one to the ArrayAdapter
        if (pairedDevices.size() > 0) {
            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
            for (BluetoothDevice device : pairedDevices) {
                // Each entry is "name\naddress". The click listener relies on the address being
                // the last 17 characters.
                pairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        } else {
            String noDevices = getResources().getText(R.string.none_paired).toString();
            // This placeholder text does not end in a valid address, so clicking it never produces
            // a result.
            pairedDevicesAdapter.add(noDevices);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Make sure we're not doing discovery anymore
        if (bluetoothAdapter != null) {
            // Discovery is a stack-wide operation and keeps running after this screen closes
            // unless it is cancelled here.
            bluetoothAdapter.cancelDiscovery();
        }

        // Unregister broadcast listeners
        this.unregisterReceiver(discoveryReceiver);

    }

    /**
     * Starts a fresh scan. New-device results and the duplicate list are emptied first, so each
     * scan shows only what it finds itself.
     */
    private void doDiscovery() {
        Log.d("DeviceListActivity", "doDiscovery()");

        // Clear previous results and indicate scanning in the title
        newDevicesAdapter.clear();
        // Duplicate filtering is per scan. An address seen in an earlier scan can be listed again.
        foundAddresses.clear();

        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.scanning);

        // Turn on sub-title for new devices
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

        // If we're already discovering, stop it
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        // Request discover from BluetoothAdapter
        bluetoothAdapter.startDiscovery();
    }

    /**
     * The on-click listener for all devices in the ListViews
     */
    private OnItemClickListener deviceClickListener = new OnItemClickListener() {
        // Shared by both lists. It returns the clicked address to the caller and closes this
        // screen.
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
            // Cancel discovery because it's costly and we're about to connect
            bluetoothAdapter.cancelDiscovery();

            // Get the device MAC address, which is the last 17 chars in the View
            String info = ((TextView) v).getText().toString();
            // A MAC address is six hex pairs and five colons, 17 characters. For
            // "Reader\n00:11:22:33:44:55" this yields "00:11:22:33:44:55".
            String address = info.substring(info.length() - 17);

            // Entries that are not addresses, such as the "none" placeholders, are ignored and the
            // screen stays open.
            if (BluetoothAdapter.checkBluetoothAddress(address)) {
                // Create the result Intent and include the MAC address
                Intent intent = new Intent();
                // The caller reads this with the same key constant.
                intent.putExtra(EXTRA_DEVICE_ADDRESS, address);

                // Set result and finish this Activity
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    };

    /**
     * The BroadcastReceiver that listens for discovered devices and
     * changes the title when discovery is finished
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String address = device.getAddress();
                // If it's already paired, skip it, because it's been listed already
                if (device.getBondState() != BluetoothDevice.BOND_BONDED && !foundAddresses.contains(address)) {
                    foundAddresses.add(address);
                    newDevicesAdapter.add(device.getName() + "\n" + address);
                }
    // When discovery is finished, change the Activity title
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setProgressBarIndeterminateVisibility(false);
                setTitle(R.string.select_device);
                scanButton.setVisibility(View.VISIBLE);
                // The placeholder is added only when nothing was found. The next scan clears it
                // along with the other results.
                if (newDevicesAdapter.getCount() == 0) {
                    String noDevices = getResources().getText(R.string.none_found).toString();
                    newDevicesAdapter.add(noDevices);
                }
            }
        }
    };

}
