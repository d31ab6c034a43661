/*
 * Opens the About page through the main activity's drawer handler and lets the main looper run the
 * fragment transaction. The page's text views are then compared with the package version, the
 * stored drive count and a service status line.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syrazo.trippi.quarotec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;
import syrazo.taximetter.QuarotecMainActivity;

/** The drawer's About page shows the version and, with the licence refused, the drive quota. */
@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    @Test
    public void showsVersionAndUnlicensedDriveCount() throws Exception {
        StubServer.start();
        QuarotecMainActivity main = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();

        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_about));
        // The fragment transaction is queued on the main looper. Without this idle, the container
        // would still be empty when it is looked up.
        ShadowLooper.idleMainLooper();

        Fragment about = main.getSupportFragmentManager().findFragmentById(R.id.fullscreen_fragment_container);
        assertTrue(about instanceof AboutFragment);
        View view = about.getView();
        PackageInfo info = main.getPackageManager().getPackageInfo(main.getPackageName(), 0);
        // The expected text is "v", then versionName, a space and versionCode, all read from the
        // package manager rather than hard-coded.
        assertEquals("v" + info.versionName + " " + info.versionCode,
                ((TextView) view.findViewById(R.id.version)).getText().toString());
        // The count is read back from the "drivecount" preference, so the test holds whatever
        // value setup leaves there instead of fixing a number.
        int drives = new app.prefs.Settings2(main, "SyrazoQuarotec").getIntPref("drivecount");
        assertEquals("Available drive count:" + drives,
                ((TextView) view.findViewById(R.id.active_purchase)).getText().toString());
        // Only the "INTERNET=" part of the status line is checked, so the rest of its wording can
        // vary.
        assertTrue(((TextView) view.findViewById(R.id.servicestatus)).getText().toString().contains("INTERNET="));
    }
}
