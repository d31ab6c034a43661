package app.export;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import syrazo.activitys.BackupActivity;

/**
 * Copies the app's SQLite database file to a file in the backup folder (execute(true)), or a
 * backup file back over the database (execute(false)). The result, "OK" or "NOK", goes to the
 * listener. BackupActivity then uploads a copy to Google Drive through DriveBackupManager, which
 * reads it from the same backup folder.
 */
public class BackupTask extends AsyncTask<Boolean, Void, String> {

    public interface Listener {
        void onResult(String result);
    }

    private static final String TAG = "BackUp";

    public Listener listener;
    private final BackupActivity activity;
    private final String packageName;
    private final String databaseName;
    private final String backupFileName;
    /**
     * The automatic backup always writes one fixed name and replaces it. A manual snapshot is
     * named by its time and never overwrites an existing file.
     */
    private final boolean automatic;

    public BackupTask(BackupActivity activity, String packageName, String databaseName, String backupFileName, boolean automatic) {
        this.activity = activity;
        this.packageName = packageName;
        this.databaseName = databaseName;
        this.backupFileName = backupFileName;
        this.automatic = automatic;
    }

    @Override
    protected String doInBackground(Boolean... backup) {
        // The app's database file (/data/data/<package>/databases/ on a device, where
        // DriveBackupManager writes a downloaded backup to).
        File dbFile = activity.getDatabasePath(databaseName);
        File backupFile = activity.getBackupFile(backupFileName);
        if (backupFile == null) {
            return "NOK";
        }
        try {
            if (backup[0]) {
                if (backupFile.exists() && !automatic) {
                    Log.e(TAG, "Backup file exists already: " + backupFile);
                    return "NOK";
                }
                copyFile(dbFile, backupFile);
            } else {
                copyFile(backupFile, dbFile);
            }
            return "OK";
        } catch (IOException e) {
            Log.e(TAG, "Backup copy failed: " + e);
            return "NOK";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener != null) {
            listener.onResult(result);
        }
    }

    private static void copyFile(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }
}
