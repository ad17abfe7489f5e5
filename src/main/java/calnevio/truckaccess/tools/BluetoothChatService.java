/*
 * Manages one scanner link at a time. connect starts a connect thread, which on success hands its
 * socket to a reading thread, and either thread reports failure back. Every state change happens
 * under the instance lock, and each callback checks that the calling thread is still the current
 * one, so a thread dropped by stop or by a newer connect ends quietly. Results reach the caller
 * only as handler messages.
 */
package calnevio.truckaccess.tools;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serial (RFCOMM, SPP) link to the Bluetooth scanner: one thread connects, another reads. Everything
 * is reported to the handler:
 * what 1 = state change (arg1: 0 none, 1 idle, 2 connecting, 3 connected, 4 lost, 5 failed,
 * 301 asleep, i.e. a reconnection to a scanner that was connected before fails);
 * what 2 = bytes read (arg1 count, obj bytes); what 3 = bytes written (obj bytes);
 * what 4 = name of the connected device ("device_name"); what 5 = message to show ("toast").
 */
public class BluetoothChatService {

	private static final String TAG = "BluetoothChatService";
	/**
	 * The standard Serial Port Profile service UUID, which the scanner must offer for the socket
	 * to connect.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_LOST = 4;
	public static final int STATE_FAILED = 5;
	public static final int STATE_ASLEEP = 301;

	private final BluetoothAdapter adapter;
	private final Handler handler;
	private ConnectThread connectThread;
	private ConnectedThread connectedThread;
	private int state = STATE_NONE;
	/** A scanner was connected since the last stop(): a failed reconnection means it sleeps. */
	private boolean wasConnected = false;

	public BluetoothChatService(Context context, Handler handler) {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		// Without a BluetoothManager the default adapter is used instead. The adapter may be null,
		// which ConnectThread checks before cancelling discovery.
		this.adapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
		this.handler = handler;
	}

	private synchronized void setState(int newState) {
		state = newState;
		handler.obtainMessage(1, newState, -1).sendToTarget();
	}

	private void sendToast(String text) {
		Message msg = handler.obtainMessage(5);
		Bundle bundle = new Bundle();
		bundle.putString("toast", text);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * Drops any current link or attempt and starts connecting to the device.
	 */
	public synchronized void connect(BluetoothDevice device) {
		// A null device is ignored, and no state message is sent.
		if (device == null) {
			return;
		}
		// Old threads are dropped first, so a late result from an earlier attempt fails the
		// current-thread check and is ignored.
		cancelThreads();
		connectThread = new ConnectThread(device);
		connectThread.start();
		setState(STATE_CONNECTING);
	}

	/**
	 * Runs on the connect thread while it holds the lock. The device name message is sent before
	 * the connected state, so the handler sees the name first.
	 */
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		connectThread = null;
		connectedThread = new ConnectedThread(socket);
		connectedThread.start();
		wasConnected = true;
		AppSettings.scannerConnected = true;

		Message msg = handler.obtainMessage(4);
		Bundle bundle = new Bundle();
		bundle.putString("device_name", device.getName());
		msg.setData(bundle);
		handler.sendMessage(msg);

		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		cancelThreads();
		// Clearing wasConnected makes the next failed connect report as failed with a toast,
		// rather than as asleep.
		wasConnected = false;
		setState(STATE_NONE);
	}

	/**
	 * Callers hold the lock. Closing the sockets unblocks a pending connect or read, and that
	 * thread then reports a failure that is ignored, because the fields were already cleared.
	 */
	private void cancelThreads() {
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
	}

	/**
	 * Sends the bytes to the scanner. Ignored while not connected.
	 */
	public void write(byte[] out) {
		ConnectedThread thread;
		synchronized (this) {
			// Under the lock, a connected state always comes with a reading thread: connected sets
			// both, and connectionLost and cancelThreads clear the thread together with a state
			// change. The write itself runs outside the lock.
			if (state != STATE_CONNECTED) {
				return;
			}
			thread = connectedThread;
		}
		thread.write(out);
	}

	private synchronized void connectionFailed(ConnectThread thread) {
		if (thread != connectThread) {
			return;
		}
		connectThread = null;
		// Example: after a link was up and then lost, a new connect that fails reports state 301
		// with no toast. A first attempt that fails shows a toast and reports 5.
		if (wasConnected) {
			setState(STATE_ASLEEP);
		} else {
			sendToast("Connexion au lecteur impossible");
			setState(STATE_FAILED);
		}
	}

	private synchronized void connectionLost(ConnectedThread thread) {
		if (thread != connectedThread) {
			return;
		}
		connectedThread = null;
		sendToast("Connexion au lecteur perdue");
		setState(STATE_LOST);
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice device;
		private BluetoothSocket socket;

		ConnectThread(BluetoothDevice device) {
			super("BluetoothChatConnect");
			this.device = device;
		}

		@Override
		public void run() {
			// Discovery slows a connection down.
			if (adapter != null) {
				adapter.cancelDiscovery();
			}
			try {
				socket = AppSettings.newerAndroidVersion
						? device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
						: device.createRfcommSocketToServiceRecord(SPP_UUID);
				socket.connect();
			} catch (IOException | SecurityException e) {
				// A SecurityException, such as one from a missing Bluetooth permission, is handled
				// like an I/O failure: the socket is closed and the failure is reported.
				Log.w(TAG, "connect failed", e);
				cancel();
				connectionFailed(this);
				return;
			}
			synchronized (BluetoothChatService.this) {
				if (connectThread != this) {
					// stop() or a newer connect() came first.
					cancel();
					return;
				}
				connected(socket, device);
			}
		}

		void cancel() {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				Log.w(TAG, "close failed", e);
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket socket;
		private InputStream in;
		private OutputStream out;

		ConnectedThread(BluetoothSocket socket) {
			super("BluetoothChatConnected");
			this.socket = socket;
			try {
				in = socket.getInputStream();
				out = socket.getOutputStream();
			} catch (IOException e) {
				Log.w(TAG, "streams unavailable", e);
			}
		}

		@Override
		public void run() {
			byte[] buffer = new byte[1024];
			try {
				while (true) {
					// The read blocks until data arrives, and each chunk is copied because the
					// next read reuses the buffer. Example: a 12-byte read sends what 2 with arg1
					// 12 and a 12-byte array.
					int count = in.read(buffer);
					// End of stream is turned into an IOException, so it ends the loop like any
					// other link failure and reports the link as lost.
					if (count < 0) {
						throw new IOException("end of stream");
					}
					handler.obtainMessage(2, count, -1, Arrays.copyOf(buffer, count)).sendToTarget();
				}
			} catch (IOException e) {
				Log.i(TAG, "link closed", e);
				connectionLost(this);
			}
		}

		void write(byte[] bytes) {
			try {
				out.write(bytes);
				// The written-bytes message is sent only after a successful write and carries the
				// caller's own array. A failed write is only logged and does not change the state.
				handler.obtainMessage(3, -1, -1, bytes).sendToTarget();
			} catch (IOException e) {
				Log.w(TAG, "write failed", e);
			}
		}

		void cancel() {
			try {
				socket.close();
			} catch (IOException e) {
				Log.w(TAG, "close failed", e);
			}
		}
	}
}
