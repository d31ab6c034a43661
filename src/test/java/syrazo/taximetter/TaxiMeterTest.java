/*
 * Tests the taxi meter in Robolectric. openTaxiMeter seeds Settings2 preferences, opens the main
 * activity and accepts its opening dialog. startMeter and stopMeter press the bottom bar's start
 * item and run the recorded FusedGPSService intent through a service controller. stopMeter then
 * waits for the receipt dialog. Most tests compare the receipt's summa text with a FareCalculator
 * given the same prices, formatted as "%.2f" in Locale.US. Other tests cover split payments, the
 * card payment app against a StubServer, Bluetooth printing and wake locks. The service field is
 * shared by startMeter, stopMeter and the @After method, which only tears down a meter that was
 * left running.
 */
package syrazo.taximetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.content.Intent;
import android.location.Location;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.syrazo.trippi.quarotec.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import app.fare.FareSettings;
import app.fare.TaxiReceipt;
import app.prefs.Settings2;
import app.prefs.TripDatabase;
import app.util.FareCalculator;
import syrazo.taximetter.gps.FusedGPSService;
import syrazo.thermalprinter.PrinterList;
import storage.DebugPrefs;
import testing.Gps;
import stubserver.StubServer;
import testing.Net;

@RunWith(RobolectricTestRunner.class)
public class TaxiMeterTest {

    /**
     * Every fix passes 12f as the third argument; only latitude and longitude vary.
     */
    private static Location fix(double lat, double lon) {
        return Gps.fix(lat, lon, 12f);
    }

    /**
     * Set by openTaxiMeter, which each test calls first.
     */
    private Application app;
    private Settings2 settings;
    private ActivityController<QuarotecMainActivity> controller;
    private QuarotecMainActivity activity;
    private BottomNavigationView nav;
    /**
     * Non-null only while a meter runs: startMeter sets it and stopMeter clears it, so
     * stopTheMetersClock acts only on a meter that was left running.
     */
    private ServiceController<FusedGPSService> service;

    @After
    public void stopTheMetersClock() throws Exception {
        // A meter left running keeps its clock thread, which would tick into the next test. Its
        // stop saves the trip in a task whose "saveready" would reach the next test's screens.
        if (service != null) {
            // The service's private saveTask is read by reflection, and the method waits until
            // that task has finished.
            FusedGPSService stopped = service.destroy().get();
            Net.until(() -> ReflectionHelpers.<AsyncTask<?, ?, ?>>getField(stopped, "saveTask").getStatus()
                    == AsyncTask.Status.FINISHED);
        }
    }

    /** Taxi mode with a running shift, drives left as the licence check stores them; terms accepted. */
    private void openTaxiMeter() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Settings are written to the "SyrazoQuarotec" preferences file that the app reads.
        settings = new Settings2(app, "SyrazoQuarotec");
        settings.setBooleanAsString("taximode", true);
        settings.setBooleanAsString("shiftrun", true);
        settings.setBooleanAsString("showpaymenu", false);
        // The drive quota as the licence server's answer stores it (RestPostTask, code 2004).
        settings.setIntPref("drivecount", 5);
        // setup() runs the activity through create, start and resume, so the screen and its first
        // dialogs exist afterwards.
        controller = Robolectric.buildActivity(QuarotecMainActivity.class).setup();
        activity = controller.get();
        // The driver's tariffs, replacing the first-start defaults; rides start without a contract.
        settings.setDoublePref("taxibaseprice", 5.0);
        settings.setDoublePref("dropval", 0.1);
        settings.setTariff(2.0f, 0);
        settings.setTariff(3.0f, 1);
        settings.setBooleanAsString("start_with_contract", false);
        settings.setMetric(true);
        // The latest dialog after setup is accepted through its positive button, and the looper
        // then runs the work that the acceptance posts.
        nav = activity.findViewById(R.id.BottomnavigationView);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Presses start (unless the meter is already starting) and hands the started meter service its intent. */
    private void startMeter() throws Exception {
        // Start is pressed only when the meter is not yet running, so a meter started elsewhere is
        // not pressed again.
        if (!activity.running) {
            nav.setSelectedItemId(R.id.navigation_start);
            ShadowLooper.idleMainLooper();
        }
        Intent started;
        // Other services may be started as well. The loop drops each recorded intent that is not
        // for FusedGPSService and waits for the next one.
        do {
            Net.until(() -> shadowOf(app).peekNextStartedService() != null);
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(FusedGPSService.class.getName()));
        service = Robolectric.buildService(FusedGPSService.class, started).create().startCommand(0, 1);
    }

