package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.syrazo.trippi.quarotec.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import taxi.account.LoginTask;
import app.fare.FareSettings;
import app.fare.TaxiReceipt;
import app.fragments.AboutFragment;
import app.fragments.AddStopDescFragment;
import app.fragments.DatePickers;
import app.fragments.ExtraTaxesFragment;
import app.fragments.FuelSettingsFragment;
import app.fragments.HudFragment;
import app.fragments.LoginFragment;
import app.fragments.NavigationFragment;
import app.fragments.OdometerFragment;
import app.fragments.PointListFragment;
import app.fragments.SettingsFragment;
import app.fragments.SplitPriceDialog;
import app.fragments.TrafficQueryFragment;
import syrazo.taximetter.services.TrackerService;
import java.math.BigDecimal;
import java.util.Locale;

import org.osmdroid.events.MapListener;

import app.prefs.KmlLoadedListener;
import app.prefs.KmlReadyListener;
import app.prefs.Settings2;
import app.quarotec.sync.RestPostTask;
import app.quarotec.sync.TransactionPostTask2;
import app.taxi.EarningsFetchTask;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.StringPairHelper;
import app.worktime.WorkTimeDialogs;

public class QuarotecMainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        ExtraTaxesFragment.Listener, MapListener, LoginFragment.Listener, SettingsFragment.Listener, DatePickers.Listener,
        OdometerFragment.Listener, AddStopDescFragment.Listener, FuelSettingsFragment.Listener, SplitPriceDialog.Listener,
        HudFragment.Listener, PointListFragment.Listener, KmlReadyListener, KmlLoadedListener,
        TrafficQueryFragment.Listener, EarningsFetchTask.Callback, AccountManagerCallback<Bundle>, RestPostTask.Callback,
        LoginTask.Callback, TransactionPostTask2.Callback, AboutFragment.Listener, FirebaseDriverStore.Listener,
        WorkTimeDialogs.Listener, NavigationFragment.Listener, TrackerService.Listener
{
    public static Settings2 settings;
    public static boolean subscribed;
    public static String countryCode = "";
    FloatingActionButton fab2;
    private String lastStartTime;
    public TaxiReceipt currentTrip;
    private Thread trackerThread;
    public final int fareMode;
    public boolean zeroRun;
    public boolean taxiMode;
    public int activeRate2;
    private final String logTag;
    private boolean isDestroyed;

    /**
     * Fills in any settings that are missing, then on the first run writes the full default set.
     * Each block checks its own marker or stored value, so settings the user has already changed
     * are kept on later launches.
     */
    private void initializeDefaults()
    {
        // main defaults
        if (settings.getStringValue("speedmode", false).equals("-"))
        {
            // first time set default speed mode
            settings.saveString("speedmode", "AT1");
        }

        // Runs after the speedmode default and before the first-run block, so both older installs
        // and new ones pass through the migration.
        migrateSettings();

        if (settings.isFirstTime())
        {
            StringPairHelper.handleFirst("TaxiMEtter","firstTime initialize");
            settings.setTariff(0.43f, 0);
            settings.setTariff(0.50f, 1);
            settings.setTariff(0.64f, 2);
            settings.setTariff(0.46f, 3);
            settings.setDistanceCal(0.00101f);
            settings.setDistanceCalObd(1.0f);
            settings.saveString("vechileid", "-");
            settings.setMetric(true);
            // If the country lookup throws, the error is swallowed: metric stays on and
            // start_with_contract is not written.
            try
            {
                countryCode = AppUtils2.getCountryCode(this);
                // This is a substring test, so any code containing "US" or "us" turns metric off.
                if (countryCode.contains("US") || countryCode.contains("us"))
                {
                    settings.setMetric(false);
                } // check metric format
                settings.hasTrueValue("finland");
                settings.setBooleanAsString("start_with_contract", true);
            }
            catch (Exception e)
            {
            }
            // check version (simple check is name of the package)
            String aPackageName = getApplicationContext().getPackageName();
            // Only these package names switch on taxi mode here; every other package keeps the
            // defaults below.
            if (aPackageName.contentEquals("com.syrazo.trippilite")
                    || aPackageName.contentEquals("com.syrazo.trippipro")
                    || aPackageName.contentEquals("com.ewooks.quanetro"))
            {
                settings.setWorkDrive(false);
                settings.setBooleanAsString("taximode", true);
            }
            // no longer first time
            settings.setFirstTime(false);
            settings.setGameMode(false);
            settings.setBthSaved(false);
            settings.setMpgMode(true);
            settings.setMpgLegacy(false);
            settings.setGpsAlwaysOn(true);
            settings.setWorkDrive(false);
            settings.setBooleanAndClear("ECODisp", true);
            settings.setBooleanAndClear("MPGDisp", true);
            settings.setBooleanAndClear("RPMDisp", true);
            settings.setBooleanAsString("odoenable", true);
            settings.setBooleanAsString("subs", false);
            settings.setBooleanAsString("spcshow", false);
            settings.setBooleanAsString("spcalarm", false);
            settings.setBoolean("nokfinalize", false);
            settings.setWarnSend(5);
            settings.setDoublePref("lastlat", 65.32);
            settings.setDoublePref("lastlong", 19.83);
            settings.setBooleanAsString("stagetime", true);
            // The stop timer is stored as a string, not a number.
            settings.saveString("stoptimer", "120"); // default value
            if (taxiMode)
            {
                settings.saveString("onlinestate", "1");
                signInAnonymously();
            }
        }
        //
        if ( !settings.hasTrueValue("NBTARIFS") ) {
            // copy defaults
            settings.setNightTariff(1.40f,0); settings.setNightTariff(1.50f,1); settings.setNightTariff(1.60f,2); settings.setNightTariff(1.80f,3);
            settings.setBooleanAsString("NBTARIFS",true);
        }

        // This runs on every call, so the stored active rate goes back to 0.43 at each start,
        // whatever tariff was chosen before.
        settings.setDoublePref("activerate",AppUtils2.floatToDouble(0.43f));
        // create default extra fees when missing
        FareSettings sett;
        // A stored value of zero or one character counts as missing and is overwritten with the
        // default. Any longer value, valid JSON or not, is left alone.
        if (settings.getStringOr("E1", "").length() <= 1)
        {
            sett = new FareSettings();
            sett.name = "E1";
            sett.startFeeType = FareSettings.StartFeeType.CUSTOM;
            sett.customStartFee = new BigDecimal(25);
            sett.distanceFeeType = FareSettings.DistanceFeeType.NORMAL;
            sett.byDistanceCustom = new BigDecimal(0);
            sett.useFinnishDriveTime = false;
            sett.onlyStartFee = false;

            String json = new Gson().toJson(sett);
            settings.saveString("E1", json);
        }
        if (settings.getStringOr("E2", "").length() <= 1)
        {
            sett = new FareSettings();

            sett.name = "E2";
            sett.startFeeType = FareSettings.StartFeeType.OFF;
            sett.customStartFee = new BigDecimal(0.0);
            sett.distanceFeeType = FareSettings.DistanceFeeType.OFF;
            sett.byDistanceCustom = new BigDecimal(0);
            sett.useFinnishDriveTime = false;
            sett.onlyStartFee = false;
            String json = new Gson().toJson(sett);
            settings.saveString("E2", json);
        }
        if (settings.getStringOr("E3", "").length() <= 1)
        {
            sett = new FareSettings();
            sett.name = "E3";
            sett.startFeeType = FareSettings.StartFeeType.OFF;
            sett.customStartFee = new BigDecimal(0.0);
            sett.distanceFeeType = FareSettings.DistanceFeeType.CUSTOM;
            sett.byDistanceCustom = new BigDecimal(2.0);
            sett.useFinnishDriveTime = false;
            sett.onlyStartFee = false;

            String json = new Gson().toJson(sett);
            settings.saveString("E3", json);
        }
        if (settings.getStringOr("E4", "").length() <= 1)
        {
            sett = new FareSettings();
            sett.name = "E4";
            sett.startFeeType = FareSettings.StartFeeType.CUSTOM;
            sett.customStartFee = new BigDecimal(3.0);
            sett.distanceFeeType = FareSettings.DistanceFeeType.CUSTOM;
            sett.byDistanceCustom = new BigDecimal(0.8);
            sett.useFinnishDriveTime = true;
            sett.onlyStartFee = false;
            String json = new Gson().toJson(sett);
            settings.saveString("E4", json);
        }
        if (settings.getStringOr("E5", "").length() <= 1)
        {
            sett = new FareSettings();
            // Keys E5 to E8 hold the zone fares, so the stored name (Zone1 to Zone4) differs from
            // the key.
            sett.name = "Zone1";
            sett.startFeeType = FareSettings.StartFeeType.CUSTOM;
            sett.customStartFee = new BigDecimal(10.0);
            sett.distanceFeeType = FareSettings.DistanceFeeType.OFF;
            // Only the zone entries set timeFeeType; E1 to E4 keep the FareSettings default.
            sett.timeFeeType = FareSettings.TimeFeeType.OFF;
            sett.byDistanceCustom = new BigDecimal(0.0);
            sett.useFinnishDriveTime = false;
            sett.onlyStartFee = false;

            String json = new Gson().toJson(sett);
            settings.saveString("E5", json);
        }
        if (settings.getStringOr("E6", "").length() <= 1)
        {
            sett = new FareSettings();
            sett.name = "Zone2";
            sett.startFeeType = FareSettings.StartFeeType.CUSTOM;
            sett.customStartFee = new BigDecimal(20.0);
            sett.distanceFeeType = FareSettings.DistanceFeeType.OFF;
            sett.timeFeeType = FareSettings.TimeFeeType.OFF;
            sett.byDistanceCustom = new BigDecimal(0.0);
            sett.useFinnishDriveTime = false;
            sett.onlyStartFee = false;

            String json = new Gson().toJson(sett);
            settings.saveString("E6", json);
        }
        if (settings.getStringOr("E7", "").length() <= 1)
        {
            sett = new FareSettings();
            sett.name = "Zone3";
            sett.startFeeType = FareSettings.StartFeeType.CUSTOM;
            sett.customStartFee = new BigDecimal(30.0);
            sett.distanceFeeType = FareSettings.DistanceFeeType.OFF;
            sett.timeFeeType = FareSettings.TimeFeeType.OFF;
            sett.byDistanceCustom = new BigDecimal(0.0);
            sett.useFinnishDriveTime = false;
            sett.onlyStartFee = false;

            String json = new Gson().toJson(sett);
            settings.saveString("E7", json);
        }
        if (settings.getStringOr("E8", "").length() <= 1)
        {
            sett = new FareSettings();
            sett.name = "Zone4";
            sett.startFeeType = FareSettings.StartFeeType.CUSTOM;
            sett.customStartFee = new BigDecimal(40.0);
            sett.distanceFeeType = FareSettings.DistanceFeeType.OFF;
            sett.timeFeeType = FareSettings.TimeFeeType.OFF;
            sett.byDistanceCustom = new BigDecimal(0.0);
            sett.useFinnishDriveTime = false;
            sett.onlyStartFee = false;

            String json = new Gson().toJson(sett);
            settings.saveString("E8", json);
        }

        try
        {
            // The flag is written before the sign-in call. If the sign-in throws, later launches
            // still don't retry, because the exception is caught below.
            if (taxiMode && !settings.getBooleanRaw("forceonce"))
            {
                settings.setBoolean("forceonce", true);
                settings.saveString("onlinestate", "1");
                signInAnonymously();
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * The values travel in the fragment's arguments Bundle, so they survive when the system
     * recreates the fragment.
     */
    private Fragment createReceiptFragment(String json, String uid) {
        final PointListFragment fragment = new PointListFragment();
        Bundle arguments = new Bundle();
        arguments.putString("json", json);
        arguments.putString("uid", uid);
        fragment.setArguments(arguments);
        return fragment;
    }



    /**
     * Starts only when the user is subscribed or "unlimit" is true, and only during a shift run.
     * Both the application context and the activity are checked, so a second tracker is not
     * started. Failures are only logged.
     */
    private void startTrackerIfNeeded() {
        if (subscribed || settings.hasTrueValue("unlimit")) {
            try {
                if (settings.hasTrueValue("shiftrun")) {
                    if (!isOtherTrackerRunning(getApplicationContext()) && !isOtherTrackerRunning(this)) {
                        startTrackerService();
                    }
                }
            } catch (Exception e) {
                Log.e("TrackerService", e.toString());
            }
        }
    }

    /**
     * Builds the receipt object from trip dd. The Gson round trip makes a separate copy, so the
     * setters below never change dd. If anything throws, the toast is shown and whatever was
     * filled in so far is returned. That includes the case where currentTrip is null.
     */
    private TaxiReceipt buildReceipt(TaxiReceipt dd, String p, double total, double minn, double tips, double discount) {
        TaxiReceipt rec = new TaxiReceipt();
        try
        {
            Gson gson = new Gson();
            rec = gson.fromJson(gson.toJson(dd),TaxiReceipt.class);
            // use rounded final price
            rec.setTotalPriceRounded(total);
            String line1, line2;
            double perc = dd.distanceDiscount;
            // add always
            rec.extraInfo = currentTrip.extraInfo;
            rec.distanceDiscountText = currentTrip.distanceDiscountText;
            if (dd.isMinuteMode() || dd.isFixedPrice() )
            {
                if (!dd.isFixedPrice()) {
                    String pricedTimeStr = AppUtils2.formatMinutes(dd.getDriveMinutesInt());
                    line1 = getString(R.string.time_priced) + "     " + pricedTimeStr;
                    line2 = getString(R.string.his_dis)+"    "+ String.format(Locale.US, "%.2f", dd.getTotalDistance()) + p;
                }
                else
                {
                    line1 = getString(R.string.his_dis)+"    "+ String.format(Locale.US, "%.2f", dd.getTotalDistance()) + p ;
                    // For fixed prices the distance text is always replaced by the fixed or
                    // zero-fee header. The HTML version keeps the distance line and adds the
                    // header after it.
                    if ( total > 0)
                    {
                        line1 = " "+getString(R.string.fixedheader) ;
                    }
                    else if (total <= 0)
                    {
                        line1 = " "+getString(R.string.zerofee) ;
                    }
                    line2 = "";
                }
            }
            else
            {
                // The discount percentage is shown only when it is positive.
                if (perc<=0) {
                    line1 = getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", dd.getTotalDistance()) + p;
                    line2 = "";
                }
                else {

                    line1 = getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", dd.getTotalDistance()) + p
                            + " " + getString(R.string.aleheader) + " " + perc + "%";
                    line2 = "";
                }
            }

            rec.setLine1(line1);
            rec.setLine2(line2);
            if (!dd.isFixedPrice()) {
                String startLine;
                // Airport mode shows the same start-fee line. The airport fee goes into its own
                // field, read from the "taxiairport" setting.
                if (dd.isAirportMode()) {
                    double ap = settings.getDoublePref("taxiairport");
                    startLine = getString(R.string.base_price_header) + " " + String.format(Locale.US, "%.2f", (dd.getStartFee()));
                    rec.setAirportRoute(getString(R.string.include_airport_fee) + " " + ap);
                } else {
                    startLine = getString(R.string.base_price_header) + " " + String.format(Locale.US, "%.2f", (dd.getStartFee()));
                }
                rec.setLine3(startLine);
            }
            else
            {
                rec.setLine3("");
            }

            /* start extra fees */
            if (dd.extra1.length() > 1 && dd.e1Mode)
            {
                rec.extra1 = (dd.extra1);
            }
            if (dd.extra2.length() > 1 && dd.e2Mode)
            {
                rec.extra2 = (dd.extra2);
            }
            if (dd.extra3.length() > 1 && dd.e3Mode)
            {
                rec.extra3 = (dd.extra3);
            }
            if (dd.extra4.length() > 1 && dd.e4Mode)
            {
                rec.extra4 = (dd.extra4);
            }
            if (dd.extra5.length() > 1 && dd.e5Mode)
            {
                rec.extra5 = (dd.extra5);
            }
            if (dd.extra6.length() > 1 && dd.e6Mode)
            {
                rec.extra6 = (dd.extra6);
            }
            if (dd.extra7.length() > 1 && dd.e7Mode)
            {
                rec.extra7 = (dd.extra7);
            }
            if (dd.extra8.length() > 1 && dd.e8Mode)
            {
                rec.extra8 = (dd.extra8);
            }
            // The waiting line is always written, even when the wait is zero.
            String waitStr = AppUtils2.formatMinutes(dd.getTotalWaitingMinutes());
            rec.setLine4(getString(R.string.taxi_wait_slow) + "        " + waitStr);

            // In a zero run the minimum fee, tip and discount lines are left empty, even when
            // their values are positive.
            if (minn > 0 && !zeroRun) {
                String minfee = getString(R.string.minfeeheader) + "        " + minn;
                rec.setLine6(minfee);
            } else {
                rec.setLine6("");
            }

            if (tips > 0 && !zeroRun) {
                String section = getString(R.string.tip_value) + "        " + tips;
                rec.setTipLine(section);
            } else {
                rec.setTipLine("");
            }
            if (discount > 0 && !zeroRun) {
                String section = getString(R.string.discount) + "        " + discount + "%";
                rec.discountLine = section;
            } else {
                rec.discountLine = "";
            }

            // set additional payment text
            try
            {
                if (dd.paymentDesc.length() > 0)
                {
                    rec.paymentDesc = (dd.paymentDesc);
                }
            }
            catch (Exception aa4)
            {
            }

            // add vat

            String vatSum = String.format(Locale.US, "%.1f", total);

            // The VAT rate defaults to 10 when "taxivat" is not stored.
            String vvat = String.valueOf(settings.getDoubleOr("taxivat", 10));
            double taxiVat = settings.getDoubleOr("taxivat", 10);

            double vatValue = 0;
            if (taxiVat > 0)
            {
                // The VAT is taken out of a gross total. With total 110 and rate 10: 110 * 10 /
                // 110 = 10.00.
                vatValue = (total * taxiVat) / (100 + taxiVat);
                try
                {
                    rec.vat = (taxiVat);
                    rec.vatFromPrice = AppUtils2.roundToCents(vatValue);
                }
                catch (Exception e)
                {
                }
            }
            //
            String vatsRes = getString(R.string.incvat) + " " + vvat + "%       ";
            // With a rate of 0 or less, the line still shows the VAT header and the rate, but no
            // amount.
            if (vatValue > 0)
            {
                vatsRes += getString(R.string.vats) + " " + String.format(Locale.US, "%.2f", vatValue);
            }
            rec.setLine5(vatsRes);
        }
        catch (Exception e)
        {
            AppUtils.showToast("Sorry! Unable to create receipe!",this);
        }
        return rec;
    }

    /**
     * After the first launch, isDestroyed is true. From then on a new launch happens only once the
     * previous launcher thread has finished.
     */
    private void startTrackerService() {
        if (isDestroyed) {
            if (trackerThread == null || trackerThread.isAlive()) {
                return;
            }
        }
        // The thread only asks for the service to start and then ends. It uses the application
        // context, so it doesn't depend on this activity. On newer Android versions, a service
        // started this way has to call startForeground quickly.
        trackerThread = new Thread() {
            @Override
            public void run() {
                Intent service = new Intent(getApplicationContext(), TrackerService.class);
                ContextCompat.startForegroundService(getApplicationContext(), service);
            }
        };
        trackerThread.start();
        isDestroyed = true;
    }

    /**
     * Builds the HTML receipt text. Unlike buildReceipt, it writes tip, discount, vat and
     * vatFromPrice back into dd. minn must be non-null, because it is unboxed in the comparison.
     */
    private String buildReceiptHtml(TaxiReceipt dd, String p, double total, EditText vatText, Double minn, EditText tipEdit, EditText discountText) {
        String result;
        boolean customPrice = settings.hasTrueValue("customdfeeenabed");
        double customPriceValue = settings.getDoubleOr("customfistancefee", 0.00);

        // A custom distance price shows a rate per km when metric, or "/M" otherwise.
        if (!dd.isMinuteMode() && !dd.isFixedPrice()) {
            final String currency = AppUtils2.getCurrencySymbol(settings.getStringOr("taxicurrency", "EUR"));
            if (customPrice) {
                if (settings.isMetric()) {
                    result = getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", dd.getTotalDistance()) + p + "  " + customPriceValue + currency + "/km<br>";
                } else {
                    result = getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", dd.getTotalDistance()) + p + "  " + customPriceValue + currency + "/M<br>";
                }
            } else {
                // The distance discount is read from currentTrip, not from dd.
                double perc = currentTrip.distanceDiscount;
                if (perc > 0) {
                    result = getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", dd.getTotalDistance()) + p + " " + getString(R.string.aleheader) + " " + perc + "%<br>";
                } else {
                    result = getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", dd.getTotalDistance()) + p + "<br>";
                }
            }
        } else {
            if (!dd.isFixedPrice()) {

                String pricedTimeStr = AppUtils2.formatMinutes(dd.getDriveMinutesInt());
                result = getString(R.string.time_priced) + "     " + pricedTimeStr + "     <br>";
                result += getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", dd.getTotalDistance()) + p + "<br>";
            } else {
                result = getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", dd.getTotalDistance()) + p + "<br>";
                if (total > 0) {
                    result += " " + getString(R.string.fixedheader) + "<BR>";
                } else if (total <= 0) {
                    result += " " + getString(R.string.zerofee) + "<BR>";
                }
            }
        }


        if (!dd.isFixedPrice()) {
            if (dd.isAirportMode()) {
                double ap = settings.getDoublePref("taxiairport");
                result += getString(R.string.base_price_header) + "        " + String.format(Locale.US, "%.2f", (dd.getStartFee())) + " <br>" + getString(R.string.include_airport_fee) + " " + ap + "<br>";
            } else {
                result += getString(R.string.base_price_header) + "        " + String.format(Locale.US, "%.2f", (dd.getStartFee())) + "<br>";
            }
        }

        /* start extra fees */
        if (dd.extra1.length() > 1 && dd.e1Mode) {
            result += dd.extra1 + " <br>";
        }
        if (dd.extra2.length() > 1 && dd.e2Mode) {
            result += dd.extra2 + " <br>";
        }
        if (dd.extra3.length() > 1 && dd.e3Mode) {
            result += dd.extra3 + " <br>";
        }
        if (dd.extra4.length() > 1 && dd.e4Mode) {
            result += dd.extra4 + " <br>";
        }
        if (dd.extra5.length() > 1 && dd.e5Mode) {
            result += dd.extra5 + " <br>";
        }
        if (dd.extra6.length() > 1 && dd.e6Mode) {
            result += dd.extra6 + " <br>";
        }
        if (dd.extra7.length() > 1 && dd.e7Mode) {
            result += dd.extra7 + " <br>";
        }
        if (dd.extra8.length() > 1 && dd.e8Mode) {
            result += dd.extra8 + " <br>";
        }
        String resultWaitStr = AppUtils2.formatMinutes(dd.getTotalWaitingMinutes());
        result += getString(R.string.taxi_wait_slow) + "        " + resultWaitStr + "<br>";
        // Only the minimum fee checks zeroRun here; tip and discount are added even in a zero run.
        if (minn > 0 && !zeroRun) {
            result += getString(R.string.minfeeheader) + "        " + minn + "<br>";
        }

        // add additional payment text
        try {
            if (dd.paymentDesc.length() > 0) {
                result += dd.paymentDesc+"<br>";
            }
        } catch (Exception aa4) {
        }


        String vatSum = String.format(Locale.US, "%.1f", total);

        // Empty text skips the tip. A lone "." is skipped because parseDouble would reject it.
        // Other text that fails to parse leaves the tip at 0.
        if (!tipEdit.getText().toString().equals("") && tipEdit.getText().length() > 0) {

            double tips = 0;
            if (!tipEdit.getText().toString().equals("") && tipEdit.getText().length() > 0 && !tipEdit.getText().toString().equals(".")) {
                try {
                    tips = Double.parseDouble(tipEdit.getText().toString());
                } catch (Exception e) {
                }
            }
            //
            if (tips > 0) {
                dd.tip = (tips);
                result += getString(R.string.tip_value) + " " + tips + "<br>";
            }
        }
        if (!discountText.getText().toString().equals("") && discountText.getText().length() > 0) {

            double disc = 0;
            if (!discountText.getText().toString().equals("") && discountText.getText().length() > 0 && !discountText.getText().toString().equals(".")) {
                try {
                    disc = Double.parseDouble(discountText.getText().toString());
                } catch (Exception e) {
                    Log.e("RECEIPT", e.toString());
                }
            }
            //
            if (disc > 0) {
                // The discount amount is only shown; total is not reduced. With total 50 and 10%:
                // 50 / 100 * 10 = 5.00.
                Double dval = total / 100.0 * disc;
                dd.discount = (disc);
                result += getString(R.string.discount) + " " + disc + "% " + String.format(Locale.US, "%.2f", dval) + "<br>";
            }
        }


        // add vat
        if (!vatText.getText().toString().equals("") && vatText.getText().length() > 0) {

            String vvat = String.valueOf(settings.getDoubleOr("taxivat", 10));
            double taxiVat = settings.getDoubleOr("taxivat", 10);

            double vatValue = 0;
            if (taxiVat > 0) {
                // Same formula as the receipt object: total 55 at 10% gives 55 * 10 / 110 = 5.00.
                vatValue = (total * taxiVat) / (100 + taxiVat);
                try {
                    dd.vat = (taxiVat);
                    dd.vatFromPrice = AppUtils2.roundToCents(vatValue);
                } catch (Exception e) {
                }
            }
            //
            result += getString(R.string.incvat) + " " + vvat + "% ";
            if (vatValue > 0) {
                result += getString(R.string.vats) + " " + String.format(Locale.US, "%.2f", vatValue) + " ";
            }
        }
        return result;
    }

}
