/*
 * Opens files through a FileProvider and downloads remote files before opening them. openFile
 * builds a content URI, guesses the MIME type from the extension, and starts a VIEW or EDIT
 * activity with read or write grants. downloadAndOpen fetches the bytes on a new thread and lets
 * an optional ByteHandler take them. Otherwise it writes them into the downloads folder and posts
 * openFile to the main thread. Errors on either path end in a toast posted to the main looper, so
 * any thread may report them.
 */
package calnevio.truckaccess.tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import calnevio.truckaccess.R;
import calnevio.truckaccess.service.WebServiceClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Opens local files with the application the device offers for their type, and downloads remote
 * files before opening them. readOnly opens for consultation (ACTION_VIEW); otherwise an editing
 * application is preferred when one exists.
 */
public class FileOpener {

    /** Folder of the files downloaded without a handler */
    private static final File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/TruckAccess/", "TruckAccessDownloads");

    /**
     * Receives the downloaded bytes, on the download thread. Returns true when it has dealt with
     * them; otherwise they are saved and opened here.
     */
    public interface ByteHandler {
        /**
         * Returning true means FileOpener neither saves nor opens the bytes.
         */
        boolean handle(byte[] bytes);
    }

    public static void openFile(Context context, File file, boolean readOnly) {
        Uri uri;
        try {
            // The authority is the package name plus ".fileprovider". A file outside the
            // provider's configured paths throws here and ends with the error toast.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            showError(context);
            return;
        }

        String type = null;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        }
        if (type == null) {
            type = "*/*";
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
        if (!readOnly) {
            Intent edit = new Intent(Intent.ACTION_EDIT);
            edit.setDataAndType(uri, type);
            // EDIT is used only when some activity resolves it; otherwise the VIEW intent stays.
            if (edit.resolveActivity(context.getPackageManager()) != null) {
                intent = edit;
                flags |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            }
        }
        // Needed for the VIEW intent; on the EDIT intent it repeats what was already set.
        intent.setDataAndType(uri, type);
        // NEW_TASK lets the call work from a context that is not an activity.
        intent.addFlags(flags | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("FileOpener", "No application to open " + file.getPath());
            showError(context);
        }
    }

    public static void downloadAndOpen(Context context, String url, String fileName) {
        downloadAndOpen(context, url, fileName, false, null);
    }

    /**
     * Downloads url off the main thread. The bytes go to handler when there is one; when there is
     * none, or it declines them, they are saved as fileName and opened.
     */
    public static void downloadAndOpen(final Context context, final String url, final String fileName, final boolean readOnly, final ByteHandler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] bytes = WebServiceClient.downloadBytes(url);
                if (bytes == null || bytes.length == 0) {
                    showError(context);
                    return;
                }
                if (handler != null && handler.handle(bytes)) {
                    return;
                }

                // A failed mkdirs is only logged. If the folder is still missing, the write below
                // fails and shows the error.
                if (!folder.exists() && !folder.mkdirs()) {
                    Log.e("FileOpener", "failed to create directory");
                }
                final File file = new File(folder, fileName);
                try {
                    // An existing file of the same name is overwritten.
                    OutputStream os = new FileOutputStream(file);
                    try {
                        os.write(bytes);
                    } finally {
                        os.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    showError(context);
                    return;
                }
                // Opening happens on the main thread, not on the download thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        openFile(context, file, readOnly);
                    }
                });
            }
        }).start();
    }

    private static void showError(final Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Posted because a toast needs a looper, which the download thread does not have.
                Toast.makeText(context, context.getString(R.string.erreur), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