    /** Presses stop; the service ends, saves the trip and the receipt dialog opens. */
    private Dialog stopMeter() throws Exception {
        // While the meter runs, the same start item stops it.
        nav.setSelectedItemId(R.id.navigation_start);
        // The controller is destroyed and the field cleared, so stopTheMetersClock skips it.
        service.destroy();
        service = null;
        // The receipt counts as open once the latest dialog is showing and has a summa view.
        Net.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.summa) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void meteredRideEndsInReceiptWithTheCalculatedFare() throws Exception {
        openTaxiMeter();
        // First start asks for the default tariff; tariff 2 is chosen.
        nav.setSelectedItemId(R.id.navigation_start);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Choosing list position 1 sets defaulchoosed. The other tests set that flag directly to
        // skip this question.
        ShadowLooper.idleMainLooper();
        assertTrue(settings.hasTrueValue("defaulchoosed"));

        // The taxi stands at the rank when the meter starts.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix(60.1700, 24.9400));
        startMeter();
        List<Location> fixes = new ArrayList<>();
        // Four fixes 0.0009° of latitude apart, about 100 m each, with one second of looper time
        // between them. The first fix equals the rank fix.
        for (int i = 0; i < 4; i++) {
            // about 100 m north each second
            Location l = fix(60.1700 + i * 0.0009, 24.9400);
            fixes.add(l);
            shadowOf(lm).simulateLocation(l);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        Dialog receipt = stopMeter();
        String shown = ((TextView) receipt.findViewById(R.id.summa)).getText().toString();

        // Same base price and drop value as openTaxiMeter. The other arguments are the ones the
        // other plain-fare checks in this class also pass.
        FareCalculator same = new FareCalculator(5.0, 0.1, true, false, 0, false, app,
                0, 0, 0, 0, 0, 0, 0, 0, 0, false, 0, false, true, false, 0, false, 0, 1440);
        // Three segments between four fixes, fed in the order the service received them.
        for (int i = 1; i < fixes.size(); i++) {
            same.addLocationDistance(fixes.get(i - 1), fixes.get(i), 0, false, false, 2);
        }
        // Locale.US formats the expected fare with a dot and two decimals, matching the receipt
        // text.
        assertEquals(String.format(Locale.US, "%.2f", same.finishFare()), shown);
        // The trip keeps where it started and where it ended, as the drive's save reads them.
        Location end = fixes.get(fixes.size() - 1);
        // Positions are kept as "latitude,longitude". The start fix 60.1700, 24.9400 prints
        // through double concatenation as "60.17,24.94".
        assertEquals(end.getLatitude() + "," + end.getLongitude(), new DebugPrefs(app).getString("temp_end_gps"));
        assertEquals(60.17 + "," + 24.94, new DebugPrefs(app).getString("temp_start_gps"));
    }

    /** The fare and receipt stored in a trip's row. */
    private List<String> storedTrip(long id) {
        // receipe is the column name as the table has it.
        try (Cursor row = TripDatabase.getInstance(app).getReadableDatabase().rawQuery("SELECT fare, receipe FROM mytrips WHERE _id = ?",
                new String[] {String.valueOf(id)})) {
            assertTrue(row.moveToFirst());
            return Arrays.asList(row.getString(0), row.getString(1));
        }
    }

    /** The SumUp payment app is installed and the merchant's id set. */
    private void installSumUpApp() {
        // Installing a package named com.kaching.merchant, together with a merchant id, makes the
        // charge buttons used below reach the payment app.
        settings.saveString("merchantid", "M12345");
        PackageInfo sumUpApp = new PackageInfo();
        sumUpApp.packageName = "com.kaching.merchant";
        shadowOf(app.getPackageManager()).installPackage(sumUpApp);
    }

    /** Opens the split dialog from the bottom bar during a ride, presses one of its buttons and returns the part's receipt. */
    private Dialog splitPart(int button, String value) throws Exception {
        nav.setSelectedItemId(R.id.navigation_payment);
        ShadowLooper.idleMainLooper();
        // The split dialog is found through its fragment's tag, "split_price_dialog".
        Dialog split = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("split_price_dialog")).getDialog();
        ((EditText) split.findViewById(R.id.value)).setText(value);
        split.findViewById(button).performClick();
        // Waits until the latest dialog is the split part's receipt, which has a summa view.
        Net.until(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.summa) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void splitPartsAreBilledWhileTheMeterGoesOnAndLeaveTheLastRideAlone() throws Exception {
        openTaxiMeter();
        // Setting defaulchoosed skips the default-tariff question on the first start.
        settings.setBooleanAsString("defaulchoosed", true);
        installSumUpApp();
        // Ride A ends and its receipt is saved on its trip.
        startMeter();
        Dialog receipt = stopMeter();
        String shown = ((TextView) receipt.findViewById(R.id.summa)).getText().toString();
        receipt.findViewById(R.id.BSaveReceipt).performClick();
        assertFalse(receipt.isShowing());
        // tempdbid holds the row id of the trip that was just saved.
        long rideA = new DebugPrefs(app).getLong("tempdbid");
        List<String> storedA = storedTrip(rideA);
        // The fare column and the receipt JSON, read back through Gson into TaxiReceipt, both
        // carry the total the dialog showed.
        assertEquals(Double.parseDouble(shown), Double.parseDouble(storedA.get(0)), 0.001);
        assertEquals(Double.parseDouble(shown), new Gson().fromJson(storedA.get(1), TaxiReceipt.class).getTotalPrice(), 0.001);

        // Ride B: a part of 2.00 is split off and saved as cash; the meter goes on with the rest.
        // Starting waits until the stop's save is over.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        startMeter();
        TextView fare = activity.findViewById(R.id.fareBtxt);
        // The part is typed with a decimal comma, "2,00", and the receipt still shows "2.00". The
        // running fare then reads 3.00, consistent with the 5.0 base price less the 2.00 part.
        receipt = splitPart(R.id.splitgivevalue, "2,00");
        assertEquals("2.00", ((TextView) receipt.findViewById(R.id.summa)).getText().toString());
        assertTrue(activity.running);
        assertEquals("3.00", fare.getText().toString());
        ((Spinner) receipt.findViewById(R.id.pspinner)).setSelection(0);
        // Spinner position 0 is the cash choice that the comment above names for this part.
        receipt.findViewById(R.id.BSaveReceipt).performClick();

        // The next part is paid here, by card in the payment app.
        receipt = splitPart(R.id.payhere, "");
        receipt.findViewById(R.id.button_charge).performClick();
        // 4002 is the request code under which the payment app is started.
        assertEquals(4002, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertTrue(activity.running);

        // Ride A's fare and receipt still match what was stored before ride B's parts.
        assertEquals(storedA, storedTrip(rideA));
    }

    /** Opens the tariff sheet from the bottom bar and presses one of its buttons. */
    private void pressOnTariffSheet(int button) {
        nav.setSelectedItemId(R.id.navigation_menu);
        ShadowLooper.idleMainLooper();
        // The tariff sheet is the fragment tagged "TARIF"; the chosen button is pressed inside its
        // view.
        activity.getSupportFragmentManager().findFragmentByTag("TARIF").getView().findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void airportFeeAndExtraFeesAreAddedToTheFare() throws Exception {
        openTaxiMeter();
        settings.setBooleanAsString("defaulchoosed", true);
        // The airport fee is 4.0. The expected calculator below passes it as the fifth argument
        // and again through setExtraFeeOne.
        settings.setDoublePref("taxiairport", 4.0);
        // Extra fees E1 and E5 as the extra fees page stores them: surcharges on top of the fare.
        settings.saveString("E1", surcharge("Luggage", "3.00"));
        settings.saveString("E5", surcharge("Pet", "2.00"));

        // Airport, E1 and E5 are all switched on before the meter starts.
        pressOnTariffSheet(R.id.btairport);
        pressOnTariffSheet(R.id.e1);
        pressOnTariffSheet(R.id.e5);
        startMeter();
        Dialog receipt = stopMeter();

        // The 3.0 and 2.0 of E1 and E5 appear both among the constructor arguments and in the
        // extraOne and extraFive fields set below.
        FareCalculator same = new FareCalculator(5.0, 0.1, true, false, 4.0, false, app,
                3.0, 0, 0, 0, 2.0, 0, 0, 0, 0, false, 0, false, true, false, 0, true, 0, 1440);
        same.setExtraFeeOne(4.0);
        same.extraOne = 3.0;
        same.extraFive = 2.0;
        assertEquals(String.format(Locale.US, "%.2f", same.finishFare()),
                ((TextView) receipt.findViewById(R.id.summa)).getText().toString());
        // The stored receipt keeps the E5 amount as text with a leading space.
        assertEquals(" 2.0", new DebugPrefs(app).loadReceipt().extra5);
    }

    @Test
    public void extraFeeSwitchedOnAndOffAgainDuringTheRideIsNotBilled() throws Exception {
        openTaxiMeter();
        settings.setBooleanAsString("defaulchoosed", true);
        settings.saveString("E5", surcharge("Pet", "2.00"));
        startMeter();
        // Two presses of E5 switch it on and off again, so the expected calculator carries no
        // extras.
        pressOnTariffSheet(R.id.e5);
        pressOnTariffSheet(R.id.e5);
        Dialog receipt = stopMeter();

        FareCalculator same = new FareCalculator(5.0, 0.1, true, false, 0, false, app,
                0, 0, 0, 0, 0, 0, 0, 0, 0, false, 0, false, true, false, 0, false, 0, 1440);
        assertEquals(String.format(Locale.US, "%.2f", same.finishFare()),
                ((TextView) receipt.findViewById(R.id.summa)).getText().toString());
    }

    @Test
    public void choosingATariffOrDayNightClearsTheChosenExtras() throws Exception {
        openTaxiMeter();
        settings.setBooleanAsString("defaulchoosed", true);
        settings.setDoublePref("taxiairport", 4.0);
        TextView extras = activity.findViewById(R.id.exrainfo);
        pressOnTariffSheet(R.id.btairport);
        // The extras line shows the airport fee once it is chosen.
        assertTrue(extras.getText().toString().contains(activity.getString(R.string.airport)));
        // Choosing tariff 1 empties the extras line.
        pressOnTariffSheet(R.id.t1);
        assertEquals("", extras.getText().toString());
        pressOnTariffSheet(R.id.btairport);
        // Night and back to day.
        pressOnTariffSheet(R.id.nb);
        pressOnTariffSheet(R.id.nb);
        assertEquals("", extras.getText().toString());
        startMeter();
        Dialog receipt = stopMeter();

        FareCalculator same = new FareCalculator(5.0, 0.1, true, false, 0, false, app,
                0, 0, 0, 0, 0, 0, 0, 0, 0, false, 0, false, true, false, 0, false, 0, 1440);
        assertEquals(String.format(Locale.US, "%.2f", same.finishFare()),
                ((TextView) receipt.findViewById(R.id.summa)).getText().toString());
    }

    @Test
    public void fixedPriceRideIsBilledAtTheAgreedPrice() throws Exception {
        openTaxiMeter();
        settings.setBooleanAsString("defaulchoosed", true);
        // With "start with contract" on, start opens the contract screen: 25.00 without navigation.
        settings.setBooleanAsString("start_with_contract", true);
        nav.setSelectedItemId(R.id.navigation_start);
        ShadowLooper.idleMainLooper();
        // Contract screen views by position: child 2 takes the price, child 3 is the checkbox, and
        // the second child of the row at child 4 confirms.
        ViewGroup contract = (ViewGroup) activity.getSupportFragmentManager().findFragmentByTag("NAVIGATE").getView();
        ((EditText) contract.getChildAt(2)).setText("25");
        ((CheckBox) contract.getChildAt(3)).setChecked(true);
        ((ViewGroup) contract.getChildAt(4)).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        startMeter();
        Dialog receipt = stopMeter();

        // The agreed 25.0 replaces the base price as the first argument, and the sixth argument is
        // true.
        FareCalculator same = new FareCalculator(25.0, 0.1, true, false, 0, true, app,
                0, 0, 0, 0, 0, 0, 0, 0, 0, false, 0, false, true, false, 0, false, 0, 1440);
        assertEquals(String.format(Locale.US, "%.2f", same.finishFare()),
                ((TextView) receipt.findViewById(R.id.summa)).getText().toString());
    }

    @Test
    public void fixedPriceOnTheTariffSheetStaysOnTheContractScreen() throws Exception {
        openTaxiMeter();
        pressOnTariffSheet(R.id.fixed);
        // The fixed-price button leaves the contract fragment, tagged "NAVIGATE", added to the
        // activity.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("NAVIGATE").isAdded());
    }

    @Test
    public void startNeedsADriveLeftAsStored() throws Exception {
        openTaxiMeter();
        settings.setBooleanAsString("defaulchoosed", true);
        // The licence check has stored that no drives are left.
        settings.setIntPref("drivecount", 0);
        nav.setSelectedItemId(R.id.navigation_start);
        ShadowLooper.idleMainLooper();
        assertFalse(activity.running);
        // A refused start leaves running false and shows the activity's static infoDialog.
        assertTrue(QuarotecMainActivity.infoDialog.isShowing());
    }

    @Test
    public void correctionsAddToAndTakeFromTheRunningFare() throws Exception {
        openTaxiMeter();
        settings.setBooleanAsString("defaulchoosed", true);
        startMeter();
        // 4 is added through addvalue and 1.5 is taken off through decreasevalue. The expected
        // fare mirrors these with addExtraFeeTwo(4) and addDiscount(1.5).
        correct(R.id.addvalue, "4");
        correct(R.id.decreasevalue, "1.5");
        Dialog receipt = stopMeter();

        FareCalculator same = new FareCalculator(5.0, 0.1, true, false, 0, false, app,
                0, 0, 0, 0, 0, 0, 0, 0, 0, false, 0, false, true, false, 0, false, 0, 1440);
        same.addExtraFeeTwo(4);
        same.addDiscount(1.5);
        assertEquals(String.format(Locale.US, "%.2f", same.finishFare()),
                ((TextView) receipt.findViewById(R.id.summa)).getText().toString());
    }

    @Test
    public void waitingIsChargedPerSecondOfWaiting() throws Exception {
        openTaxiMeter();
        settings.setBooleanAsString("defaulchoosed", true);
        // The waiting price of 6.0 is passed to initTimeFee below.
        settings.setDoublePref("taxiwaitingprice", 6.0);
        startMeter();
        pressOnTariffSheet(R.id.bigwait);
        // The meter's clock counts a few seconds of waiting.
        Net.until(() -> new DebugPrefs(app).getInt("temp_totalsec") >= 4);
        pressOnTariffSheet(R.id.bigwait);
        Dialog receipt = stopMeter();
        // The count saved on the receipt decides how many ticks the expected calculator gets.
        int waited = new DebugPrefs(app).loadReceipt().getTotalWaitingMinutes();

        FareCalculator same = new FareCalculator(5.0, 0.1, true, false, 0, false, app,
                0, 0, 0, 0, 0, 0, 0, 0, 0, false, 0, false, true, false, 0, false, 0, 1440);
        // In the stopped state, each tick counts as waiting time, priced at 6.0 with 0.1 as the
        // third argument.
        same.initTimeFee(0, 6.0, 0.1);
        same.setStopped(true);
        for (int i = 0; i < waited; i++) {
            same.tick();
        }
        // Makes sure waiting was really counted, so the comparison is not just the fare without
        // waiting.
        assertTrue(waited > 0);
        assertEquals(String.format(Locale.US, "%.2f", same.finishFare()),
                ((TextView) receipt.findViewById(R.id.summa)).getText().toString());
    }

    /** Keeps each wake lock the app takes, also those it no longer holds a field for. */
    @Implements(PowerManager.class)
    public static class RecordingPowerManager extends ShadowPowerManager {
        /**
         * Static, so it keeps every lock taken during the run; the test checks each entry.
         */
        static final List<PowerManager.WakeLock> taken = new ArrayList<>();

        @Implementation
        @Override
        protected PowerManager.WakeLock newWakeLock(int level, String tag) {
            // The lock comes from the normal shadow, so holding and releasing still behave as
            // usual; it is only recorded here.
            PowerManager.WakeLock lock = super.newWakeLock(level, tag);
            taken.add(lock);
            return lock;
        }
    }

    @Test
    @Config(shadows = RecordingPowerManager.class)
    public void leavingTheAppAgainAfterReturningToTheRunningMeterHoldsNoScreenLock() throws Exception {
        openTaxiMeter();
        settings.setBooleanAsString("defaulchoosed", true);
        startMeter();
        // The system lists the meter's service while the driver is in another app, so the return
        // resumes the ride.
        ActivityManager.RunningServiceInfo meter = new ActivityManager.RunningServiceInfo();
        meter.service = new ComponentName(app, FusedGPSService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(meter));
        // Leave the app, return, then leave again.
        controller.pause().resume().pause();
        // Every recorded lock, including those the activity no longer references, must be released
        // after the second pause.
        for (PowerManager.WakeLock lock : RecordingPowerManager.taken) {
            assertFalse(lock.isHeld());
        }
    }

    /** The correction dialog from the tariff sheet: an amount added to or taken off the fare. */
    private void correct(int button, String amount) {
        // The correction dialog opens from the btcorrect button on the tariff sheet.
        pressOnTariffSheet(R.id.btcorrect);
        Dialog correction = ShadowDialog.getLatestDialog();
        ((EditText) correction.findViewById(R.id.value)).setText(amount);
        correction.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String surcharge(String name, String amount) {
        // An extra fee that charges only a start fee. BigDecimal("3.00") keeps two decimals, and
        // Gson writes the object as the JSON the extra fees page stores.
        FareSettings fee = new FareSettings();
        fee.name = name;
        fee.onlyStartFee = true;
        fee.customStartFee = new BigDecimal(amount);
        return new Gson().toJson(fee);
    }

    @Test
    public void receiptIsPrintedOnThePairedBluetoothPrinter() throws Exception {
        openTaxiMeter();
        settings.setBooleanAsString("defaulchoosed", true);
        startMeter();
        Dialog receipt = stopMeter();
        String shown = ((TextView) receipt.findViewById(R.id.summa)).getText().toString();

        // A paired ESC/POS printer, chosen in the printer list.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        // A cash ride has no card receipt: the print button opens the printer list.
        receipt.findViewById(R.id.printe_btn).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // 5300 is the request code of the printer list.
        assertEquals(5300, picker.requestCode);
        PrinterList list = Robolectric.buildActivity(PrinterList.class, picker.intent).setup().get();
        // The content view's first child is the device list; item 0 is the single bonded printer.
        ListView devices = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        devices.performItemClick(null, 0, 0);
        // Choosing a printer finishes the list activity.
        Net.until(list::isFinishing);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The socket's writes arrive on a pipe. A piped stream has a small fixed buffer, and the
        // writer blocks once it is full, so a daemon thread drains it into printed for the whole
        // print.
        PipedInputStream sink = shadowOf(PrinterList.getBluetoothSocket()).getOutputStreamSink();
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[256];
            try {
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = sink.read(buf)) > 0; ) {
                    printed.write(buf, 0, n);
                }
            } catch (IOException endOfPrint) {
                // the writing side is done
            }
        });
        reader.setDaemon(true);
        reader.start();

        // The printer list hands its socket back to the main screen, which prints the receipt.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, null);

        // ISO-8859-1 maps each byte to one character, so control bytes in the print data cannot
        // break decoding. Polling continues until the total appears.
        Net.until(() -> new String(printed.toByteArray(), StandardCharsets.ISO_8859_1).contains(shown));
        assertTrue(new String(printed.toByteArray(), StandardCharsets.ISO_8859_1).contains(activity.getString(R.string.taxireceipe)));
    }

