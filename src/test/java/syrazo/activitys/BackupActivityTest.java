package syrazo.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.syrazo.trippi.quarotec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import app.prefs.TripDatabase;
import stubserver.StubServer;
import syrazo.taximetter.QuarotecMainActivity;
import testing.Net;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

    @Test
    public void drawerHeaderOpensBackupWhichStopsAtGoogleSignInAndCopiesTheDatabaseLocally() throws Exception {
        StubServer.start();
        QuarotecMainActivity main = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();
        main.mapRootView.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(BackupActivity.class.getName(), opened.getComponent().getClassName());
        new TripDatabase(main).getWritableDatabase().close();

        ActivityController<BackupActivity> controller = Robolectric.buildActivity(BackupActivity.class, opened).setup();
        BackupActivity backup = controller.get();
        // onStart asks Google to sign in; the stand-in's sign-in screen comes back without an account
        ShadowActivity.IntentForResult signIn = shadowOf(backup).getNextStartedActivityForResult();
        assertEquals(0, signIn.requestCode);
        shadowOf(backup).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, backup.findViewById(R.id.sign_in_button).getVisibility());

        backup.findViewById(R.id.activity_backup_drive_button_backup).performClick();
        File folder = backup.getBackupFile("x").getParentFile();
        Net.until(() -> folder.list().length > 0);
        File copy = folder.listFiles()[0];
        assertTrue(copy.getName(), copy.getName().startsWith("quarotec-backup_snapshot_"));
        assertArrayEquals(Files.readAllBytes(backup.getDatabasePath("syrazoQuarotec").toPath()), Files.readAllBytes(copy.toPath()));
    }
}
