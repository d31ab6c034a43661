/*
 * Drives BackupActivity under Robolectric against the StubServer's Drive endpoints. The first test
 * opens backup from the drawer through the PIN dialog: a wrong PIN shows "No access" and starts
 * nothing. It then signs in, uploads two snapshots, deletes one and restores the other over a
 * deleted database, comparing the bytes. The second test calls startUpload directly, waits for the
 * stored backup_file_id and deletes that file on the server. Each test creates the trip database
 * file with getWritableDatabase before backing up.
 */
package syrazo.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrazo.trippi.quarotec.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import app.prefs.TripDatabase;
import stubserver.StubServer;
import syrazo.taximetter.QuarotecMainActivity;
import testing.Fresh;
import testing.Net;
import users.UserDatabase;
import users.UserRecord;

/** Backup to the stand-in's Google Drive behind the driver's PIN, the list, a delete, a restore. */
@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

    @Before
    public void freshSingletons() {
        // Runs before each test.
        Fresh.singletons();
    }

    @Test
    public void backupWithThePinUploadsSnapshotsListsThemDeletesOneAndRestoresOne() throws Exception {
        StubServer.start();
        // The fourth argument, 2468, is the PIN that the second enterPin call gets through with,
        // for a user with the admin role.
        new UserDatabase(RuntimeEnvironment.getApplication()).addUser(new UserRecord(0, "admin", "", "2468", "", UserDatabase.ROLE_ADMIN, "Admin", false, ""));
        QuarotecMainActivity main = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();
        new TripDatabase(main).getWritableDatabase().close();

        // A wrong PIN comes first: it must give a toast and start no activity.
        enterPin(main, "1111");
        assertEquals("No access", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        enterPin(main, "2468");
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(BackupActivity.class.getName(), opened.getComponent().getClassName());

        // Builds BackupActivity from the intent the main activity started, as the drawer would.
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class, opened).setup().get();
        // onStart opens Google's sign-in screen; the user picks the account there
        ShadowActivity.IntentForResult signIn = shadowOf(backup).getNextStartedActivityForResult();
        // Answers the sign-in screen with RESULT_OK and an empty intent; the folder label then
        // waits for its Quarotec-backups- prefix.
        shadowOf(backup).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        TextView folder = backup.findViewById(R.id.activity_backup_drive_textview_folder);
        Net.until(() -> folder.getText().toString().startsWith("Quarotec-backups-"));

        ListView list = backup.findViewById(R.id.activity_backup_drive_listview_restore);
        backup.findViewById(R.id.activity_backup_drive_button_backup).performClick();
        Net.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        Thread.sleep(1000); // a snapshot is named by the second it is taken
        backup.findViewById(R.id.activity_backup_drive_button_backup).performClick();
        Net.until(() -> list.getAdapter().getCount() == 2);

        // The first snapshot is deleted; the list, fetched again from Drive, holds the second only
        list.getAdapter().getView(0, null, list).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_backup_restore_button_delete).performClick();
        Net.until(() -> list.getAdapter().getCount() == 1);
        // The toast is checked only after the list count has dropped, so it belongs to the
        // finished delete.
        assertEquals(backup.getString(R.string.file_deleted), ShadowToast.getTextOfLatestToast());

        // The database is lost; restoring the second snapshot writes it back before the app restarts
        File database = backup.getDatabasePath("syrazoQuarotec");
        // The bytes read before the delete are the expected contents after the restore.
        byte[] snapshot = Files.readAllBytes(database.toPath());
        backup.deleteDatabase("syrazoQuarotec");
        list.getAdapter().getView(0, null, list).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_backup_restore_button_restore).performClick();
        // The download runs off the main thread; the main looper, where the restart (an exit) waits, is not run
        for (int i = 0; i < 200 && !(database.exists() && Arrays.equals(snapshot, Files.readAllBytes(database.toPath()))); i++) {
            Thread.sleep(50);
        }
        assertArrayEquals(snapshot, Files.readAllBytes(database.toPath()));
    }

    @Test
    public void automaticBackupUploadsItsCopyAndKeepsTheCopysId() throws Exception {
        StubServer server = StubServer.start();
        QuarotecMainActivity main = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();
        new TripDatabase(main).getWritableDatabase().close();
        // Built without an intent this time, so the PIN path is not involved.
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class).setup().get();
        ShadowActivity.IntentForResult signIn = shadowOf(backup).getNextStartedActivityForResult();
        shadowOf(backup).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        TextView folder = backup.findViewById(R.id.activity_backup_drive_textview_folder);
        Net.until(() -> folder.getText().toString().startsWith("Quarotec-backups-"));

        // Starts the upload directly, without the backup button.
        backup.startUpload();
        // A non-empty backup_file_id in the SyrazoQuarotec preferences shows the upload has
        // finished.
        Net.until(() -> backup.getSharedPreferences("SyrazoQuarotec", 0).getString("backup_file_id", "").length() > 0);

        // The copy leaves Drive again, so the other test finds the folder as a new user does
        HttpURLConnection delete = (HttpURLConnection) new URL(server.baseUrl() + "/drive/v3/files/"
                + backup.getSharedPreferences("SyrazoQuarotec", 0).getString("backup_file_id", "")).openConnection();
        delete.setRequestMethod("DELETE");
        assertEquals(204, delete.getResponseCode());
    }

    /**
     * Picks the backup menu item, types the PIN into the latest dialog's field and clicks OK.
     */
    private static void enterPin(QuarotecMainActivity main, String pin) {
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_backup));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.EditText_Pwd1)).setText(pin);
        dialog.findViewById(R.id.okbutton).performClick();
    }
}
