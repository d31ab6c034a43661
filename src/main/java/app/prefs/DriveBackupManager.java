/*
 * Backs up and restores the app's local database file through a Google Drive client, using one
 * backup folder per device named from a fixed prefix and the device ID. The private methods make
 * blocking Drive calls: find or create the folder, list items, upload a local file into a folder,
 * download a file over the database, and delete a file. Each public Async method hands its private
 * method to one shared single-thread executor and returns a Play Services Task. The Task completes
 * with the method's result or fails with the exception it threw. findBackupFolderId answers "NOK"
 * when no folder matches. createBackupFolder returns a new folder ID, the kind uploadFile takes as
 * its parent.
 */
package app.prefs;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.syrazo.trippi.quarotec.R;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import app.util.DeviceInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveBackupManager {

    private final Drive driveService;
    /**
     * With a single thread, queued calls run one at a time in submission order, so a download
     * queued after a delete starts only once the delete has returned.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private String folderName;
    private Context context;
    private String logTag = "BackUp";


    public DriveBackupManager(Drive driveService, Context context) {
        this.driveService = driveService;
        // The name is fixed for the object's lifetime, so every lookup and create through this
        // instance targets the same per-device folder.
        folderName ="Quarotec-backups-" + DeviceInfo.getDeviceId();
        this.context =context;
    }

    private String findBackupFolderId() throws IOException {
        String folderId = "NOK";
        // Query all folders that are not in the trash
        String query = "mimeType='application/vnd.google-apps.folder' and trashed=false";
        // The query keeps only folder-type items not in the trash; the name match is then done
        // locally against the folders this one request returns.
        FileList result = driveService.files().list().setQ(query).execute();
        result.toString();
        for (File file : result.getFiles()) {
            // An exact, case-sensitive match; a folder whose name differs only in case is not
            // found.
            if (file.getName().equals(folderName)) {
                folderId = file.getId();
            }
        }

        // Return the ID of the last matching folder, or "NOK" if none found
        return folderId;
    }

    /**
     * Creates a folder with the Drive folder MIME type and asks only for the "id" field in the
     * response, which is all this method reads.
     */
    private String createBackupFolder() throws IOException {
        File folderMetadata = new File();
        folderMetadata.setName(folderName);
        folderMetadata.setMimeType("application/vnd.google-apps.folder");

        // Create the folder in Google Drive
        File result = driveService.files().create(folderMetadata)
                .setFields("id")
                .execute();

        // Turning a null response into an IOException makes createBackupFolderAsync's Task fail
        // instead of completing with a null ID.
        if (result == null) {
            throw new IOException("Null result when requesting file creation.");
        }

        // Print the folder ID
        System.out.println("Folder ID: " + result.getId());

        // Return the folder ID
        return result.getId();
    }

    /**
     * An IOException from the delete request is printed and swallowed, and "DONE" is returned
     * either way, so the result never tells whether the file was removed.
     */
    private String deleteFile(String fileId) throws IOException {
        // Delete the file on Google Drive
        String result = "";
        String value = "FILE" + fileId;
        try {
            driveService.files().delete(fileId).execute();
        } catch (IOException e) {
            System.out.println("An error occurred: " + e);
        }
        result = "DONE";
        return result;
    }


    /**
     * Writes the download over the app's "syrazoQuarotec" database file. Returns "OK", or "NOK" when
     * the request throws.
     */
    private String downloadFile(String fileId) throws IOException {
        String reply = "";
        String value = "FILE" + fileId;
        // The target is the database file the context resolves for the name "syrazoQuarotec", the
        // same file the download replaces.
        String path = context.getDatabasePath("syrazoQuarotec").getPath();
        String loc = "INFILE " + path;
        // The download goes to a temporary file first and replaces the database file only after
        // it completes, so a failed download leaves the existing file untouched.
        java.io.File tempFile = new java.io.File(path + ".download");
        // The stream is opened before the try, so a failure to create the temporary file
        // propagates as an IOException instead of producing "NOK".
        OutputStream outputStream = new FileOutputStream(tempFile);
        try {

            driveService.files().get(fileId).executeMediaAndDownloadTo(outputStream);
            // Closing before the rename makes sure every downloaded byte is written out before the
            // file takes the database's place.
            outputStream.close();
            // renameTo reports failure by returning false rather than throwing, so the failure is
            // raised here to reach the catch and yield "NOK".
            if (!tempFile.renameTo(new java.io.File(path))) {
                throw new IOException("Could not replace database file.");
            }
            reply = "OK";
        } catch (Exception e) {
            Log.e(logTag, e.toString());
            reply = "NOK";
        } finally {
            // Closing again after the close inside the try has no effect on a FileOutputStream,
            // and it still closes the stream when the download throws.
            outputStream.close();
            // After a successful rename the temporary path no longer exists and this delete just
            // returns false; after a failure it removes the partial download.
            tempFile.delete();
        }
        return reply;
    }


    private FileList listFiles(String folderId) throws IOException {
        String value = "CHECK FROM FOLDER:" + folderId;

        // Asks for non-trashed items in the "drive" space with a page size of 15; only this first
        // page is returned, and no nextPageToken is followed.
        FileList result = driveService.files().list()
                .setSpaces("drive")
                .setQ("trashed=false")
                .setPageSize(15)
                .execute();
        result.toString();
        return result;
    }

    private String uploadFile(String filePath, String folderId) throws IOException {
        String value = "UPLOAD FILE:" + filePath + " FOLDER:" + folderId;
        // Create file metadata
        File fileMetadata = new File();
        // The Drive file is named with the exact string passed in, and that same string names the
        // local file below, so the upload keeps the local file name.
        fileMetadata.setName(filePath);
        fileMetadata.setParents(Collections.singletonList(folderId));

        // The content is read from the backup directory chosen by getLocalBackupFile and sent as
        // raw bytes with the octet-stream type.
        java.io.File path = getLocalBackupFile(filePath);
        // Create a file content using the local file
        com.google.api.client.http.FileContent mediaContent = new com.google.api.client.http.FileContent("application/octet-stream", path);

        File result = driveService.files().create(fileMetadata, mediaContent)
                .setFields("id")
                .execute();

        // Return the file ID

        System.out.println("File ID: " + result.getId());
        // Only the "id" field was requested, so the ID is the one meaningful field of the result.
        return result.getId();

    }

    /**
     * Each Async wrapper only queues its private method on the shared executor; calling the
     * private methods on the main thread would block it on network I/O.
     */
    public Task<String> findBackupFolderIdAsync() {

        return Tasks.call(executor, () -> {
            return findBackupFolderId();
        });
    }
    public Task<String> createBackupFolderAsync() {
        return Tasks.call(executor, () -> {
            return createBackupFolder();
        });
    }

    public Task<String> deleteFileAsync(String fileId) {
        return Tasks.call(executor, () -> {
            return deleteFile(fileId);
        });
    }
    public Task<String> downloadFileAsync(String fileId) {
        return Tasks.call(executor, () -> {
            return downloadFile(fileId);
        });
    }
    public Task<FileList> listFilesAsync(String folderId) {
        return Tasks.call(executor, () -> {
            return listFiles(folderId);
        });
    }

    /**
     * Builds the path without creating the directory or checking that the file exists. From API 29
     * on it uses the app-specific external files directory; before that it uses a directory named
     * from the app_name string plus "-backup" under the external storage root. A
     * NullPointerException raised while building the path is caught and null is returned.
     */
    public java.io.File getLocalBackupFile(String fileName) {
        try {

            java.io.File backUpFolder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                String downloadsDirectory ="";
                // An empty child name resolves to the parent directory itself, so the file sits
                // directly in the app's external files directory.
                backUpFolder = new java.io.File(this.context.getExternalFilesDir(null), downloadsDirectory);
            }else
            {
                backUpFolder = new java.io.File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                        + context.getString(R.string.app_name)+"-backup");
            }

            // Create a file reference to the file
            java.io.File downloadFile = new java.io.File(backUpFolder.getAbsolutePath(), fileName);
            return downloadFile;
        } catch (NullPointerException npe)
        {
            npe.printStackTrace();
        }
        return null;

    }
    public Task<String> uploadFileAsync(String fileName, String folderId) {
        return Tasks.call(executor, () -> {
            return uploadFile(fileName, folderId);
        });
    }
}
