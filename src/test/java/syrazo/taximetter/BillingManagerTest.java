/*
 * Checks that choosing the store from the main screen's drawer shows the activity's static info
 * dialog, and that a subscription flag left in settings is cleared once billing answers that it is
 * unpaid. Both the static subscribed field and the stored "subs" value must end false. The stub
 * server is started before the activity is built.
 */
package syrazo.taximetter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syrazo.trippi.quarotec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.prefs.Settings2;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    @Test
    public void storeOpensAndBillingAnswersUnpaid() throws Exception {
        StubServer.start();
        Settings2 settings = new Settings2(RuntimeEnvironment.getApplication(), "SyrazoQuarotec");
        // A subscription remembered from before; the store no longer owns it.
        settings.setBooleanAsString("subs", true);

        QuarotecMainActivity main = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_store));

        // assertSame ties the latest shown dialog to the static infoDialog field itself, so some
        // other dialog appearing would fail the test.
        assertSame(QuarotecMainActivity.infoDialog, ShadowDialog.getLatestDialog());
        assertTrue(QuarotecMainActivity.infoDialog.isShowing());
        assertFalse(QuarotecMainActivity.subscribed);
        assertFalse(settings.hasTrueValue("subs"));
    }
}
