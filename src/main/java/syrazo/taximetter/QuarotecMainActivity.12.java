package syrazo.taximetter;

import android.accounts.AccountManagerCallback;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import com.syrazo.trippi.quarotec.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import syrazo.activitys.ReceiptActivity;
import syrazo.taximetter.receivers.ProximityBroadcast;
import syrazo.taximetter.services.TrackerService;

import java.io.File;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import taxi.account.LoginTask;
import taxi.account.StatusTask;
import b8.a_2;
import b8.c_2;
import data.LocalDatabase;
import app.taxi.EarningsFetchTask;
import app.export.FirebaseDriverStore;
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
import org.osmdroid.events.MapListener;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import app.prefs.FilterableMapAdapter;
import app.prefs.KmlLoadedListener;
import app.prefs.KmlReadyListener;
import app.prefs.Settings2;
import printer.escpos.ReceiptPrinter;
import store.DebugPrefs;
import app.quarotec.sync.RestPostTask;
import quanetro.tariff.TariffDisplay;
import users.UserDatabase;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.worktime.WorkTimeDialogs;

public class QuarotecMainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        DatePickers.DriveEventListener, MapListener, SettingsFragment.SettingsListener, AboutFragment.CloseListener,
        FuelSettingsFragment.FuelSettingsListener, HudFragment.HudListener, LoginFragment.LoginListener,
        NavigationFragment.NavigationListener, PointListFragment.PointListListener, SplitPriceDialog.SplitDialogListener,
        AddStopDescFragment.StopListener, KmlReadyListener, KmlLoadedListener, OdometerFragment.OdometerListener,
        RestPostTask.PostListener, AccountManagerCallback<Bundle>, LoginTask.LoginListener,
        EarningsFetchTask.EarningsListener, StatusTask.StatusListener, ExtraTaxesFragment.SellFragmentListener,
        ShiftDialog.ShiftListener, WorkTimeDialogs.RefreshListener, TrafficQueryFragment.TrafficQueryListener,
        TrackerService.TrackerCallback {
    public static Settings2 preferences;
    public static boolean isActivityVisible;
    public static Button startButton;
    private Dialog receiptDialog;
    FloatingActionButton floatingButton;
    private String lastStartTime;
    public boolean cloudEnabled;
    public MapView mapView;
    private ArrayList<OverlayItem> overlayItems;
    private FolderOverlay folderOverlay;
    private FirebaseDriverStore driverStore;
    public TaxiReceipt currentReceipt;
    public TaxiReceipt currentTrip;
    public Location lastLocation;
    private Polyline routeLine;
    private LocalDatabase database;
    ProximityBroadcast proximityReceiver;
    public View mapRootView;
    private ReceiptPrinter receiptPrinter;
    private Context baseContext;
    private NetworkManager networkManager;
    public TariffDisplay fareCalculator2;
    private String lastMessage;
    public long elapsedTime2;
    public int counter = 0;
    public boolean active = false;
    private boolean tracking = false;
    private boolean busy = false;
    int zoomLevel = 15;
    String planType = "FREE";
    public String driverNote = "";
    public boolean isTest = false;
    public String driverName = "";
    public Boolean customFeesOnUse;
    /**
     * Chained assignment: customFeesOnUse and transponderMode both start as Boolean.FALSE.
     */
    public Boolean transponderMode = customFeesOnUse = Boolean.FALSE;
    private long lastCoinCheckTime;
    private final Thread gpsThread;
    private final Thread threadD;
    private final Thread monitorThread;
    private final Thread workerThread;
    private boolean isLoaded;
    public boolean isDrawn;
    private final int gpsMinDistance;
    private final int gpsMinTime;
    public boolean mapReady;
    private boolean autoFollow;
    private boolean isSearching;
    public boolean centerMap;
    private boolean drawing;
    private boolean firstFix;
    public boolean zeroRun;
    public double fareTotal;
    public double startLon;
    public double discountAmount;
    public String receiptText;
    // Set while the receipt fields are prefilled, so the watchers skip fare updates
    public boolean isRouteValid;
    private double lastDistance;
    public int activeRate2;
    private final String actionName;
    private final String logTag;
    public String lastReceiptId;
    String lastTag;
    String driverId;

    @Override
    public void showReceipt(boolean isLan, boolean closeHistory) {
        Typeface customFont = ResourcesCompat.getFont(this, R.font.rfont);
        TextView payed = receiptDialog.findViewById(R.id.payed);
        payed.setTypeface(customFont);
        final TextView receiptTextView = receiptDialog.findViewById(R.id.receipetxt);
        receiptTextView.setTypeface(customFont);
        final TextView taxtId = receiptDialog.findViewById(R.id.taxino);
        taxtId.setTypeface(customFont);
        final TextView registernum = receiptDialog.findViewById(R.id.registernum);
        registernum.setTypeface(customFont);
        final TextView receipenum = receiptDialog.findViewById(R.id.receipenum);
        receipenum.setTypeface(customFont);
        final TextView summa = receiptDialog.findViewById(R.id.summa);
        summa.setTypeface(customFont);
        final TextView sumheader = receiptDialog.findViewById(R.id.footer);
        sumheader.setTypeface(customFont);
        final TextView receipt = receiptDialog.findViewById(R.id.receipetxtxx);
        receipt.setTypeface(customFont);
        final TextView departuredate = receiptDialog.findViewById(R.id.depaturedate);
        departuredate.setTypeface(customFont);
        final TextView driver = receiptDialog.findViewById(R.id.driver);
        driver.setTypeface(customFont);

        TextView departtext = receiptDialog.findViewById(R.id.textView31);
        departtext.setTypeface(customFont);

        TextView logtext = receiptDialog.findViewById(R.id.receipetxt11);
        logtext.setTypeface(customFont);

        TextView rtext = receiptDialog.findViewById(R.id.receipetxt2);
        rtext.setTypeface(customFont);

        TextView ttext = receiptDialog.findViewById(R.id.receipetxt3);
        ttext .setTypeface(customFont);

        TextView stext = receiptDialog.findViewById(R.id.receipetxtxx);
        stext.setTypeface(customFont);

        final EditText vat = receiptDialog.findViewById(R.id.vatEdit);
        final EditText tip = receiptDialog.findViewById(R.id.tipEdit);
        final EditText discount = receiptDialog.findViewById(R.id.aleEdit);
        final EditText receiptAddToStringinfo = receiptDialog.findViewById(R.id.infoStringEdit);

        final AppCompatSpinner spinner = receiptDialog.findViewById(R.id.pspinner);

        // Removes the "HISTORY" back stack entry and all entries above it; a failure is only
        // logged.
        if (closeHistory) {
            try {
                Log.e("RECEIPE", "CLOSE HISTORY");
                getSupportFragmentManager().popBackStack("HISTORY", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
                Log.e("RECEIPE", e.toString());
            }
        }

        refreshVat(true);

        // Stored sum discount is reset to 0 on each opening.
        preferences.setDoublePref("summadiscount",0);

        DebugPrefs debugPrefs = new DebugPrefs(getApplicationContext());
        currentTrip = debugPrefs.loadTrip();

        // Stored id kept for finishTrip, which both the save and discard buttons call.
        elapsedTime2 = debugPrefs.getLong("tempdbid");

        if (currentTrip != null) {

            // The stored "temp_fare" overrides whatever total the loaded trip carried.
            currentTrip.totalPriceIncludeAll = debugPrefs.getDouble("temp_fare");

        }


        if (currentTrip != null && currentTrip.paymentCode != null) {
            lastTag = currentTrip.paymentCode;
        } else {
            lastTag = "-";
        }
        if (currentTrip != null && currentTrip.merchantCode != null) {
            driverId = currentTrip.merchantCode;
        } else {
            driverId = "-";
        }
        // The paid marker needs a payment code longer than 3 chars and a merchant code longer than
        // 5. The "-" placeholders set above never pass. The printer button uses the same test.
        if (lastTag != null && driverId != null && lastTag.length() > 3 && driverId.length() > 5) {
            payed.setVisibility(View.VISIBLE);
        } else {
            payed.setVisibility(View.GONE);
        }


        double solidDiscount = 0.0;

        if (currentTrip != null) {
            solidDiscount = currentTrip.distanceDiscount;
        }

        // Percent is a double, so a discount of 10 reads as the header followed by " 10.0%".
        if (solidDiscount > 0) {
            currentTrip.distanceDiscountText = getString(R.string.distanceDiscountHeader) + " " + solidDiscount + "%";
        }


        // startLon holds the tip amount and discountAmount the discount. Both start at 0 here and
        // are filled from the trip below.
        startLon = 0;
        discountAmount = 0;

        // Everything above runs even when no trip is saved. Only from here on is the trip
        // required, and without one the method shows a toast and returns.
        if (currentTrip == null) {
            Log.e("TAXI", "DONT SHOW RECEIPE!");
            AppUtils.showToast(getString(R.string.lasttripnok), this);
            return;
        }

        // Prevents stacking a second set of listeners on a dialog that is already open.
        if (receiptDialog != null && receiptDialog.isShowing()) {
            return;
        }

        // Built once and reused. It cannot be cancelled by back or an outside touch, so only the
        // buttons below close it.
        if (receiptDialog == null) {
            receiptDialog = new Dialog(this);
            receiptDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            receiptDialog.setContentView(R.layout.receipt_layout);
            receiptDialog.setCancelable(false);
            receiptDialog.setCanceledOnTouchOutside(false);
            setFinishOnTouchOutside(false);
        }

        if (lastStartTime == null || lastStartTime.length() < 1) {
            Date currentTime = new Date();
            lastStartTime = DateFormat.getDateTimeInstance().format(currentTime);
        }


        double active = preferences.getDoublePref("activerate");
        String rate;
        rate = getString(R.string.tarif_1);

        // Tariff label follows activeRate2 1 to 4; any other value keeps the tariff 1 label.
        if (activeRate2 == 1) {
            rate = getString(R.string.tarif_1);
        } else if (activeRate2 == 2) {
            rate = getString(R.string.tarif_2);
        } else if (activeRate2 == 3) {
            rate = getString(R.string.tarif_3);
        } else if (activeRate2 == 4) {
            rate = getString(R.string.tarif_4);
        }

        final String distUnit = !preferences.isMetric() ? "mi" : "km";

        double pricevalue = currentTrip.getTotalPrice();

        double minfeevalue = preferences.getDoubleOr("minfare", 0.0);
        // Airport mode replaces the normal minimum fare; both default to 0 when unset.
        if (currentTrip.isAirportMode()) {
            minfeevalue = preferences.getDoubleOr("airportmin", 0.0);
        }

        currentReceipt = new TaxiReceipt();
        String currency = preferences.getStringOr("taxicurrency", "EUR");

        boolean layover = preferences.isTrueDefault("layover");

        // Minimum fare applies only when layover is off and the trip is neither zero-fee nor
        // fixed-price. For example, price 7.20 with minimum 9.00 becomes 9.00. A price equal to
        // the minimum is unchanged.
        if (pricevalue <= minfeevalue && !layover) {

            if (!currentTrip.zeroFee && !currentTrip.isFixedPrice()) {
                pricevalue = minfeevalue;
            }
        }

        fareTotal = pricevalue;
        currentTrip.setTotalPriceRounded(pricevalue);

        // Cleared here, so the minimum-fee line further down depends only on minfeevalue being
        // above 0.
        zeroRun = false;


        if (receiptDialog != null) {

            // LinkedHashMap keeps insertion order, so spinner position i is the i-th key here: 0
            // "00", 1 "02", 2 "01", 3 "03", 4 "98", 5 "99". Reordering these lines changes which
            // code each position sends.
            final Map<String, String> payments = new LinkedHashMap<>();
            payments.put("00", getString(R.string.cash_payment));
            payments.put("02", getString(R.string.credict_payment));
            payments.put("01", getString(R.string.debit_payment));
            payments.put("03", getString(R.string.benefit_payment));
            payments.put("98", getString(R.string.invoice_payment));
            payments.put("99", getString(R.string.else_payment));


            FilterableMapAdapter<String> dataAdapter1 = new FilterableMapAdapter<String>(this, android.R.layout.simple_spinner_item, payments);
            dataAdapter1.setDropDownResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(dataAdapter1);

            // Position 5 preselects key "99" (else_payment).
            spinner.setSelection(5);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position2, long id2) {

                    // The selected position maps to the payment code key at the same index
                    int j = 0;
                    // Walks the keys in insertion order to find the one at the selected position.
                    // lastReceiptId holds that payment code, which is what postReceipt receives on
                    // save or discard.
                    for (Object key : payments.keySet()) {
                        if (position2 == j) {
                            key.toString();
                            lastReceiptId = key.toString();
                        }
                        j++;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    // If we are here then nothing is selected
                }
            });

        }


        receiptTextView.setText(preferences.getStringValue("taxicoinfo", false));
        taxtId.setText(preferences.getStringOr("taxiid", "00000"));
        UserDatabase db2 = new UserDatabase(getApplicationContext());
        String name = db2.getDriverName(preferences.getStringOr("taxidriver", "00000"));
        driver.setText(name);

        // An existing receipt number is reused. Otherwise "N" plus the current epoch milliseconds
        // is stored on the trip and under "tempreceipe", so later openings show the same number.
        if (currentTrip.getReceiptNo().length() > 0) {
            String recno = currentTrip.getReceiptNo();
            String rtext2 = currentTrip.getReceiptNo();
            debugPrefs.putString("tempreceipe", rtext2);
            receipenum.setText(currentTrip.getReceiptNo());
        } else {
            String rText = "N" + System.currentTimeMillis();
            debugPrefs.putString("tempreceipe", rText);
            receipenum.setText(rText);
            currentTrip.setReceiptNo(rText);
        }

        // Dialog and its fields are reused across openings, so watchers added by earlier calls are
        // still attached to the discount and tip fields. The flag is raised while those two are
        // prefilled, so those watchers do not recalculate mid-fill.
        isRouteValid = true;

        if (currentTrip.discount > 0) {
            discountAmount = currentTrip.discount;
            discount.setText(String.valueOf(currentTrip.discount));
        } else if (!(preferences.getDoubleOr("summadiscount", 0) > 0)) {
            discount.setText("0.0");
        }

        if (currentTrip.tip > 0) {
            startLon = currentTrip.tip;
            tip.setText(String.valueOf(currentTrip.tip));
        } else {
            tip.setText("0.0");
        }

        isRouteValid = false;

        // Extra info is mirrored into both the trip and the receipt, and the watcher below keeps
        // both in step on every keystroke. Errors there are ignored.
        if (currentTrip.extraInfo != null) {
            receiptAddToStringinfo.setText(currentTrip.extraInfo);
            currentReceipt.extraInfo = currentTrip.extraInfo;
        }

        receiptAddToStringinfo.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    currentTrip.extraInfo = receiptAddToStringinfo.getText().toString();
                    currentReceipt.extraInfo = currentTrip.extraInfo;
                } catch (Exception e) {
                }


            }

        });


        vat.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateFareDisplay(summa, discount, vat, tip, receipt, currentTrip, distUnit);
            }
        });

        discount.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!isRouteValid) {
                    updateFareDisplay(summa, discount, vat, tip, receipt, currentTrip, distUnit);
                }
            }
        });

        tip.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!isRouteValid) {
                    updateFareDisplay(summa, discount, vat, tip, receipt, currentTrip, distUnit);
                }
            }
        });

        String vview = String.valueOf(preferences.getDoubleOr("taxivat", 10));
        // The VAT watcher has no flag check and is attached above, so setting this text always
        // runs updateFareDisplay once. A missing rate defaults to 10 and shows as "10.0".
        vat.setText(vview);

        registernum.setText(preferences.getStringValue("vechileid", false));
        departuredate.setText(currentTrip.getStartDate() + " - " + currentTrip.getEndDate());

        // Sum shows two decimals with a dot, e.g. 9 becomes "9.00".
        summa.setText(String.format(Locale.US, "%.2f", fareTotal));
        String htmldata = buildReceiptHtml(currentTrip, distUnit, pricevalue, vat, minfeevalue, tip, discount);
        currentReceipt = buildReceipt(currentTrip, distUnit, pricevalue, minfeevalue, startLon, discountAmount);
        receipt.setText(Html.fromHtml(htmldata, Html.FROM_HTML_MODE_COMPACT));

        // Comma-separated summary of the trip. It becomes driverNote and the title sent to the
        // payment app.
        receiptText = currentTrip.getStartDate() + " " + currentTrip.getStartAddress() + " - " + currentTrip.getEndDate() + " " + currentTrip.getEndAddress() + ", ";

        //Add driver ETC
        if (preferences.getStringOr("taxidriver", "0000").length() >= 2) {
            receiptText = receiptText + getString(R.string.driver) + ": " + name + ", ";
        }

        if (preferences.getStringValue("vechileid", false).length() >= 2) {
            receiptText = receiptText + getString(R.string.register_no) + ": " + preferences.getStringValue("vechileid", false) + ", ";
        }

        if (preferences.getStringValue("taxiid", false).length() >= 2) {
            receiptText = receiptText + getString(R.string.taxi_no) + ": " + preferences.getStringValue("taxiid", false) + ", ";
        }

        boolean distFeeEnabled = preferences.hasTrueValue("customdfeeenabed");
        double customDistanceFee = preferences.getDoubleOr("customfistancefee", 0);

        //Normal distance fare
        if (!currentTrip.isMinuteMode() && !currentTrip.isFixedPrice()) {

            if (distFeeEnabled) {
                if (preferences.isMetric()) {
                    receiptText = receiptText + getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", currentTrip.getTotalDistance()) + distUnit + "  " + customDistanceFee + currency + "/km, ";
                } else {
                    receiptText = receiptText + getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", currentTrip.getTotalDistance()) + distUnit + "  " + customDistanceFee + currency + "/M, ";
                }
            } else {
                if (solidDiscount > 0) {
                    receiptText = receiptText + getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", currentTrip.getTotalDistance()) + distUnit + " " + getString(R.string.aleheader)+" "+ solidDiscount + "p,";
                } else {
                    receiptText = receiptText + getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", currentTrip.getTotalDistance()) + distUnit + ",";
                }
            }


        } else {

            if (currentTrip.isFixedPrice()) {

                if (preferences.isMetric()) {
                    receiptText = receiptText + getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", currentTrip.getTotalDistance()) + distUnit + ", ";
                } else {
                    receiptText = receiptText + getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", currentTrip.getTotalDistance()) + distUnit + ", ";
                }

                // Fixed-price trips with a total of 0 or below are labelled as zero fee.
                if (fareTotal > 0) {
                    receiptText = receiptText + " " + getString(R.string.fixedheader) + ", ";
                } else if (fareTotal <= 0) {
                    receiptText = receiptText + " " + getString(R.string.zerofee) + ", ";
                }
            } else {
                String onlymins = AppUtils2.formatMinutes(currentTrip.getDriveMinutesInt());

                receiptText = receiptText + getString(R.string.time_priced) + "     " + onlymins + "     " + String.format("%.1f", currentTrip.getTotalMinutePrice()) + ", ";
                receiptText = receiptText + getString(R.string.his_dis) + "    " + String.format(Locale.US, "%.2f", currentTrip.getTotalDistance()) + distUnit + ", ";
            }
        }

        // Base price line is left out for fixed-price trips; airport mode adds the airport fee
        // after it.
        if (!currentTrip.isFixedPrice()) {
            if (currentTrip.isAirportMode()) {
                double airportFee = preferences.getDoublePref("taxiairport");
                receiptText = receiptText + getString(R.string.base_price_header) + "        " + String.format(Locale.US, "%.2f", currentTrip.getStartFee()) + " " + getString(R.string.include_airport_fee) + " " + airportFee + ", ";
            } else {
                receiptText = receiptText + getString(R.string.base_price_header) + "        " + String.format(Locale.US, "%.2f", currentTrip.getStartFee()) + ", ";
            }
        }

        if (currentTrip.distanceDiscountText.length() > 1) {
            receiptText = receiptText + currentTrip.distanceDiscountText + ", ";
        }

        if (currentTrip.extra1.length() > 1) {
            receiptText = receiptText + currentTrip.extra1 + ", ";
        }

        if (currentTrip.extra2.length() > 1) {
            receiptText = receiptText + currentTrip.extra2 + ", ";
        }

        if (currentTrip.extra3.length() > 1) {
            receiptText = receiptText + currentTrip.extra3 + ", ";
        }

        if (currentTrip.extra4.length() > 1) {
            receiptText = receiptText + currentTrip.extra4 + ", ";
        }

        if (currentTrip.extra5.length() > 1) {
            receiptText = receiptText + currentTrip.extra5 + ", ";
        }

        if (currentTrip.extra6.length() > 1) {
            receiptText = receiptText + currentTrip.extra6 + ", ";
        }
        if (currentTrip.extra7.length() > 1) {
            receiptText = receiptText + currentTrip.extra7 + ", ";
        }
        if (currentTrip.extra8.length() > 1) {
            receiptText = receiptText + currentTrip.extra8 + ", ";
        }

        String onlymins = AppUtils2.formatMinutes(currentTrip.getTotalWaitingMinutes());
        receiptText = receiptText + getString(R.string.taxi_wait_slow) + "        " + onlymins + ", ";

        if (minfeevalue > 0 && !zeroRun) {
            receiptText = receiptText + getString(R.string.minfeeheader) + "        " + minfeevalue + ", ";
        }

        // A null payment description throws here and the line is skipped.
        try {
            if (currentTrip.paymentDesc.length() > 0) {
                receiptText = receiptText + currentTrip.paymentDesc + ", ";
            }
        } catch (Exception e) {
        }


        driverNote = receiptText;
        // US locale makes the decimal separator a dot, as Float.valueOf needs. For example, 9.5
        // becomes "9.50". If parsing still fails, the amount is posted as 0.
        String sumaa = String.format(Locale.US, "%.2f", fareTotal);
        final String finalAmount = sumaa.replace(",", ".");

        AppCompatButton buttonClose = (AppCompatButton) receiptDialog.findViewById(R.id.BDescDialogClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                receiptDialog.cancel();
            }
        });


        AppCompatButton buttonSave = (AppCompatButton) receiptDialog.findViewById(R.id.BSaveReceipt);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Server post comes first, then the trip is finished, then the dialog closes.
                try {
                    postReceipt("saved", lastReceiptId, Float.valueOf(finalAmount));
                } catch (Exception e) {
                    postReceipt("saved", lastReceiptId, 0);
                }

                finishTrip(elapsedTime2);
                receiptDialog.cancel();

            }
        });


        AppCompatButton buttonDiscard = (AppCompatButton) receiptDialog.findViewById(R.id.BDescDialogDisacrd);
        buttonDiscard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                try {
                    postReceipt("deleted", lastReceiptId, Float.valueOf(finalAmount));
                } catch (Exception e) {
                    postReceipt("deleted", lastReceiptId, 0);
                }


                finishTrip(elapsedTime2);
                receiptDialog.cancel();


            }
        });

        AppCompatButton smsButton = (AppCompatButton) receiptDialog.findViewById(R.id.smsbut);
        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // White background only while the view is captured, then the normal background is
                // restored.
                LinearLayout v1 = (LinearLayout) receiptDialog.findViewById(R.id.receiptlayout);
                v1.setBackground(getDrawable(R.drawable.white_box));
                View u = v1;
                Bitmap b = captureView(u);
                File bImg = AppUtils.saveBitmap(b, currentTrip.getReceiptNo(), getApplicationContext());
                Intent sendActivity = new Intent(android.content.Intent.ACTION_SEND);
                sendActivity.setType("image/*");
                v1.setBackground(getDrawable(R.drawable.receipe_bg));

                try {
                    // Read and write access is granted to every app that can take the share
                    // intent, since the chooser decides the target. The authority string must
                    // match the FileProvider declared for this app.
                    sendActivity.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri bmpUri = FileProvider.getUriForFile(getApplicationContext(), "com.syrazo.trippi.quarotec.provider", bImg);
                    Log.e("FILEURL", bmpUri.toString());
                    List<ResolveInfo> resInfoList = getApplicationContext().getPackageManager().queryIntentActivities(sendActivity, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        getApplicationContext().grantUriPermission(packageName, bmpUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    sendActivity.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.taxireceipe));
                    sendActivity.putExtra(Intent.EXTRA_STREAM, bmpUri);

                    startActivity(Intent.createChooser(sendActivity, getString(R.string.sendxls)));

                } catch (Exception e) {
                    AppUtils.showToast("Oops! unable to do this request!", getApplicationContext());
                }
            }
        });

        //SUM UP SAVE
        debugPrefs.saveTrip(currentTrip);

        AppCompatButton button_charge = (AppCompatButton) receiptDialog.findViewById(R.id.button_charge);

        // One setting shows or hides both charge buttons.
        boolean showSun = preferences.isTrueDefault("showsumup");
        if (!showSun) {
            button_charge.setVisibility(View.GONE);
        } else {
            button_charge.setVisibility(View.VISIBLE);
        }

        final String currencyC = currency;
        button_charge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                driverNote = receiptText;

                boolean sumup_installed = AppUtils.isSumUpAvailable(getApplicationContext());
                if (sumup_installed) {


                    //VERSION
                    PackageManager manager = getPackageManager();
                    PackageInfo info;
                    try {
                        info = manager.getPackageInfo("com.kaching.merchant", 0);
                        String version = info.versionName;
                        reportError("SumUpV-" + version, "SUMUP");
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    try {

                        // VAT, tip, discount and extra info are appended only when the extra info
                        // field has text.
                        if (!receiptAddToStringinfo.getText().toString().equals("") && receiptAddToStringinfo.getText().length() > 0) {

                            double vat2 = 0;

                            String vat_currentStr = String.valueOf(preferences.getDoubleOr("taxivat", 10));


                            double frate = preferences.getDoubleOr("taxivat", 10);
                            if (frate > 0) {
                                double vprice;
                                try {

                                    // VAT included in a gross price is price × rate / (100 +
                                    // rate). For example, 24.00 at 10 gives 24 × 10 / 110 = 2.18
                                    // after rounding.
                                    vprice = fareTotal * frate / (frate + 100);
                                    vat2 = vprice;

                                    currentTrip.vat = frate;
                                    currentTrip.vatFromPrice = AppUtils2.roundAmount(vprice);
                                    debugPrefs.saveTrip(currentTrip);


                                } catch (Exception e) {
                                    Log.e("TIP", "VAT:" + e.toString());
                                }

                            }


                            if (startLon > 0) {
                                String tipstr = String.valueOf(startLon);
                                driverNote += getString(R.string.tip_value) + " " + startLon + currencyC + ", ";

                            }
                            if (discountAmount > 0) {
                                String tipstr = String.valueOf(discountAmount);
                                driverNote += getString(R.string.discount) + " " + discountAmount + ",";
                            }

                            if (vat2 > 0) {
                                driverNote += getString(R.string.vats) + " " + String.format(Locale.US, "%.2f", vat2) + " " + currencyC + ",";
                            }

                            driverNote += getString(R.string.incvat) + " " + vat_currentStr + ",";

                            //Add extrainfo
                            driverNote += currentTrip.extraInfo;

                        }


                        try {
                            // Order matters for collapsing the padding used in receiptText. A
                            // 5-space run becomes 1 space. An 8-space run becomes 4 spaces after
                            // the first replace, then 1 after the last. A 4-space run becomes 1.
                            // Running the 4-space replace first would leave 5-space runs as 2
                            // spaces.
                            driverNote = driverNote.replace("     ", " ");
                            driverNote = driverNote.replace("        ", " ");
                            driverNote = driverNote.replace("        ", " ");
                            driverNote = driverNote.replace("    ", " ");
                        } catch (Exception e) {

                        }

                        String payloadString = driverNote;

                        final String applicationId = getApplicationContext().getPackageName();
                        String callBackName = "mycallbackscheme";
                        // Callback scheme follows the installed package name, with
                        // "mycallbackscheme" for any other id.
                        if (applicationId.contentEquals("com.syrazo.trippi.quarotec")) {
                            callBackName = "ajokkicallbackscheme";
                        } else if (applicationId.contentEquals("com.syrazo.trippilite")) {
                            callBackName = "cabidicallbackscheme";
                        }


                        String merchantId = preferences.getStringOr("merchantid", "");


                        if (merchantId.length() <= 4) {

                            // Counter starts at 0, so the alert shows on presses 1 to 3 of every
                            // 15. After press 15 the counter is back at 0.
                            if (counter <= 2)
                                showAlertDialog("SumUp", getString(R.string.sumupidmissing));
                            if (++counter >= 15) counter = 0;

                            String link = "sumupmerchant://pay/1.0";
                            String title = "Taxi: " + payloadString;

                            // A new foreign transaction id is made on every press.
                            String transactionId = UUID.randomUUID().toString();

                            final String callBackUrl = callBackName + "://result";

                            // Total and amount both carry fareTotal in Java's double text form,
                            // e.g. 24.0.
                            Intent paymentIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(link + "?affiliate-key=" +
                                            "YOUR_SUMUP_AFFILIATE_KEY" + "&app-id=" +
                                            applicationId + "&total=" + fareTotal +
                                            "&amount=" + fareTotal +
                                            "&currency=" + currencyC + "&title=" + title + "" +
                                            "&receipt-mobilephone=" + "" + "&receipt-email=" +
                                            "" + "&foreign-tx-id=" + transactionId + "&skip-screen-success=" + false +
                                            "&callback=" + callBackUrl));
                            startActivity(paymentIntent);
                        } else {

                            // Same request code as the direct launch of the payment app in the
                            // second charge button.
                            final int AUTHENTICATE_REQUEST_CODE = 4002;

                            c_2 request = c_2.a()
                                    .k("YOUR_SUMUP_AFFILIATE_KEY")
                                    .p(new BigDecimal(fareTotal))
                                    .m(currencyFromCode(currencyC))
                                    .o("TAXI:" + payloadString)
                                    .j("From", currentTrip.getStartAddress())
                                    .j("To", currentTrip.getEndAddress())
                                    .j("Distance", String.format(Locale.US, "%.2f", currentTrip.getTotalDistance()))
                                    .j(getString(R.string.driver), preferences.getStringOr("taxidriver", "00000"))
                                    .j("VehicleID", preferences.getStringValue("vechileid", false))
                                    .n(UUID.randomUUID().toString())
                                    .l();

                            //PAY
                            a_2.a(QuarotecMainActivity.this, request, AUTHENTICATE_REQUEST_CODE);

                        }

                        // Closes only after the payment screen was started. On an exception the
                        // error is reported and the dialog stays open.
                        receiptDialog.cancel();
                    } catch (Exception e) {
                        reportError(e.toString(), "SUMUP");
                        AppUtils.showToast("Sorry, unable to open payment GUI!", getApplicationContext());
                    }

                } else {
                    // Reached when the card payment app is not available.
                    showMessageDialog("SumUp", getString(R.string.sumup_require_login));
                }

            }
        });

        Button buttonLogin = (AppCompatButton) receiptDialog.findViewById(R.id.sumuplogin);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        AppCompatButton prepare = (AppCompatButton) receiptDialog.findViewById(R.id.button_prepare_card_terminal);
        prepare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        AppCompatButton button_charge2 = (AppCompatButton) receiptDialog.findViewById(R.id.button_charge2);

        if (!showSun) {
            button_charge2.setVisibility(View.GONE);
        } else {
            button_charge2.setVisibility(View.VISIBLE);
        }
        // Opens the card payment app directly for result 4002, or its store page when it is not
        // installed.
        button_charge2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getString(R.string.incvat);

                /// DRIVER NOTE INFO
                try {

                    if (!receiptAddToStringinfo.getText().toString().equals("") && receiptAddToStringinfo.getText().length() > 0) {

                        double vat2 = 0;
                        String vat_currentStr = String.valueOf(preferences.getDoubleOr("taxivat", 10));

                        double vatrate = preferences.getDoubleOr("taxivat", 10);
                        if (vatrate > 0) {
                            double vprice;
                            try {

                                // Same included-VAT formula as the first charge button: 24.00 at
                                // 10 gives 2.18.
                                vprice = fareTotal * vatrate / (100 + vatrate);
                                vat2 = vprice;
                                currentTrip.vat = vatrate;
                                currentTrip.vatFromPrice = AppUtils2.roundAmount(vprice);
                                debugPrefs.saveTrip(currentTrip);


                            } catch (Exception e) {
                            }


                        }

                        // Unlike the first charge button, the rate gets "%" and a line break, and
                        // extra info is appended only when VAT is above 0.
                        driverNote += getString(R.string.incvat) + " " + vat_currentStr + "%,\n";


                        if (vat2 > 0) {
                            driverNote += getString(R.string.vats) + " " + String.format(Locale.US, "%.2f", vat2) + ",";
                            getString(R.string.vats);
                            String.format(Locale.US, "%.2f", vat2);


                            driverNote += currentTrip.extraInfo;
                        }
                    }
                } catch (Exception e) {
                }


                PackageManager packageManager = getPackageManager();
                Intent i = packageManager.getLaunchIntentForPackage("com.kaching.merchant");
                if (i != null) {
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityForResult(i, 4002);
                } else {
                    try {
                        Intent openMarket = new Intent(Intent.ACTION_VIEW);
                        openMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        openMarket.setData(Uri.parse("market://details?id=" + "com.kaching.merchant"));
                        startActivity(openMarket);
                    } catch (Exception e) {
                        AppUtils.showToast("Sorry, unable to open payment GUI!", getApplicationContext());
                        e.toString();
                        reportError(e.toString(), "SUMUP");
                    }
                }

                receiptDialog.cancel();
            }
        });


        Button printerButton = (AppCompatButton) receiptDialog.findViewById(R.id.printe_btn);
        printerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Receipt fetch needs the same code lengths as the paid marker above.
                if (lastTag != null && driverId != null && lastTag.length() > 3 && driverId.length() > 5) {

                    ////Fetch RECEPE HERE
                    Intent intent = new Intent(QuarotecMainActivity.this, ReceiptActivity.class);
                    intent.putExtra("merchantId", driverId);
                    intent.putExtra("receiptCode", lastTag);
                    startActivity(intent);
                } else {
                    AppUtils.showToast(getString(R.string.nosumupreceipt), getApplicationContext());
                }


            }
        });


        Button starpass = (AppCompatButton) receiptDialog.findViewById(R.id.starpass);
        starpass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Uri.Builder builder = new Uri.Builder();
                builder.scheme("starpassprnt");
                builder.authority("v1");
                builder.path("/print/nopreview");
                Uri uri = builder.build();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        ///— IZETTLE PAYMENT —

        View izetle = (AppCompatButton) receiptDialog.findViewById(R.id.izetle);

        if (AppUtils.isIzettleAvailable(getApplicationContext())) {
            izetle.setVisibility(View.VISIBLE);
        } else {
            izetle.setVisibility(View.GONE);
        }

        izetle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIzettlePayment(fareTotal);
            }
        });


        // A failure to show is only logged.
        try {

            receiptDialog.show();

        } catch (Exception e) {
            Log.e("receipe", e.toString());
        }


    }
}
