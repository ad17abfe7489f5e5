/*
 * Holds the scanner's data options as static fields shared by every screen and service in the
 * process. One shared ScannerConfig writes them to the scanner.
 */
package calnevio.truckaccess.tools;

/**
 * Data processing options of the Bluetooth scanner, edited by DataPreferenceActivity. The list
 * indexes start at the first entry of their lists; prefix and suffix start empty and are never null.
 * BluetoothChatService2 strips prefix and suffix from each barcode it receives.
 */
public class ScannerSettings {

	/**
	 * One instance serves every screen, so only one configuration batch can be open at a time.
	 */
	public static ScannerConfig scanner = new ScannerConfig();

	public static int buttonIndex = 0;
	public static int formatIndex = 0;
	public static int terminatorIndex = 0;
	public static int aimIndex = 0;
	public static int actionIndex = 0;
	public static int startValue = 0;
	public static int noOfChar = 0;
	public static String prefix = "";
	public static String suffix = "";
	/** Bit 2: duplicate check. */
	public static int flags = 0;
	public static int savedFlags = 0;
}
