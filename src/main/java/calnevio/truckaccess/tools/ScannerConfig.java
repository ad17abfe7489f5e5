/*
 * Collects scanner parameter commands into one byte buffer and hands them to the reader service in
 * a single send. The opening call creates the buffer and the closing call sends it and sets it
 * back to null. Every write and every close therefore needs a batch opened since the last close.
 */
package calnevio.truckaccess.tools;

import java.io.ByteArrayOutputStream;

/**
 * A configuration batch for the Bluetooth scanner. Between the opening and the closing call each
 * parameter is written as its name followed by its value and a carriage return; the closing call
 * hands the whole batch to the reader service, which sends it to the scanner at once, or as soon
 * as the scanner is connected.
 * The three scanner screens name the same three steps differently: startConfiguration /
 * setParameter / endConfiguration (DataPreferenceActivity), beginConfig / setConfig / endConfig
 * (MsrSettingsActivity) and open / setProperty / close (ScanOptionsActivity).
 */
public class ScannerConfig {

	private ByteArrayOutputStream batch;

	public void startConfiguration() {
		batch = new ByteArrayOutputStream();
	}

	public void setParameter(String name, int value) {
		setParameter(name, Integer.toString(value));
	}

	public void setParameter(String name, String value) {
		// Example: name "A" with value 5 becomes the bytes of "A5\r". getBytes uses the platform's
		// default charset.
		byte[] command = (name + value + "\r").getBytes();
		batch.write(command, 0, command.length);
	}

	public void endConfiguration() {
		// An empty batch, or no reader service, sends nothing. The batch is dropped in every case.
		if (batch.size() > 0 && AppSettings.readerService != null) {
			AppSettings.readerService.send(batch.toByteArray());
		}
		batch = null;
	}

	public void beginConfig() {
		startConfiguration();
	}

	public void setConfig(String name, int value) {
		setParameter(name, value);
	}

	public void endConfig() {
		endConfiguration();
	}

	public void open() {
		startConfiguration();
	}

	public void setProperty(String name, int value) {
		setParameter(name, value);
	}

	public void close() {
		endConfiguration();
	}
}
