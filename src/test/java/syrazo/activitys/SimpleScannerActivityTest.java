/*
 * Feeds codes straight into the ScannerView that SimpleScannerActivity places in its content
 * frame, then checks the result the activity returns. JSON fleet text comes back unchanged under
 * SCAN_RESULT with RESULT_OK, and the activity is finishing. A digits-only code ends as
 * RESULT_CANCELED.
 */
package syrazo.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import scanner.ScannerView;

@RunWith(RobolectricTestRunner.class)
public class SimpleScannerActivityTest {

    /**
     * Expects the scanner to be the first child of android.R.id.content; if anything comes before
     * it, the cast throws ClassCastException.
     */
    private static ScannerView scannerOf(Activity activity) {
        return (ScannerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void scannedFleetCodeIsHandedBack() {
        SimpleScannerActivity activity = Robolectric.setupActivity(SimpleScannerActivity.class);
        String code = "{\"fleet\":\"F9\",\"api\":\"k9\",\"url\":\"https://fleet.example/f9\"}";

        // Calls onScanned directly, so no camera frame is involved.
        scannerOf(activity).onScanned(code);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(code, shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT"));
    }

    @Test
    public void codeThatIsNotJsonIsCancelled() {
        SimpleScannerActivity activity = Robolectric.setupActivity(SimpleScannerActivity.class);

        // A digits-only value, readable as text but not JSON.
        scannerOf(activity).onScanned("4006381333931");

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
