/*
 * Mirrors one table_messages row, identified by messageId. For DOC messages the content holds a
 * URL and a file name text, which extractLink splits apart. download and open use them to fetch
 * bytes and save them in a shared documents folder on external storage. saveFile writes the file,
 * then records its path in MES_DOC_URL_LOCAL through setLocalPath, and resolveLocalFile clears
 * that column when the saved file is gone. open reuses a local copy when one exists; otherwise it
 * downloads through FileOpener and reopens after saving.
 */
package calnevio.truckaccess.model;

import android.content.Context;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Log;

import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.service.WebServiceClient;
import calnevio.truckaccess.tools.FileOpener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageDocument {
	/**
	 * Computed once at class load: TruckAccess/TruckAccessDocuments under the external storage
	 * root, shared by every document.
	 */
	private final static File documentsDir = new File(Environment.getExternalStorageDirectory().getPath() + "/TruckAccess/", "TruckAccessDocuments");
	private int messageId;
	private int sequence;
	private String sender;
	private String date;
	private String content;
	private String localPath;
	private String imageName;
	private String type;
	
	/**
	 * Filled lazily by extractLink; both stay null until a URL is found in a DOC message.
	 */
	private String link;
	private String text;

	public MessageDocument(){
		
	}
	public MessageDocument(int messageId, int sequence, String sender, String date, String content, String imageName, String type, String localPath) {
		this.messageId = messageId;
		this.sequence = sequence;
		this.sender = sender;
		this.date = date;
		this.content = content;
		this.imageName = imageName;
		this.type = type;
		this.localPath = localPath;
	}
	
	public int getSequence() {
		return sequence;
	}

	public String getContent() {
		return content;
	}
	
	public String getDisplayDate() {
		return formatDate(date);
	}
	
	public String getDisplayTime() {
		return formatTime(date);
	}
	
	public String getSender() {
		return sender;
	}
	
	public String getImageName() {
		return imageName;
	}
	
	public int getMessageId(){
		return messageId;
	}
	
	public boolean hasImage() {
		return (imageName != null) && !imageName.isEmpty();
	}
	
	public boolean isDocument() {
		return type.equals("DOC");
	}

	public String getLocalPath() {
		return localPath;
	}
	
	/**
	 * Parses the content on first use; null when the message is not DOC or holds no URL.
	 */
	public String getLink() {
		extractLink();
		return this.link;
	}
	
	public String getText() {
		extractLink();
		return this.text;
	}

	/** Download all messages referencing a document without local path */
	public static void downloadMissingDocs() {
		// Does nothing offline; otherwise each DOC message whose local path is null or empty is
		// downloaded in turn.
		if (WebServiceClient.isNetworkAvailable()) {
			LocalDbManager db = LocalDbManager.getHelper();
			String docSelection = "MES_TYPE = 'DOC'";
			List<MessageDocument> docs = db.getMessages(docSelection);
			if (docs != null) {
				for (MessageDocument doc : docs) {
					if ((doc.getLocalPath() == null) || (doc.getLocalPath().isEmpty())) {
						doc.download();
					}
				}
			}
		}
	}
	
	public void download() {
		// Assume that document link is in message content as a pure URL
		byte[] bytes = WebServiceClient.downloadBytes(getLink());
		// A null or empty response leaves the local path empty, so the next downloadMissingDocs
		// tries again.
		if ((bytes != null) && (bytes.length != 0)) {
			saveFile(bytes);
		}
	}

	/**
	 * Writes straight through to MES_DOC_URL_LOCAL; null clears the stored path.
	 */
	public void setLocalPath(String localPath) {
		this.localPath = localPath;
		String[] fields = {"MES_DOC_URL_LOCAL"};
		String[] values = {this.localPath};
		updateFields(fields, values);
	}

	/** Update fields in database
	 * @param fields database column names
	 * @param values field values
	 */
	private void updateFields(String[] fields, String[] values) {
		LocalDbManager db = LocalDbManager.getHelper();
		// Targets the row whose ID equals messageId, passed as a bound argument.
		db.updateRows(2, "table_messages", fields, values, "ID = ?", new String[] {String.valueOf(messageId)});
	}
	
	private void saveFile(byte[] bytes) {
		// A failed mkdirs is only logged; the write below then fails and its exception is caught.
		if (!documentsDir.exists() && !documentsDir.mkdirs()) {
            Log.e("Document", "failed to create directory");
        }
		
		// Update path
		String filePath = documentsDir.getPath() + File.separator + "messageDoc_" + messageId + "_" + getText();
		File output = new File(filePath);
        try {
			String basePath = documentsDir.getCanonicalPath() + File.separator;
			// Canonical paths resolve any ".." or separators in text, so a name that would land
			// outside the documents folder is refused and nothing is written.
			if (!output.getCanonicalPath().startsWith(basePath)) {
				Log.e("Document", "invalid document file name");
				return;
			}
			FileOutputStream streamOut = new FileOutputStream(output);
			try {
				streamOut.write(bytes);
			} finally {
				streamOut.close();
			}
			// The path is recorded only after a successful write; on IOException localPath keeps
			// its previous value.
			setLocalPath(filePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/** Check if local path exists, and update / delete it in database if necessary
	 * @return File if success, null otherwise
	 */
	public File resolveLocalFile() {
		if ((localPath != null) && !localPath.isEmpty()) {
			File file = new File(localPath);
			// A recorded path whose file no longer exists is cleared, both in memory and in the
			// database.
			if (file.exists()) {
				return file;
			}
			else {
				// Set path to null in database
				setLocalPath(null);
			}
		}
		return null;
	}

	public void open(Context context) {
		open(context, false);
	}
	
	public void open(Context context, boolean showFailure) {
		open(context, showFailure, null);
	}
	
	/**
	 * callback fires only on the download path, after the bytes are saved and a reopen has been
	 * attempted.
	 */
	public void open(final Context context, boolean showFailure, final Callback callback) {
		File documentFile = resolveLocalFile();
		if (documentFile != null) {
			FileOpener.openFile(context, documentFile, showFailure);
		}
		else {
			final MessageDocument finalDoc = this;
			FileOpener.ByteHandler handler = new FileOpener.ByteHandler() {
				@Override
				public boolean handle(byte[] bytes) {
					saveFile(bytes);
					// localPath is set again only if saveFile succeeded, so a failed save skips
					// reopening; the handler still returns true.
					if (finalDoc.getLocalPath() != null) {
						finalDoc.open(context);
					}
					if (callback != null) {
						callback.onFinished();
					}
					return true;
				}
			};
			FileOpener.downloadAndOpen(context, getLink(), getText(), showFailure, handler);
		}
	}
	
	private String formatDate(String date) {
		// Expects yyyy-MM-dd HH:mm:ss. It gives "Aujourd'hui (dd/MM)" for today, and "Hier
		// (dd/MM)" when adding one day lands on today. Other dates give "Le dd/MM", and a parse
		// failure gives "".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE);
		String result = "";
		try {
			Date now = new Date();
			
			Date msgDate = sdf.parse(date);			
			String dateDisplay = String.format("%02d/%02d", msgDate.getDate(), msgDate.getMonth() + 1);
			if (DateUtils.isToday(msgDate.getTime())) {
				result = "Aujourd'hui (" + dateDisplay + ")";
			}
			else if (DateUtils.isToday(msgDate.getTime() + DateUtils.DAY_IN_MILLIS)) {
				result = "Hier (" + dateDisplay + ")";
			}
			else {
				result = "Le " + dateDisplay;
			}
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private String formatTime(String date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE);
		String result = "";
		try {
			Date msgDate = sdf.parse(date);			
			// 09:05:00 becomes "09h05"; a parse failure gives "".
			result = String.format("%02dh%02d", msgDate.getHours(), msgDate.getMinutes());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private void extractLink() {
		// Runs only for DOC messages and only until both fields are set; content with no URL
		// leaves both null, so the regex runs again on each call.
		if (isDocument() && (this.link == null || this.text == null)) {
            Pattern p = Pattern.compile("(http|ftp|https):\\/\\/([\\w_-]+(?:(?:\\.[\\w_-]+)+))([\\w.,@?^=%&:\\/~+#-]*[\\w@?^=%&\\/~+#-])?");
            Matcher m = p.matcher(content);
            if(m.find()) {
            	this.link = m.group();
            	// text is the content with every copy of the first URL removed, then trimmed:
            	// "<URL> plan.pdf" gives "plan.pdf".
            	this.text = content.replace(this.link, "").trim();
            }
		}
	}
	
	/**
	 * Lets open's caller learn when a downloaded document has been saved.
	 */
	public interface Callback {
		
		void onFinished();
        
    }
}
