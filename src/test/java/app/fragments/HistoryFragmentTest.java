/*
 * Saves two drives dated today straight into the TripDatabase singleton, then opens the history
 * page from the drawer. Each test then uses one of the page's buttons. Excel must write a single
 * .xls workbook and start a chooser. PDF must stop at a subscription toast, and Statistics must
 * show the month's totals. The helpers depend on the page's layout order: the buttons are the
 * first child of the fragment's root and the list is the second.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syrazo.trippi.quarotec.R;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.prefs.TripDatabase;
import stubserver.StubServer;
import syrazo.taximetter.QuarotecMainActivity;
import syrazo.taximetter.fragments.StaticsFragment;
import users.UserDatabase;

/** The drawer's history lists the saved drives, exports them and opens the statistics. */
@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    /**
     * Built fresh in setup before each test and shared by the helpers.
     */
    private QuarotecMainActivity main;

    @Before
    public void saveTwoDrives() throws Exception {
        StubServer.start();
        TripDatabase db = TripDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The store is one per process; earlier tests' drives and users are cleared first.
        db.deleteAllTrips();
        new UserDatabase(RuntimeEnvironment.getApplication()).clearAll();
        // The dates use today, so both drives fall in the current month that the statistics test
        // sums.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Saved as SaveDriveTask saves a finished drive.
        db.saveTrip("08:15", 12.5, 900, 50.0, "12.5", "00:15", "23.40", "Airport run", "NO", "1000", "1012", "0",
                "Main St 1", "Airport 2", "[]", today + " 08:15", today + " 08:30", "900", "60.17,24.94",
                "60.31,24.96", "[]", "[]", "", "admin", "", false);
        // Summed with the first drive, this gives 12.5 + 7.5 = 20.0 and 23.40 + 16.60 = 40.0, the
        // two month totals expected later.
        db.saveTrip("10:00", 7.5, 600, 45.0, "7.5", "00:10", "16.60", "Harbour", "YES", "1012", "1020", "0",
                "Airport 2", "Harbour 3", "[]", today + " 10:00", today + " 10:10", "600", "60.31,24.96",
                "60.16,24.95", "[]", "[]", "", "admin", "", false);
        main = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();
        main.onNavigationItemSelected(new RoboMenuItem(R.id.nav_history));
        // Runs the queued transaction, so shown() finds the history fragment.
        ShadowLooper.idleMainLooper();
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fullscreen_fragment_container);
    }

    private Button button(String text) {
        // The button row is the root's first child, and every child of that row is cast to Button.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) shown().getView()).getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button b = (Button) buttons.getChildAt(i);
            if (b.getText().toString().equals(text)) return b;
        }
        // A changed or missing label fails the test and names the text that was looked for.
        throw new AssertionError("no button " + text);
    }

    @Test
    public void listsTheDrivesAndExportsThemToExcel() throws Exception {
        ListView list = (ListView) ((ViewGroup) shown().getView()).getChildAt(1);
        // Two rows are expected, one for each drive saved in setup.
        assertEquals(2, list.getAdapter().getCount());

        button("Excel").performClick();

        // After the export, the next started activity is expected to be a chooser intent that
        // hands over the file.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File folder = new File(main.getExternalFilesDir(null), main.getString(R.string.app_name));
        // Only .xls names are counted in the folder named after the app under the external files
        // directory, and exactly one file must be there.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".xls"));
        assertEquals(1, files.length);
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(files[0]))) {
            HSSFSheet sheet = book.getSheetAt(0);
            // The cells at column index 2 of rows 1 and 2 are joined. Both drive descriptions must
            // appear, in either order.
            String routes = sheet.getRow(1).getCell(2).getStringCellValue() + "|"
                    + sheet.getRow(2).getCell(2).getStringCellValue();
            assertTrue(routes, routes.contains("Airport run") && routes.contains("Harbour"));
        }
    }

    @Test
    public void pdfExportStopsAtTheSubscriptionCheck() {
        button("PDF").performClick();

        assertEquals("Export needs a subscription", ShadowToast.getTextOfLatestToast());
        // A null next activity shows that no chooser was started after the refusal.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void statisticsSumTheMonthsDrives() {
        button("Statistics").performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(shown() instanceof StaticsFragment);
        View view = shown().getView();
        // String.format uses the default locale, so the expected text has the same decimal
        // separator the screen uses, e.g. "20.0" or "20,0".
        assertEquals(String.format("%.1f", 20.0), ((TextView) view.findViewById(R.id.monthdrive)).getText().toString());
        assertEquals(String.format("%.1f", 40.0), ((TextView) view.findViewById(R.id.monthcost)).getText().toString());
    }
}
