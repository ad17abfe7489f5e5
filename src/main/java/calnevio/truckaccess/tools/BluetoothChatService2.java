/*
 * Cuts the scanner's byte stream into barcode messages and holds back scanner commands while the
 * link is down. processByte and send both depend on the state that setConnected switches. On any
 * change it drops a half-read record, and on connecting it posts the queued commands in order.
 * Results leave only through handler messages.
 */
package calnevio.truckaccess.tools;

import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reader side of the scanner link. It cuts the bytes that BluetoothChatService reads into barcodes
 * and hands the commands for the scanner back to the link, through the handler:
 * what 6 = one barcode (obj bytes, arg1 length), without its terminator and without the prefix and
 * suffix set in ScannerSettings; what 7 = bytes to write to the scanner (obj);
 * what 255 = the scanner options were never set: open ConfigActivity.
 * A barcode ends at a carriage return or a line feed, so CR, LF and CR+LF terminators all work.
 */
public class BluetoothChatService2 {

	private final Context context;
	private final Handler handler;
	private boolean connected = false;
	/**
	 * Bytes of the barcode being read. It is emptied at each terminator and at every connection
	 * change, so a partial line from one link never joins the next.
	 */
	private final ByteArrayOutputStream record = new ByteArrayOutputStream();
	/** Commands given while the scanner is not connected, sent once it is. */
	private final List<byte[]> pendingCommands = new ArrayList<>();

	public BluetoothChatService2(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
		record.reset();
		if (connected) {
			// Queued commands go out in the order send received them. The list is then cleared so
			// a later connection does not resend them.
			for (byte[] command : pendingCommands) {
				handler.obtainMessage(7, command).sendToTarget();
			}
			pendingCommands.clear();
			// ConfigActivity saves the record delimiter the first time it is shown.
			if (!PreferenceManager.getDefaultSharedPreferences(context).contains("Record Delimiter")) {
				handler.obtainMessage(255).sendToTarget();
			}
		}
	}

	/**
	 * Hands a command to the scanner: at once when connected, otherwise at the next connection.
	 */
	public void send(byte[] command) {
		if (connected) {
			handler.obtainMessage(7, command).sendToTarget();
		} else {
			pendingCommands.add(command);
		}
	}

	public void processByte(byte b) {
		// For the bytes A, B, CR, LF: A and B are buffered, CR ends the record, and LF then finds
		// it empty.
		if (b != '\r' && b != '\n') {
			record.write(b);
			return;
		}
		if (record.size() == 0) {
			// Second byte of a CR+LF pair, or an empty line
			return;
		}
		String barcode = record.toString();
		record.reset();
		// With prefix "X" and suffix "Y", "X12Y" gives "12"; a record that lacks either one keeps
		// the other.
		if (ScannerSettings.prefix.length() > 0 && barcode.startsWith(ScannerSettings.prefix)) {
			barcode = barcode.substring(ScannerSettings.prefix.length());
		}
		if (ScannerSettings.suffix.length() > 0 && barcode.endsWith(ScannerSettings.suffix)) {
			barcode = barcode.substring(0, barcode.length() - ScannerSettings.suffix.length());
		}
		// A record that was only prefix and suffix is dropped before the counter moves.
		if (barcode.length() == 0) {
			return;
		}

		AppSettings.scanCount++;
		String digits = String.valueOf(AppSettings.scanCount);
		// Keeps the last digits of the count, right-aligned and zero-padded: with three slots, 7
		// gives 0,0,7 and 1234 gives 2,3,4.
		for (int n = 0; n < AppSettings.scanCountDigits.length; n++) {
			int i = digits.length() - AppSettings.scanCountDigits.length + n;
			AppSettings.scanCountDigits[n] = i >= 0 ? digits.charAt(i) : '0';
		}

		byte[] bytes = barcode.getBytes();
		handler.obtainMessage(6, bytes.length, -1, bytes).sendToTarget();
	}
}
