/*
 * Backs up the app's database to a Drive folder, and lists, restores or deletes the backup copies
 * kept there, while also keeping a reminder interval and the time of the last backup. The useDrive
 * flag switches between two modes. In the interactive mode, startSignIn launches Google sign-in,
 * onSignedIn builds the Drive service, loadFolderId and setFolderId find or create the backup
 * folder and list its files, and the backup button runs startLocalBackup. In the automatic mode,
 * entered by startUpload, a file with a fixed name replaces the previous automatic upload. Both
 * modes run a BackupTask whose onResult callback uploads the file, and Drive results arrive as
 * Task listeners that update the views, the "SyrazoQuarotec" preferences and Settings2.
 */
package syrazo.activitys;

import app.fare.AuthToken;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.syrazo.trippi.quarotec.R;
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import app.adapters.BackupListAdapter;
import app.export.BackupTask;
import app.prefs.DriveBackupManager;
import app.prefs.Settings2;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.DeviceInfo;
import app.util.StringPairHelper;

import syrazo.taximetter.QuarotecMainActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Receives BackupTask completion through onResult, which starts the Drive upload for whichever
 * mode is active.
 */
public class BackupActivity extends AppCompatActivity implements BackupTask.Listener {
    /**
     * Kept so that a tap on a reminder option can close the dialog that showReminderDialog opened.
     */
    public AlertDialog reminderDialog;
    public boolean downloading = false;
    /**
     * Name of the file the running BackupTask writes; onResult passes it to the upload, so it must
     * be set before the task starts.
     */
    public String backupFileName;
    private SharedPreferences prefs;
    ProgressBar progressBar;
    /**
     * Context used for preferences, strings and notifications; it is this activity itself.
     */
    private AppCompatActivity hostActivity = this;
    private boolean working = false;
    private GoogleSignInClient signInClient;
    /**
     * Wraps the Drive service and stays null until a signed-in account exists, which is why most
     * Drive calls check it first.
     */
    private DriveBackupManager driveManager;
    private String tag = "BackUp";
    private boolean pendingSync = false;
    private TextView folderView, reminderView, manageDriveView;
    private AppCompatButton backupButton;
    private AppCompatButton signOutButton;
    private SignInButton signInButton;
    private ExpandableHeightListView restoreList;
    private ProgressBar progressBar2;

    /**
     * Preference key under which the Drive backup folder id is cached.
     */
    private String folderKey = "backup_folder";
    /**
     * Preference key for the id of the last automatic upload, which startUpload reads to delete
     * that copy.
     */
    private String fileIdKey = "backup_file_id";
    /**
     * Holds the Drive folder id, not a display name; uploads and listings use it as the parent
     * folder, and an empty value means no folder is known.
     */
    private String folderName;
    /**
     * False in the interactive mode; startUpload sets it to true, after which callbacks skip list
     * refreshes and toasts and take the automatic path.
     */
    private boolean useDrive = false;

