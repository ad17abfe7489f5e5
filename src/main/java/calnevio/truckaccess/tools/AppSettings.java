/*
 * Keeps the scanner link objects, session counters and scanner options as plain static fields.
 * Every screen and BluetoothChatService therefore reads and writes one shared copy that lasts as
 * long as the process, and nothing here locks or persists them.
 */
package calnevio.truckaccess.tools;

/**
 * State of the Bluetooth scanner link (Flashage) and the scanner options shown by
 * MsrSettingsActivity and ScanOptionsActivity. Held statically so that they outlive the screens.
 */
public class AppSettings {

	// Link to the scanner
	public static BluetoothChatService chatService;
	public static BluetoothChatService2 readerService;
	public static boolean chatServiceRunning = false;
	/**
	 * BluetoothChatService sets this to true once a link is up, and does not clear it when the
	 * link is lost or stopped.
	 */
	public static boolean scannerConnected = false;
	/**
	 * ConnectThread reads this to choose an insecure RFCOMM socket instead of the secure one.
	 */
	public static boolean newerAndroidVersion = false;
	public static boolean activityStopped = false;
	public static boolean dataReceived = false;

	// Counters of the session
	public static int scanCount = 0;
	public static int recordCount = 0;
	public static char[] scanCountDigits = new char[10];
	public static char[] recordCountDigits = new char[10];

	// Preferences written by ConfigActivity and read by Flashage.loadPreferences
	public static boolean autoConnect = false;
	public static boolean attachTimeStamp = false;
	public static boolean attachBarcodeType = false;
	public static boolean attachSerialNumber = false;
	public static boolean attachLocationData = false;
	public static boolean syncNonCompliant = false;
	public static boolean attachQuantity = false;
	public static int dataDelimiter = 4;
	public static int recordDelimiter = 1;

	// Magnetic stripe reader options (MsrSettingsActivity)
	public static ScannerConfig reader = new ScannerConfig();
	public static int msrFormat = 0;
	public static int trackTerm = 0;
	public static int msrFlags = 0;
	public static int previousMsrFlags = 0;

	// Decoder options (ScanOptionsActivity)
	public static ScannerConfig scanner = new ScannerConfig();
	public static boolean lockedDown = false;
	public static int decoderOptions = 0;
	public static int savedDecoderOptions = 0;
	public static int triggerOptions = 0;
	public static int savedTriggerOptions = 0;
	public static int securityIndex = 0;
	public static int readingTimeoutIndex = 0;
	public static int rereadIndex = 0;
	// The options screen accepts 2 to 36.
	public static int minLength = 2;
}