    @Test
    public void cardPaymentInTheSumUpAppKeepsTheRidesReceiptAndPostsTheResult() throws Exception {
        // The stub server starts before the activity, so the app's requests reach it.
        StubServer server = StubServer.start();
        openTaxiMeter();
        settings.setBooleanAsString("defaulchoosed", true);
        // The fleet id is set so the ride's payment result is posted after the charge.
        settings.saveString("fleetid", "F100");
        installSumUpApp();
        startMeter();
        Dialog receipt = stopMeter();
        String shown = ((TextView) receipt.findViewById(R.id.summa)).getText().toString();

        receipt.findViewById(R.id.button_charge).performClick();
        ShadowActivity.IntentForResult payment = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4002, payment.requestCode);
        // The SumUp app charged the card; its receipt service knows the transaction.
        server.files.put("/v0.1/receipts/TX77", ("{\"transaction_data\":{\"status\":\"SUCCESSFUL\",\"amount\":\"" + shown
                + "\",\"payment_type\":\"POS\",\"receipt_no\":\"R1\",\"transaction_code\":\"TX77\",\"transaction_id\":\"T-1\"}}")
                .getBytes(StandardCharsets.UTF_8));
        // These are the extras the payment app returns: result code 1 and the transaction code.
        shadowOf(activity).receiveResult(payment.intent, Activity.RESULT_OK,
                new Intent().putExtra("smp-result-code", 1).putExtra("smp-tx-code", "TX77"));

        // The current trip takes the transaction code and keeps the ride's total.
        assertEquals("TX77", activity.currentTrip.paymentCode);
        assertEquals(Double.parseDouble(shown), activity.currentTrip.getTotalPrice(), 0.001);
        // The post happens in the background, so the test waits for it. The posted body carries a
        // success state and the receipt number R1 from the served receipt.
        Net.until(() -> server.posts.containsKey("/transactions/create"));
        String posted = server.posts.get("/transactions/create").get(0);
        assertTrue(posted, posted.contains("\"payment_state\":\"success\"") && posted.contains("\"receipe_no\":\"R1\""));
    }
}