    /**
     * Shows a failure toast; any exception from the toast is ignored so the caller carries on.
     */
    private void showDriveFailed() {
        try {
            Toast.makeText(getApplicationContext(), R.string.activity_backup_drive_failed, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    private void showDriveSuccess() {
        try {
            Toast.makeText(getApplicationContext(), R.string.activity_backup_drive_success, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
        // Records now as the last backup time and rewrites the label as the formatted date
        // followed by the whole days since then, which is 0 right after a backup.
        try {
            long c = System.currentTimeMillis();
            Settings2 s2 = new Settings2(this.getBaseContext(), "SyrazoQuarotec");
            s2.setLongPref("backupdate", c);
            long lastre = s2.getLongPref("backupdate");
            TextView last = (TextView) findViewById(R.id.lastdate);
            Date date = new Date(lastre);
            DateFormat formatter = DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
            int du = daysSince(lastre);
            last.setText(formatter.format(date) + " / " + du + "");
        } catch (Exception e) {

        }
    }

    /**
     * The completion listener runs resetState whether or not sign-out succeeded.
     */
    private void signOut() {
        if (signInClient != null) {
            signInClient.signOut().addOnCompleteListener(
                    this,
                    new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            resetState();
                        }
                    });
        }
    }

    /**
     * Fills the restore list from a Drive listing; a null listing or file list only hides the
     * spinner and leaves the current list in place.
     */
    private void showFileList(FileList fileList) {
        progressBar.setVisibility(View.VISIBLE);
        if (fileList == null || fileList.getFiles() == null) {
            Log.e(tag, "File list is null");
            progressBar.setVisibility(View.GONE);
            return;
        }
        ArrayList<AuthToken> data = new ArrayList<AuthToken>();

        for (com.google.api.services.drive.model.File file : fileList.getFiles()) {
            file.getName();
            // Only Drive files whose name contains both "quarotec-backup" and ".db" are listed. For
            // example, "quarotec-backup_automatic.db" passes and any other file in the folder is
            // skipped.
            if (!file.getName().contains("quarotec-backup") || !file.getName().contains(".db")) {
                continue;
            }
            // Each matching file becomes one row that carries its Drive id, creation time and
            // name.
            data.add(new AuthToken(file.getId(), file.getCreatedTime(), 0L, file.getName()));
        }
        // The adapter is replaced on each call, so the list shows only the latest listing.
        restoreList.setAdapter(new BackupListAdapter(this, R.layout.preferences_backup, data));
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Handles the outcome of an interactive upload, where the string "NOK" signals failure and any
     * other value signals success.
     */
    private void onUploadResult(String result) {
        if (result.equals("NOK")) {
            showDriveFailed();
        } else {
            showDriveSuccess();
        }

        // Stamps the last backup time even when the upload failed.
        resetReminder();
        // Only the interactive mode lists the folder again, so a new snapshot appears in the
        // restore list.
        if (!useDrive) {
            if (driveManager != null) {
                driveManager.listFilesAsync(folderName)
                        .addOnSuccessListener(this::onFileListLoaded)
                        .addOnFailureListener(this::onFolderUpdateFailedAsync);
            }
        }
        // Swaps the spinner back for the backup button that the click handler hid.
        progressBar2.setVisibility(View.GONE);
        backupButton.setVisibility(View.VISIBLE);
    }

    /**
     * Handles the outcome of an automatic upload, where the argument is the new Drive file id; an
     * empty id sends no notification and saves nothing.
     */
    private void onRemoteUploadDone(String fileId) {
        Log.e(tag, "REMOTE UPLOAD DONE " + fileId);
        resetReminder();
        if (fileId.length() > 0) {
            try {
                String from = hostActivity.getString(R.string.backup_done);
                showNote(from);
            } catch (Exception e) {
            }
            if (prefs == null) {
                prefs = getSharedPreferences("SyrazoQuarotec", 0);
            }
            // Saving the id lets the next startUpload delete this copy before it uploads the next
            // one.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(fileIdKey, fileId);
            editor.apply();
        }
    }

    /**
     * Returns true only when there is an active network whose capabilities report Wi-Fi, cellular,
     * Ethernet or Bluetooth transport; a missing network or missing capabilities gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return false;
        }

        NetworkCapabilities capabilities =
                connectivityManager.getNetworkCapabilities(network);

        return capabilities != null &&
                (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
    }

    /**
     * Fills folderName from the cached id first, so it holds a value before the asynchronous
     * folder lookup answers in setFolderId.
     */
    private void loadFolderId() {
        if (prefs != null) {
            folderName = prefs.getString(folderKey, "");
        }
        if (driveManager != null) {
            driveManager.findBackupFolderIdAsync()
                    .addOnSuccessListener(this::onFolderIdReceived)
                    .addOnFailureListener(this::onBackupFolderCreateFailed);
        }
    }

    private void updateBackupDate() {
        final java.io.File file = this.getBackupFile(backupFileName);
        long s = BackupActivity.fileSize(file);
        long kb = s / 1024;
        if (kb >= 1024) {
            long mb = kb / 1024;
        }
        Settings2 s2 = new Settings2(this, "SyrazoQuarotec");
        s2.getLongPref("backupdate");

    }

    /**
     * Returns the whole days between last and now by dividing the millisecond difference by
     * 86,400,000 and truncating; for example, 216,000,000 ms gives 2.5, which is shown as 2. A
     * stored time of 0 yields the number of days since the Unix epoch.
     */
    private int daysSince(long last) {
        long c = 0;
        try {
            c = System.currentTimeMillis();
        } catch (Exception e) {
            Log.e("Backup", e.toString());
            // If reading the clock throws, 1 is returned.
            return 1;
        }
        return (int) ((c - last) / (1000 * 60 * 60 * 24f));
    }

    /**
     * Sums file lengths recursively, so a directory reports the total size of every file beneath
     * it and a plain file reports its own length.
     */
    public static long fileSize(java.io.File f) {
        long size = 0;
        if (f.isDirectory()) {
            for (java.io.File file : f.listFiles()) {
                size += fileSize(file);
            }
        } else {
            size = f.length();
        }
        return size;
    }

    private void showReminderDialog() {
        // An empty folderName means no Drive folder is known, so only log lines are written and no
        // dialog opens.
        if ("".equals(folderName)) {
            StringPairHelper.handleFirst(tag, "Open Folder empty folder name");
            StringPairHelper.handleFirst(tag, "Open Folder 4");
        } else {
            // Options appear in the order never, daily, weekly, monthly, which differs from the
            // order of the stored codes.
            String[] people = new String[]{getString(R.string.never_remind), getString(R.string.once_at_day), getString(R.string.once_at_week), getString(R.string.once_at_month)};
            final Settings2 s2 = new Settings2(this, "SyrazoQuarotec");
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View convertView = inflater.inflate(R.layout.userlist, null);
            builderSingle.setView(convertView);
            builderSingle.setTitle(getString(R.string.backup_reminder));
            ListView list = (ListView) convertView.findViewById(R.id.listView1);
            list.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, people));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int which, long id) {
                    StringPairHelper.handleFirst(tag, "ITEM CLICK " + which);
                    // Maps the tapped row to a stored code: row 0 (never) stores 2, row 1 (daily)
                    // stores 3, row 2 (weekly) stores 1 and row 3 (monthly) stores 0. These are
                    // the codes onCreate reads back. Each choice also sets backupdate to 0, which
                    // clears the last-backup time.
                    switch (which) {
                        case 0:
                            s2.setIntPref("remindervalue", 2);
                            s2.setLongPref("backupdate", 0);
                            reminderView.setText(getString(R.string.never_remind));
                            reminderDialog.dismiss();
                            break;
                        case 1:
                            s2.setIntPref("remindervalue", 3);
                            s2.setLongPref("backupdate", 0);
                            reminderView.setText(getString(R.string.once_at_day));
                            reminderDialog.dismiss();
                            break;
                        case 2:
                            s2.setIntPref("remindervalue", 1);
                            s2.setLongPref("backupdate", 0);
                            reminderView.setText(getString(R.string.once_at_week));
                            reminderDialog.dismiss();
                            break;
                        case 3:
                            s2.setIntPref("remindervalue", 0);
                            s2.setLongPref("backupdate", 0);
                            reminderView.setText(getString(R.string.once_at_month));
                            reminderDialog.dismiss();
                            break;
                    }
                }
            });
            reminderDialog = builderSingle.show();
        }
    }

    /**
     * Resolves the account from the sign-in result asynchronously; on success the flow continues
     * in onSignedIn.
     */
    private void handleSignInIntent(Intent result) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(this::onSignedIn)
                .addOnFailureListener(this::onSignInFailed);
    }

    /**
     * Builds a Drive client limited to the drive.file scope for an account that is already signed
     * in, then starts the automatic upload at once; a null account or context does nothing.
     */
    private void initDrive(GoogleSignInAccount googleAccount, Context c) {
        if (googleAccount != null && c != null) {
            GoogleAccountCredential credential =
                    GoogleAccountCredential.usingOAuth2(c, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
            credential.setSelectedAccount(googleAccount.getAccount());

            Drive googleDriveService =
                    new Drive.Builder(
                            new NetHttpTransport(),
                            new GsonFactory(),
                            credential)
                            .setApplicationName("Quarotec")
                            .build();
            driveManager = new DriveBackupManager(googleDriveService, c);
            startUpload();
        }
    }

    private void onFileUploaded(String result) {
        this.onUploadResult(result);
    }

    /**
     * Also called for a task result that is not "OK", in which case e is null and the log line
     * carries no stack trace.
     */
    private void onUploadFailed(Exception e) {
        Log.e(tag, "Couldn't upload file.", e);
        showDriveFailed();
        progressBar2.setVisibility(View.GONE);
        backupButton.setVisibility(View.VISIBLE);
    }

    private void onRemoteUploaded(String result) {
        this.onRemoteUploadDone(result);
    }

    private void onRemoteUploadFailed(Exception e) {
        Log.e(tag, "Couldn't upload file.", e);
    }

    /**
     * Result of the folder lookup; setFolderId decides whether to create the folder or use it.
     */
    private void onFolderIdReceived(String folderId) {
        setFolderId(folderId);
    }

    private void onBackupFolderCreateFailed(Exception e) {
        Log.e(tag, "Couldn't create folder.", e);
    }

    private void onFileDeletedResult(String id) {
        onFileDeleted(id);
    }

    private void onFileDeleteFailed(Exception e) {
        Log.e(tag, "Couldn't delete file.", e);
    }

    /**
     * restartApp treats the value "NOK" as a failed download.
     */
    private void onRestoreReady(String path) {
        this.restartApp(path);
    }

    private void onRestoreFailed(Exception e) {
        Log.e(tag, "Couldn't create folder.", e);
    }

    private void onFileListRefreshed(FileList fileList) {
        showFileList(fileList);
    }

    private void onFolderUpdateFailed(Exception e) {
        Log.e(tag, "Couldn't update folder.", e);
    }

    /**
     * Saves the account e-mail and a new-login flag, then builds a Drive client with the
     * drive.file scope for the same account, shows the signed-in views and starts the folder
     * lookup.
     */
    private void onSignedIn(GoogleSignInAccount googleAccount) {
        try {
            String me = googleAccount.getEmail();

            // Only a non-empty e-mail is stored, and errors here are ignored so the Drive setup
            // below still runs.
            if (me != null && me.length() > 0) {
                Settings2 s2 = new Settings2(this.getBaseContext(), "SyrazoQuarotec");
                s2.saveString("guname", me);
                s2.setBooleanAsString("new_login", true);
            }
        } catch (Exception ee) {

        }

        // Set up the Google Drive service.
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(
                        this,
                        Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        credential.setSelectedAccount(googleAccount.getAccount());

        Drive googleDriveService =
                new Drive.Builder(
                        new NetHttpTransport(),
                        new GsonFactory(),
                        credential)
                        .setApplicationName("Quarotec")
                        .build();

        driveManager = new DriveBackupManager(googleDriveService, this);
        showDriveUi();
        loadFolderId();
        // Enables the backup button in the interactive mode only.
        if (!useDrive) {
            setBackupEnabled(true);
        }
    }

    private void onSignInFailed(Exception e) {
        Log.e(tag, "Unable to sign in.", e);
    }

    /**
     * Result of creating the folder; the new id is saved without a file listing.
     */
    private void onFolderIdLoaded(String folderId) {
        this.applyFolderId(folderId);
    }

    private void onFolderLookupFailed(Exception e) {
        Log.e(tag, "Couldn't create folder.", e);
    }

    private void onFolderListRefreshed(FileList fileList) {
        this.showFileList(fileList);
    }

    private void onFolderListFailed(Exception e) {
        Log.e(tag, "Couldn't create folder.", e);
    }

    /**
     * Nothing is done after the old automatic copy is deleted, because the backup task runs
     * without waiting for this deletion.
     */
    private void onOldFileDeleted(String id) {
    }

    private void onOldFileDeleteFailed(Exception e) {
        Log.e(tag, "Couldn't delete OLD file.", e);
    }

    private void onFileListLoaded(FileList fileList) {
        this.showFileList(fileList);
    }

    private void onFolderUpdateFailedAsync(Exception e) {
        Log.e(tag, "Couldn't update folder.", e);
    }

    /**
     * Posts a notification that uses the given text as both the short and the expanded content and
     * closes when tapped; any exception while building or posting it is swallowed.
     */
    private void showNote(String from) {
        try {
            Context context = hostActivity;
            String CHANNEL_ID = "19483219292";
            NotificationCompat.Builder builder;

            builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(2131230970)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(from))
                    .setContentText(from)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);


            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

            // notificationId is a unique int for each notification that you must define.
            notificationManager.notify(AppUtils2.nextNotificationId(), builder.build());
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * Stores now as the last backup time, which the date label and daysSince measure from.
     */
    private void resetReminder() {
        StringPairHelper.handleFirst(tag, "reset reminder!");
        long c = System.currentTimeMillis();
        Settings2 s2 = null;
        if (useDrive) {
             s2 = new Settings2(hostActivity, "SyrazoQuarotec");
        } else {
             s2 = new Settings2(this, "SyrazoQuarotec");
        }
        s2.setLongPref("backupdate", c);
    }

    /**
     * Revokes the Drive grant and, once the call completes, resets the screen to the signed-out
     * state.
     */
    private void revokeAccess() {
        if (signInClient != null) {
            signInClient.revokeAccess().addOnCompleteListener(this,
                    new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            StringPairHelper.handleFirst(tag, "Revoke done");
                            resetState();
                        }
                    });
        }
    }

    /**
     * Persists the folder id under folderKey and copies it into folderName, then labels the folder
     * view with a name built from the device id rather than the id itself; prefs must already be
     * set.
     */
    private void saveFolder(String folderId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(folderKey, folderId);
        editor.apply();
        folderName = folderId;
        try {
            String folderName = "Quarotec-backups-" + DeviceInfo.getDeviceId();
            folderView.setText(folderName);
        } catch (Exception e) {

        }
    }

    private void applyFolderId(String folderId) {
        // A null id is ignored, so the previous folder is kept.
        if (folderId == null) {
            return;
        }
        saveFolder(folderId);
    }

    /**
     * Receives the folder id from the lookup, where "NOK" means no folder was found and null is
     * ignored.
     */
    private void setFolderId(String folderId) {
        if (folderId == null) {
            return;
        }
        if (folderId.equals("NOK")) {
            if (driveManager != null) {
                // A missing folder is created, and its id arrives in onFolderIdLoaded, which saves
                // it.
                driveManager.createBackupFolderAsync()
                        .addOnSuccessListener(this::onFolderIdLoaded)
                        .addOnFailureListener(this::onFolderLookupFailed);
            }
        } else {
            folderName = folderId;
            saveFolder(folderId);
            // The interactive mode lists the folder for the restore list; the automatic mode goes
            // straight to uploading.
            if (!useDrive) {
                if (driveManager != null) {
                    driveManager.listFilesAsync(folderName)
                            .addOnSuccessListener(this::onFolderListRefreshed)
                            .addOnFailureListener(this::onFolderListFailed);
                }
            } else {
                startUpload();
            }
        }
    }

    /**
     * Shows the views that need a signed-in account and hides the sign-in button; resetState
     * reverses each of these.
     */
    public void showDriveUi() {
        reminderView.setEnabled(true);
        folderView.setEnabled(true);
        manageDriveView.setVisibility(View.VISIBLE);
        signInButton.setVisibility(View.GONE);
        restoreList.setVisibility(View.VISIBLE);
        signOutButton.setVisibility(View.VISIBLE);
    }

    /**
     * The interactive mode always launches the sign-in screen with request code 0, which
     * onActivityResult matches. The automatic mode reuses the last signed-in account without any
     * screen and does nothing when there is none.
     */
    protected void startSignIn(Context c) {
        if (c == null) {
            return;
        }

        // Requests the e-mail and the drive.file scope, the same scope the Drive client uses.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .build();
        if (!useDrive) {
            signInClient = GoogleSignIn.getClient(this, signInOptions);
            startActivityForResult(signInClient.getSignInIntent(), 0);
        } else {
            GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(c);
            if (googleAccount != null) {
                initDrive(googleAccount, c);
            }

        }

    }

    /**
     * Automatic backup. It always writes the fixed name "quarotec-backup_automatic.db" and first
     * deletes the previous automatic upload, using its stored id, so only one automatic copy is
     * kept on Drive.
     */
    public void startUpload() {
        // Loads prefs if it has not been set yet, because the stored upload id is read next.
        if (prefs == null) {
            prefs = hostActivity.getSharedPreferences("SyrazoQuarotec", 0);
        }
        // From here on, callbacks follow the automatic path.
        useDrive = true;
        String id = prefs.getString(fileIdKey, "");
        // An empty id means no earlier automatic upload is known; otherwise that copy is deleted,
        // without waiting for the deletion, before the new backup is built.
        if (id.length() > 0) {
            driveManager.deleteFileAsync(id)
                    .addOnSuccessListener(this::onOldFileDeleted)
                    .addOnFailureListener(this::onOldFileDeleteFailed);
        }
        String package_name = hostActivity.getPackageName();
        backupFileName = "quarotec-backup_automatic.db";

        // The last argument is true here and false in startLocalBackup; completion arrives in
        // onResult.
        final BackupTask bt = new BackupTask(this, package_name, "syrazoQuarotec", backupFileName, true);
        bt.listener = this;
        bt.execute(true);
    }

    public void startLocalBackup() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        String package_name = getPackageName();
        Locale locale = getResources().getConfiguration().locale;
        // The name embeds the time as year, day, month, hour, minute and second, so snapshots
        // taken in different seconds get their own files; it contains both "quarotec-backup" and
        // ".db", so showFileList lists it.
        backupFileName = "quarotec-backup_snapshot_" + new SimpleDateFormat("yyyy_dd_MM_HH_mm_ss", locale).format(new Date()) + ".db";
        final BackupTask bt = new BackupTask(this, package_name, "syrazoQuarotec", backupFileName, false);
        bt.listener = this;
        bt.execute(true);
    }

    /**
     * Deletes a Drive file by id; on success onFileDeleted shows a toast and lists the folder
     * again. driveManager must already be set.
     */
    public void deleteDriveFile(String fileId) {
        StringPairHelper.handleFirst("TAG", "DELETE FILE:" + fileId);
        driveManager.deleteFileAsync(fileId)
                .addOnSuccessListener(this::onFileDeletedResult)
                .addOnFailureListener(this::onFileDeleteFailed);
    }

    /**
     * Downloads a backup by id and passes the result to restartApp; driveManager must already be
     * set.
     */
    public void restoreFile(String fileId) {
        StringPairHelper.handleFirst(tag, "Restore file");
        driveManager.downloadFileAsync(fileId)
                .addOnSuccessListener(this::onRestoreReady)
                .addOnFailureListener(this::onRestoreFailed);
    }

    /**
     * For any result other than "NOK", schedules the main activity through AlarmManager about 100
     * ms ahead and then ends the process with System.exit, so the app starts again as a new
     * process.
     */
    public void restartApp(String file) {
        if (file.equals("NOK")) {
            this.showDriveFailed();
        } else {
            String activity_backup_drive_message_restart = getApplicationContext().getString(R.string.activity_backup_drive_message_restart);
            AppUtils.showToast(activity_backup_drive_message_restart, this.getApplicationContext());
            Intent intent = new Intent(getApplicationContext(), QuarotecMainActivity.class);
            PendingIntent pendingIntent;
            // From API 31 on, a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
            // added there.
            if (android.os.Build.VERSION.SDK_INT >= 31) {
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            }
            AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
            System.exit(0);
        }
    }

    /**
     * Looks the button up again before setting its state, so the call does not depend on the field
     * having been set.
     */
    public void setBackupEnabled(boolean enabled) {
        backupButton = (AppCompatButton) findViewById(R.id.activity_backup_drive_button_backup);
        backupButton.setEnabled(enabled);
    }

    /**
     * Shows a toast and then lists folderName again, so the deleted file drops out of the restore
     * list; result is not used.
     */
    public void onFileDeleted(String result) {
        try {
            Toast.makeText(getApplicationContext(), R.string.file_deleted, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
        if (driveManager != null) {
            driveManager.listFilesAsync(folderName)
                    .addOnSuccessListener(this::onFileListRefreshed)
                    .addOnFailureListener(this::onFolderUpdateFailed);
        }
    }

    /**
     * Returns a File with the given name inside the backup directory. From Q (API 29) on, that
     * directory is the app-specific external files directory; before that, it is a folder named
     * after the app plus "-backup" at the external storage root. The directory is created if it is
     * missing, and a NullPointerException makes the method return null.
     */
    public java.io.File getBackupFile(String name) {
        try {
            java.io.File dbFile;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                dbFile = new java.io.File(getExternalFilesDir(null), "");
            } else {
                dbFile = new java.io.File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.app_name) + "-backup");
            }
            // Create the folder.
            if (!dbFile.exists()) {
                dbFile.mkdirs();
            }
            return new java.io.File(dbFile.getAbsolutePath(), name);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the sign-in screen started by startSignIn.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK && data != null) {
                handleSignInIntent(data);
                // Until onSignedIn builds driveManager, this call only refreshes folderName from
                // prefs; onSignedIn repeats the lookup once the service exists.
                loadFolderId();
            } else {
                Log.e(tag, "Sign-in failed. 1 " + data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Binds the views, fixes the orientation to portrait, shows the last backup time with its
        // day count and the stored reminder choice, wires the buttons, and closes the screen at
        // once when no network is available.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_drive_activity);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        prefs = getSharedPreferences("SyrazoQuarotec", 0);
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        ab.setTitle(getResources().getString(R.string.title_activity_backup_drive));
        backupButton = (AppCompatButton) findViewById(R.id.activity_backup_drive_button_backup);
        manageDriveView = (TextView) findViewById(R.id.activity_backup_drive_button_manage_drive);
        folderView = (TextView) findViewById(R.id.activity_backup_drive_textview_folder);
        progressBar2 = (ProgressBar) findViewById(R.id.progressBar3);
        signOutButton = (AppCompatButton) findViewById(R.id.sign_out);
        signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        signOutButton.setVisibility(View.GONE);
        signInButton.setSize(SignInButton.SIZE_STANDARD);
        signInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (v != null && v.getId() == R.id.sign_in_button) {
                    startSignIn(getBaseContext());
                }
            }
        });
        signOutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signOut();
            }
        });

        // Restore list
        restoreList = (ExpandableHeightListView) findViewById(R.id.activity_backup_drive_listview_restore);
        this.progressBar = (ProgressBar) findViewById(R.id.work);
        this.reminderView = (TextView) findViewById(R.id.activity_reminder_button);
        final Settings2 s2 = new Settings2(this, "SyrazoQuarotec");
        // The label shows the stored time and the whole days since then, as showDriveSuccess also
        // does.
        long lastre = s2.getLongPref("backupdate");
        TextView last = (TextView) this.findViewById(R.id.lastdate);
        Date date = new Date(lastre);
        DateFormat formatter = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
        int du = daysSince(lastre);
        last.setText(formatter.format(date) + " / " + du + "");
        int remV = s2.getIntPref("remindervalue");
        // Reads back the codes written by the reminder dialog: 0 monthly, 1 weekly, 2 never, 3
        // daily; any other value leaves the view's text unchanged.
        switch (remV) {
            case 0:
                reminderView.setText(getString(R.string.once_at_month));
                break;
            case 1:
                reminderView.setText(getString(R.string.once_at_week));
                break;
            case 2:
                reminderView.setText(getString(R.string.never_remind));
                break;
            case 3:
                reminderView.setText(getString(R.string.once_at_day));
                break;
        }

        restoreList.setExpanded(true);
        reminderView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StringPairHelper.handleFirst(tag, "Click backup reminder");
                showReminderDialog();
            }
        });
        // Hides the button and shows the second spinner until onUploadResult or onUploadFailed
        // restores them.
        backupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StringPairHelper.handleFirst(tag, "Click backup");
                progressBar2.setVisibility(View.VISIBLE);
                backupButton.setVisibility(View.GONE);
                startLocalBackup();
            }
        });
        // A tap on the manage-Drive view revokes access.
        manageDriveView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                revokeAccess();
            }
        });

        // Without a network the activity finishes, and the toast appears only in the interactive
        // mode.
        if (!isNetworkAvailable()){
            if (!useDrive){
                AppUtils.showToast("Internet connection is required!", this);
            }
            finish();
        }
    }

    /**
     * Every menu item, including Up, closes the screen.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        finish();
        return true;
    }

    protected void onStart() {
        super.onStart();
        StringPairHelper.handleFirst(tag, "onStart");
        // Starts sign-in on each onStart, so returning to the screen runs the flow again.
        startSignIn(this);
    }

    public void setWorking(Boolean w) {
        this.working = w;
    }

    @Override
    public void onResult(String result) {
        try {
            if (!useDrive) {
                updateBackupDate();
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            // Inform that we are done
            setWorking(false);
            if (result == "OK") {
                if (!useDrive) {
                    getBackupFile(backupFileName);
                    // Uploads the snapshot to folderName in the interactive mode; the result
                    // string goes to onUploadResult.
                    driveManager.uploadFileAsync(backupFileName, folderName)
                            .addOnSuccessListener(this::onFileUploaded)
                            .addOnFailureListener(this::onUploadFailed);
                } else {
                    // The automatic mode reloads the folder id from prefs into folderName before
                    // uploading; the new file id is then stored by onRemoteUploadDone.
                    if (prefs == null) {
                        prefs = getSharedPreferences("SyrazoQuarotec", 0);
                    }
                    folderName = prefs.getString(folderKey, "");
                    driveManager.uploadFileAsync(backupFileName, folderName)
                            .addOnSuccessListener(this::onRemoteUploaded)
                            .addOnFailureListener(this::onRemoteUploadFailed);
                }
            } else if (!useDrive) {
                // A failed task in the interactive mode restores the button through
                // onUploadFailed; the automatic mode stays silent.
                onUploadFailed(null);
            }
        } catch (Exception ee) {
            // An exception produces a toast only in the interactive mode.
            if (!useDrive) {
                showDriveFailed();
            }
        }
    }

    public void resetState() {
        // Returns the screen to its signed-out state: the reminder becomes never (code 2), the
        // stored account name and folder id are cleared and the Drive views are hidden. If any
        // step throws, a failure toast is shown and the activity finishes.
        try {
            final Settings2 s2 = new Settings2(this.getBaseContext(), "SyrazoQuarotec");
            s2.setIntPref("remindervalue", 2);
            s2.saveString("guname", "");
            reminderView.setText(getString(R.string.never_remind));
            reminderView.setEnabled(false);
            folderView.setText("N/A");
            folderView.setEnabled(false);
            signOutButton.setVisibility(View.GONE);
            manageDriveView.setVisibility(View.GONE);
            signInButton.setVisibility(View.VISIBLE);
            saveFolder("");
            restoreList.setVisibility(View.GONE);
        } catch (Exception e) {
            showDriveFailed();
            finish();
        }
    }
}
