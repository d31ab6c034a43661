/*
 * Drives the work-time dialogs of the main activity under Robolectric and checks the stored
 * records, the copy posted to a fleet, the .xls export, sharing and clearing. One long test runs
 * add, edit, export, share and clear in that order, each step reading back what the step before it
 * stored. A second test checks that editing a shift that ends on the next day keeps both its start
 * and its end.
 */
package app.worktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.syrazo.trippi.quarotec.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.export.WorkHistoryExporter;
import app.prefs.Settings2;
import app.prefs.TripDatabase;
import app.shift.ShiftRecord;
import syrazo.taximetter.QuarotecMainActivity;
import syrazo.worktime.models.Statics;
import testing.Fresh;
import testing.Net;

@RunWith(RobolectricTestRunner.class)
public class WorkTimeRecordsTest {

    @Before
    public void freshSingletons() {
        Fresh.singletons();
        // FileProvider keeps the file roots of the first application it served.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void addEditExportAndClearWorkRecords() throws Exception {
        // The fleet the records are posted to, standing in for the fleet portal
        AtomicReference<JsonObject> posted = new AtomicReference<>();
        // Port 0 lets the system pick a free port, and the URL stored as fleeturl reads that port
        // back through getAddress.
        HttpServer fleet = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fleet.createContext("/", exchange -> {
            // Only the create request's body is kept, while every request, that one included, gets
            // the same 200 answer.
            if (exchange.getRequestURI().getPath().equals("/works/create")) {
                try (InputStream in = exchange.getRequestBody()) {
                    posted.set(new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class));
                }
            }
            byte[] answer = "{\"result\":202,\"message\":\"DriveAdded\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        fleet.start();
        try {
            QuarotecMainActivity activity = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();
            Settings2 settings = new Settings2(activity, "SyrazoQuarotec");
            settings.saveString("fleetid", "F7");
            settings.saveString("fleeturl", "http://127.0.0.1:" + fleet.getAddress().getPort() + "/");
            settings.saveString("taxidriver", "mia");
            TripDatabase db = TripDatabase.getInstance(activity);
            WorkTimeDialogs dialogs = new WorkTimeDialogs(activity, null, false, activity);

            // Add: 7 h 45 min with a 30-minute break, 1000 to 1120 km
            dialogs.showAddDialog(null, settings);
            Dialog add = ShadowDialog.getLatestDialog();
            type(add, R.id.editworkid, "W-12");
            type(add, R.id.costplace, "Airport");
            type(add, R.id.descEdit, "Day shift");
            // 7 hours and 45 minutes is 7.75 hours, and a 30-minute break is 1800 seconds; these
            // are the two values checked after saving.
            type(add, R.id.hourEdit, "7");
            type(add, R.id.minutesEdit, "45");
            type(add, R.id.breakMinutesEdit, "30");
            type(add, R.id.editStartOdo, "1000");
            type(add, R.id.editEndOdo, "1120");
            // Saving writes the record at once, since it is read back right after the click with
            // no wait.
            add.findViewById(R.id.BSaveNew).performClick();
            List<ShiftRecord> works = db.getWorkData(false, "mia");
            assertEquals(1, works.size());
            assertEquals(7.75f, works.get(0).getHours(), 0.001f);
            assertEquals(1800L, new Gson().fromJson(works.get(0).getStaticjson(), Statics.class).getBreksec());
            // With a fleet set, the record goes to the fleet
            Net.until(() -> posted.get() != null);
            assertEquals("F7", posted.get().get("fleetid").getAsString());
            assertEquals("W-12", posted.get().get("workid").getAsString());

            // Edit: the description changes, the row stays the same
            dialogs.showEditDialog(works.get(0), false, settings, "mia");
            Dialog edit = ShadowDialog.getLatestDialog();
            type(edit, R.id.descEdit, "Day shift, airport runs");
            edit.findViewById(R.id.BsaveDesc).performClick();
            works = db.getWorkData(false, "mia");
            assertEquals(1, works.size());
            assertEquals("Day shift, airport runs", works.get(0).getDesc());
            // The break seconds in the statics json must survive an edit that only touches the
            // description.
            assertEquals(1800L, new Gson().fromJson(works.get(0).getStaticjson(), Statics.class).getBreksec());

            // Export to .xls: a header row and one row per record
            String fileName = WorkHistoryExporter.exportHistory(activity, db.getWorkData(true, ""));
            File file = new File(activity.getExternalFilesDir(null) + "/" + activity.getString(R.string.app_name), fileName);
            assertTrue(file.getPath(), file.isFile());
            try (InputStream in = new FileInputStream(file)) {
                HSSFRow row = new HSSFWorkbook(in).getSheetAt(0).getRow(1);
                assertEquals("Airport", row.getCell(2).getStringCellValue());
                assertEquals("W-12", row.getCell(3).getStringCellValue());
                // Column 10 holds the end odometer 1120 minus the start 1000, which is 120.
                assertEquals(120, (int) row.getCell(10).getNumericCellValue());
                // Column 12 shows the 30-minute break as zero, the localised hour mark, then 30m.
                assertEquals("0" + activity.getString(R.string.hour_short) + " 30m", row.getCell(12).getStringCellValue());
            }

            // Share the file
            dialogs.showExportDialog(fileName);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs any work the click posted, so the send intent is there
            // to read.
            ShadowLooper.idleMainLooper();
            Intent send = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
            // The stream URI must end with the exported file's name, so the shared file is the one
            // just written.
            assertTrue(stream.toString(), stream.toString().endsWith(fileName));

            // Clear all records
            dialogs.confirmClearHistory();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idles the looper so the clearing started by the confirm button has run before the
            // count is read.
            ShadowLooper.idleMainLooper();
            assertEquals(0, db.getWorkData(true, "").size());
        } finally {
            // stop with 0 closes the server without waiting, and the finally block does this even
            // when an assert fails.
            fleet.stop(0);
        }
    }

    @Test
    public void editKeepsTheEndDayOfANightShift() {
        QuarotecMainActivity activity = Robolectric.buildActivity(QuarotecMainActivity.class).setup().get();
        Settings2 settings = new Settings2(activity, "SyrazoQuarotec");
        TripDatabase db = TripDatabase.getInstance(activity);
        // The statics are all zero, since this test only cares about the start and end times.
        String statics = new Gson().toJson(new Statics(0f, 0f, 0f, 0, 0, 0, 0, 0L));
        // The shift starts at 22:00 and ends at 06:00 on the next calendar day.
        db.saveWorkData(new ShiftRecord(0, "W-9", "05.03.2026 10:00", "2026-03-05 22:00", "2026-03-05 22:00",
                "2026-03-06 06:00", "Night", "", 0f, 8f, "City", "mia", 0, 0, "none", "A1B2C3D4E5", statics));

        new WorkTimeDialogs(activity, null, false, activity).showEditDialog(db.getWorkData(false, "mia").get(0), false, settings, "mia");
        Dialog edit = ShadowDialog.getLatestDialog();
        // The end date field shows the day after the start, not the start day.
        assertEquals("2026-03-06", ((android.widget.TextView) edit.findViewById(R.id.enddateView)).getText().toString());
        // Saving with nothing changed must write the same start and end back; if the end took the
        // start's day, the end would fall before the start.
        edit.findViewById(R.id.BsaveDesc).performClick();

        ShiftRecord saved = db.getWorkData(false, "mia").get(0);
        assertEquals("2026-03-05 22:00", saved.getStartTime());
        assertEquals("2026-03-06 06:00", saved.getEndTime());
    }
}
