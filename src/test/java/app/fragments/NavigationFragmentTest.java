/*
 * Opens the navigate page from the drawer, types an address into the first EditText on it and
 * clicks its "Navigate" button. The activity's static infoDialog must then be the latest dialog
 * and be showing, and no activity may be started. find walks the view tree depth first and returns
 * the first view of the given type whose label matches, or null.
 */
package app.fragments;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.syrazo.trippi.quarotec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;
import syrazo.taximetter.QuarotecMainActivity;

@RunWith(RobolectricTestRunner.class)
public class NavigationFragmentTest {

    private static <T extends View> T find(View view, Class<T> type, String text) {
        // When a label is given, the view is cast to Button, so any type passed together with text
        // must be Button or a subclass. With null text, only the type matters.
        if (type.isInstance(view) && (text == null || text.equals(((Button) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void navigatingToAnAddressWithoutLicenceOrDrivesLeftStopsAtTheStoreDialog() throws Exception {
        StubServer.start();
        QuarotecMainActivity activity = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();
        // Activities started during setup are discarded, so the null check below reflects only the
        // Navigate click.
        shadowOf(activity).clearNextStartedActivities();

        activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_navigate));
        ShadowLooper.idleMainLooper();
        // The page is found by its fragment tag "NAVIGATE" rather than by container id.
        View screen = activity.getSupportFragmentManager().findFragmentByTag("NAVIGATE").getView();
        find(screen, EditText.class, null).setText("Mannerheimintie 1, Helsinki");
        find(screen, Button.class, "Navigate").performClick();
        ShadowLooper.idleMainLooper();

        // The licence server refuses and billing answers unpaid: the store dialog, no navigator
        assertSame(QuarotecMainActivity.infoDialog, ShadowDialog.getLatestDialog());
        assertTrue(QuarotecMainActivity.infoDialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
