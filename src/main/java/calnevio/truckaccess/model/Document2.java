/*
 * Document2 ties a row of the local docs table to a remote URL and a file in one shared folder on
 * external storage. Saved bytes go to "<id>_<fileName>" in that folder, and the path is written
 * back to the DOC_URL_LOCAL column. open uses the local file when it exists and otherwise
 * downloads it through FileOpener, then opens it. isStillValid decides whether a document is kept.
 * The static syncDocuments and cleanOrphans rely on it to fetch missing files and to delete files
 * that no valid listed document points to.
 */
package calnevio.truckaccess.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.service.WebServiceClient;
import calnevio.truckaccess.tools.FileOpener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Document2 {
	private int id;
	private String stepWebId;
	private String state;
	private String orderId;
	private String docCode;
	private String docType;
	private String fileName;
	private String docKind;
	private String tableName;
	private String keyName;
	private String codeValue;
	private String remoteUrl;
	private String localPath;
	private Date lastUsed;
	
	/**
	 * One folder shared by all documents. It is created on the first save.
	 */
	private static File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/TruckAccess/",
	        "TruckAccessDocuments");
	
	@Override
	public boolean equals(Object o) {
		// Two documents are equal when their ids match, whatever their other fields.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		Document2 doc = (Document2) o;
		
		if (id != doc.id) return false;
		
		return true;
	}
	
	public String getFileName() {
		return fileName;
}

	public String getLocalPath() {
		return localPath;
	}
	
	public void setLocalPath(String localPath) {
		this.localPath = localPath;
		// The path is persisted immediately. Null is written as null, which getLocalFile relies on
		// to forget a vanished file.
		updateFields(new String[] { "DOC_URL_LOCAL" }, new String[] { this.localPath });
	}

	public void download() {
		byte[] content = WebServiceClient.downloadBytes(this.remoteUrl);
		// Null or empty content writes nothing and leaves localPath unchanged.
		if (content != null && content.length != 0) {
			saveBytes(content);
		}
	}
	
	private void saveBytes(byte[] content) {
		// create folder
		if(!folder.exists()) {
			// A failed mkdirs is only logged. The FileOutputStream then throws
			// FileNotFoundException, which is caught, so no path is recorded.
			boolean ret = folder.mkdirs();
			if(ret == false) {
				Log.e("Document", "failed to create directory");
			}
		}

		// save to it
		String path = folder.getPath() + File.separator + this.id + "_" + this.fileName;
		File f = new File(path);
		try {
			OutputStream os = new FileOutputStream(f);
			try {
				os.write(content);
			} finally {
				// The stream is closed even when the write fails, and setLocalPath is reached only
				// after the write and close both succeed.
				os.close();
			}
			// save the path to DB
			setLocalPath(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// returns the local file if existing
	public File getLocalFile() {
		if (localPath == null || localPath.isEmpty()) return null;
		
		File f = new File(localPath);
		if (f.exists()) {
			return f;
		} else {
			// A recorded file that no longer exists has its path cleared in memory and in the
			// database, so syncDocuments will download it again.
			setLocalPath((String) null);
			return null;
		}
	}
	
	public void open(final Context context) {
		open(context, false);
	}
	
	public void open(final Context context, boolean readOnly) {
		open(context, readOnly, null);
	}
	
	public void open(final Context context, final boolean readOnly, final Callback callback) {
		File f = getLocalFile();
		if (f != null) {
			FileOpener.openFile(context, f, readOnly);
		} else {
			// The callback runs only on this download path. When the file already exists, it is
			// never called. After saving, the recursive open finds the file and opens it. If the
			// save failed, nothing opens.
			FileOpener.downloadAndOpen(context, remoteUrl, fileName, readOnly,
				new FileOpener.ByteHandler() {
				@Override
				public boolean handle(byte[] bytes) {
					saveBytes(bytes);
					if (getLocalFile() != null) open(context, readOnly);
					if (callback != null) callback.onDone();
					return true;
				}
			});
		}
	}

	private void updateFields(String[] fieldKeys, String[] fieldValues) {
		LocalDbManager db = LocalDbManager.getHelper();
		// Only the row whose ID equals this document's id is updated.
		db.updateRows(2, "table_docs", fieldKeys, fieldValues, "ID = ?", new String[]{String.valueOf(this.id)});
	}

	public Document2(int id, String stepWebId, String state, String orderId, String docCode, String docType, String fileName, String docKind, String tableName, String keyName, String codeValue, String remoteUrl, String localPath, Date lastUsed) {
		this.id = id;
		this.stepWebId = stepWebId;
		this.state = state;
		this.orderId = orderId;
		this.docCode = docCode;
		this.docType = docType;
		this.fileName = fileName;
		this.docKind = docKind;
		this.tableName = tableName;
		this.keyName = keyName;
		this.codeValue = codeValue;
		this.remoteUrl = remoteUrl;
		this.localPath = localPath;
		this.lastUsed = lastUsed;
	}

	@SuppressLint("SimpleDateFormat")
	public void markUsed() {
		this.lastUsed = new Date();
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		updateFields(new String[]{"DOC_DATEHEURE_LAST_USEFUL"}, new String[]{dateFormat.format(this.lastUsed)});
	}
	
	/**
	 * Checks in order: SUPPR state; use within 345600 s (4 days);
	 * a non-deleted step or order; a step matching codeValue, which also calls markUsed() and
	 * writes to the database; any other linked table. A null state throws.
	 */
	public boolean isStillValid() {
		if(state.equals("SUPPR")) {
			return false;
		}
		
		// recently used
		if(lastUsed != null && new Date().getTime() - lastUsed.getTime() < 345600L * 1000) {
			return true;
		}
		
		LocalDbManager db = LocalDbManager.getHelper();
		// values are quoted as SQL literals
		if(db.queryTable(2, "table_etapes", "ID", 
			new String[][]{{"ID"}}, 
			"(ET_ID_WEB = '" + String.valueOf(stepWebId).replace("'", "''") + "' OR ET_ID_COMMANDE = '"
				+ String.valueOf(orderId).replace("'", "''")
				+ "') AND ET_ETAT_FROM_WEB != 'SUPPR' LIMIT 1").size() > 0) {
			return true;
		}
		
		// document could concern specifically a step (not a command)
		if("table_etapes".equals(tableName) && "ET_CODE".equals(keyName)) {
			if(db.queryTable(2, "table_etapes", "ET_CODE", 
				new String[][]{{"ET_CODE"}}, 
				"ET_CODE = '" + String.valueOf(codeValue).replace("'", "''")
					+ "' AND ET_ETAT_FROM_WEB != 'SUPPR' LIMIT 1").size() > 0) {
				// if there is a step active
				// mark it as used
				markUsed();
				return true;
			}
		} else if(tableName != null && !"".equals(tableName)) {
			// linked to another table: keep it
			return true;
		}
		return false;
	}

    public static void syncDocuments() {
        // Nothing happens offline. Only valid documents without a local path are downloaded, one
        // after another.
        if(!WebServiceClient.isNetworkAvailable()) return;
        LocalDbManager db = LocalDbManager.getHelper();
        
        List<Document2> docs = db.getDocuments();
        if(docs == null) return;
        
        for(Document2 d : docs) {
        	if(d.isStillValid()) {
	        	String lp = d.getLocalPath();
	        	if(lp == null || lp.isEmpty()) {
	        		d.download();
	        	}
        	}
        }
    }
    
    public static void cleanOrphans() {
        LocalDbManager db = LocalDbManager.getHelper();
        List<Document2> orphans = db.getDocuments(true);
        
        if(orphans == null) return;
        if(!folder.exists()) return;
        
        // A file is kept only when some listed document points to it and is still valid. Every
        // other file in the folder is deleted, including files of documents absent from this list.
        // The validity check can also call markUsed.
        for(File f : folder.listFiles()) {
        	boolean own = false;
        	for(Document2 o : orphans) {
        		File d = o.getLocalFile();
        		if(d != null && d.getAbsolutePath().equals(f.getAbsolutePath())) {
        			if(o.isStillValid()) {
        		        own = true;
        			}
        		}
        	}
        	
        	if(!own) {
        		// purge the file in local storage
        		f.delete();
        	}
        }
    }
    
    // This method cleans all documents from storage
    public static void deleteAll() {
    	// Only files are removed. DOC_URL_LOCAL is not cleared, but getLocalFile clears each stale
    	// path when it finds the file missing.
    	if(folder.exists()) {
	        for(File f : folder.listFiles()) {
	    		// purge the file in local storage
	    		f.delete();
	        }
    	}
    }

	public interface Callback {
		void onDone();
	}
}
