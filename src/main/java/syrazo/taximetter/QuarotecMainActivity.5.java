package syrazo.taximetter;

import taxi.account.LoginTask;
import taxi.account.StatusTask;
import android.accounts.AccountManagerCallback;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import c.p_2;
import com.syrazo.trippi.quarotec.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import database.LocalDatabase;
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
import syrazo.taximetter.services.TrackerService;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;
import org.osmdroid.events.MapListener;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import app.prefs.KmlLoadedListener;
import app.prefs.KmlReadyListener;
import app.prefs.RequestQueueHolder;
import app.prefs.Settings2;
import printer.escpos.ReceiptPrinter;
import storage.DebugPrefs;
import app.quarotec.sync.FleetMembersTask;
import app.quarotec.sync.RestPostTask;
import app.quarotec.sync.TransactionPostTask;
import app.quarotec.sync.TransactionPostTask2;
import app.util.AppUtils2;
import app.util.StringPairHelper;
import app.worktime.ShiftStore;
import app.worktime.WorkTimeDialogs;

public class QuarotecMainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        DatePickers.DriveEventListener, MapListener, TrafficQueryFragment.TrafficQueryListener,
        LoginFragment.LoginListener, ExtraTaxesFragment.SellFragmentListener, AddStopDescFragment.AddStopListener,
        FuelSettingsFragment.FuelSettingsListener, HudFragment.HudListener, NavigationFragment.NavigationListener,
        OdometerFragment.OdometerListener, PointListFragment.PointListListener, KmlReadyListener, KmlLoadedListener,
        SettingsFragment.SettingsListener, RestPostTask.PostListener, AccountManagerCallback<Bundle>,
        LoginTask.LoginListener, EarningsFetchTask.EarningsListener, StatusTask.StatusListener,
        SplitPriceDialog.SplitPriceListener, MeterCallbacks.MeterListener, WorkTimeDialogs.WorkTimeListener,
        AboutFragment.AboutListener, TrackerService.TrackerCallback {
    private final Thread threadD;
    private boolean isLoaded = false;
    private final int gpsMinTime;
    private final int gpsMinDistance;
    public double discountAmount;
    public double discountAmount2;
    public double startLon;
    public double fareTotal;
    public boolean taxiMode;
    public boolean airportMode;

    private String lastStartTime;
    private final String logTag;
    public static Settings2 settings;
    private Dialog breakDialog;
    private boolean busy = false;
    private MessageReceiver messageReceiver;
    public MapView mapView;
    public TaxiReceipt currentReceipt;
    private final String actionName;
    private PowerManager.WakeLock wakeLock;
    public int counter = 0;
    private ReceiptPrinter dataManager;
    public static TextView distanceView;
    MyLocationNewOverlay myLocationOverlay;
    private LocationManager locationManager;
    private ArrayList<OverlayItem> overlayItems;
    String planType = "FREE";
    FloatingActionButton fab;
    private FirebaseDriverStore apiClientB;
    private boolean isDestroyed;
    private LocalDatabase database;

    public boolean isLocationOn;

    private Thread trackerThread;

    public boolean hideSplash;

    private static Context appContext;

    /**
     * Uploads a finished payment and always posts the transaction. The upload runs only when
     * receipt upload is enabled; the second post runs whether or not the upload ran or failed.
     */
    private void sendReceipt(String type, JSONObject order, TaxiReceipt taxiReceipt, String copyR, String rio) {
        new StringBuilder().append("POST:").append(type);
        String receituri = "";
        try {
            if (new AppUtils2(this.getApplicationContext()).isReceiptUploadEnabled()) {
                float total = 0.0f;
                // A null order leaves the total at 0. An empty JSONObject has no
                // "transaction_data", so the lookup throws and the whole upload block is skipped.
                if (order != null) {
                    total = Float.valueOf(order.getJSONObject("transaction_data").getString("amount")).floatValue();
                }
                taxiReceipt.setTotalPriceRounded(total);
                String jr = new com.google.gson.Gson().toJson(taxiReceipt);
                receituri = jr;
                // Skips serialized forms too short to hold any field, such as "{}".
                if (jr.length() > 3) {
                    JSONObject datas = new JSONObject(jr);
                    datas.put("type", type);
                    datas.put("sumupaction", "true");
                    // Only the exact type "CASH" passes false to addSale; every other type,
                    // including the error types, passes true.
                    if (type.equals("CASH")) {
                        ShiftStore.addSale(total, settings, false);
                    } else {
                        ShiftStore.addSale(total, settings, true);
                    }
                    new TransactionPostTask2(this.getApplicationContext(), datas, 0L).execute(new String[0]);
                }
            }

        } catch (Exception e) {
            Log.e("RECEIPE", e.toString());
        }
        // receituri is still "" here when upload is disabled or failed before serialization, so
        // this post then carries an empty payload. Its errors are swallowed.
        try {
            new TransactionPostTask(this.getBaseContext(), receituri, rio, copyR, settings.getStringOr("merchantid", ""), false, type).execute(new String[0]);
        } catch (Exception e2) {
        }
    }

    public static Context getAppContext() {
        return QuarotecMainActivity.appContext;
    }

    private void stopMapFollow() {
        MyLocationNewOverlay myLocationNewOverlay = myLocationOverlay;
        if (myLocationNewOverlay != null && myLocationNewOverlay.isFollowLocationEnabled()) {
            myLocationOverlay.disableFollowLocation();
        }
    }

    /**
     * The view must already be laid out. A zero width or height makes createBitmap throw.
     */
    public static Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable background = view.getBackground();
        if (background != null) {
            background.draw(canvas);
        } else {
            // A new ARGB_8888 bitmap starts transparent, so a view without a background gets a
            // white fill underneath.
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Rebuilds the stored receipt and fetches the remote payment record only when copyText is
     * exactly "success". Any other status updates the local copy and sends nothing.
     */
    private void finishReceipt(String sumupreceiptid, String copyText) {
        TaxiReceipt taxiReceipt;
        try {
            DebugPrefs receiptStore = new DebugPrefs(this.getApplicationContext());
            String rio = receiptStore.getString("tempreceipe");
            taxiReceipt = receiptStore.loadReceipt();
            new com.google.gson.Gson();
            taxiReceipt.setReceiptNo(rio);
            taxiReceipt.setPaymentStatus(copyText);
            String settings2 = QuarotecMainActivity.settings.getStringOr("taxicurrency", "");
            taxiReceipt.currency = settings2;
            // An empty company name falls back to the "taxicoinfo" setting, or "-" when that is
            // unset.
            if (taxiReceipt.company.length() <= 0) {
                settings2 = QuarotecMainActivity.settings.getStringOr("taxicoinfo", "-");
                taxiReceipt.company = settings2;
            }
            taxiReceipt.setSumUpStatus(copyText);
            String merchantid = QuarotecMainActivity.settings.getStringOr("merchantid", "");
            if ("success".equals(copyText)) {
                fetchSumUpReceipt(QuarotecMainActivity.settings, sumupreceiptid, taxiReceipt, copyText, rio);
            }
        } catch (Exception error) {
            Log.e("RECEIPE", error.toString());
        }

    }


    private void keepScreenOn() {
        StringPairHelper.handleFirst("TaxiMetter", "KEEP SCREEN ON!");
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // This lock keeps the screen on regardless of the window. The window flag below applies
        // only while this activity is visible.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "com.example.quanetro");
        wakeLock.acquire();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void stopTracking() {
        try {
            Intent trackerServiceIntent = new Intent(getBaseContext(), TrackerService.class);

            getBaseContext().stopService(trackerServiceIntent);
            // The tracker thread is interrupted only when isDestroyed is set. The flag is then
            // cleared, so a later call only stops the service.
            if (isDestroyed) {
                if (trackerThread != null) {
                    if (trackerThread.isAlive()) {
                        trackerThread.interrupt();
                    }
                }
            }
            isDestroyed = false;
        } catch (Exception ex) {
            Log.e("TrackerService", ex.toString());
        }
    }

    /**
     * Tag names and factory names do not line up one to one, so keep this mapping in sync with the
     * callers. An unknown tag returns null, which the caller must handle.
     */
    private Fragment fragmentForTag(String tag) {
        switch (tag) {
            case "HISTORY":
                return createOptionsFragment();
            case "FUEL":
                return createTrackFragment();
            case "HUD":
                return createMirrorFragment();
            case "NAVIGATE":
                return createNavigateFragment();
            case "SETTINGS":
                return createMainFragment();
            case "EXTRASET":
                return createMapFragment();
            case "LOGIN":
                return createLoginFragment();
            default:
                return null;
        }
    }

    // Tilts and stretches the map into a perspective view, or resets it to a flat one.
    private void adjustMapForScreen() {
        Display display = getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        int width = displaySize.x;
        int height = displaySize.y;
        final TextView gpsStatus = findViewById(R.id.gpsStatusB);
        gpsStatus.setVisibility(View.GONE);
        String.valueOf(mapView.getRotationX());
        // The first branch applies the perspective view and the second resets it. The reset sets
        // values directly without animating.
        if (!isLoaded) {
            float density = getBaseContext().getResources().getDisplayMetrics().density;
            new StringBuilder().append("SCREEN:").append(width).append(" ").append(height);
            new StringBuilder().append("CURRENT SCALE:").append(mapView.getScaleX()).append(" ").append(mapView.getScaleY());
            new StringBuilder().append("SCALE:").append(2.0f);
            new StringBuilder().append("CURRENT PIVOT:").append(mapView.getPivotX()).append(" ").append(mapView.getPivotY());
            if (!taxiMode) {
                try {
                    // The sky and shadow views are missing from the landscape layout, so the
                    // lookup fails there and is only logged.
                    ImageView im = findViewById(R.id.skypart);
                    im.setVisibility(View.VISIBLE);
                    View vi = findViewById(R.id.whiteshadow);
                    vi.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Log.e("TAXI", "NO SKY IN LANDSCAPE");
                }

            }
            float ratio = height / (float) width;
            new StringBuilder().append("CURRENT RATIO:").append(ratio);
            mapView.setTilesScaledToDpi(true);
            // The tilt is applied only to screens that are not much taller than wide. For example,
            // 1200x1920 gives 1.6 and tilts, while 1080x1920 gives about 1.78 and only stretches.
            if (ratio <= 1.65) {
                mapView.animate().rotationX(45.0f);
            }

            mapView.animate().scaleX(2.0f);


        } else {
            if (!taxiMode) {
                try {
                    ImageView im = findViewById(R.id.skypart);
                    im.setVisibility(View.GONE);
                    View vi = findViewById(R.id.whiteshadow);
                    vi.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e("TAXI", "NO SKY IN LANDSCAPE");
                }

            }
            mapView.setTilesScaledToDpi(true);
            mapView.setScaleX(1.0f);
            mapView.setRotationX(0f);

        }
    }


    /**
     * Returns the most accurate last fix among enabled providers that meet fine accuracy, or null
     * if none has a fix. Without location permission, getLastKnownLocation throws
     * SecurityException.
     */
    private Location getBestLastLocation() {
        this.locationManager = (LocationManager) getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        Location bestLocation = null;
        List<String> providers = locationManager.getProviders(criteria, true);
        for (String provider : providers) {
            new StringBuilder().append("PROVIDER:").append(provider);
            Location last = this.locationManager.getLastKnownLocation(provider);
            if (last == null) {
                continue;
            }
            // A lower getAccuracy() value is a smaller error radius, so it wins.
            if (bestLocation == null || last.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = last;
            }
        }
        return bestLocation;
    }


    private void updateShiftButton() {
        if (taxiMode) {
            try {
                planType = settings.getStringOr("taxidstate", "FREE");
                final Button readyButton = findViewById(R.id.tranbutton);
                // With no running shift the button always offers to start one. During a shift,
                // FREE is tested before RESERVED by substring, and a state matching neither leaves
                // the button unchanged.
                if (!settings.hasTrueValue("shiftrun")) {
                    readyButton.setBackgroundResource(2131230853);
                    readyButton.setText(R.string.startshift);
                } else {
                    new StringBuilder().append("CHECK STATE:").append(planType);
                    if (planType.contains("FREE")) {
                        readyButton.setBackgroundResource(2131230853);
                        readyButton.setText(R.string.set_to_reserved);
                    } else if (planType.contains("RESERVED")) {
                        readyButton.setBackgroundResource(R.drawable.rbutton);
                        readyButton.setText(R.string.set_to_free);
                    }
                }
            } catch (Exception error) {
                error.toString();
            }
        }
    }

    /**
     * Recomputes the fare from the receipt total, tip, percentage discount and VAT field. A blank
     * field, a lone "." or an unparsable value counts as zero. startLon holds the tip.
     */
    private void updateFareDisplay(final TextView dist, final EditText discount, EditText vat, EditText tip, final TextView discountText, TaxiReceipt taxiReceipt, String discountTypeId) {
        double minFare;
        double minimum;
        minFare = settings.getDoubleOr("minfare", 0.0f);
        minimum = minFare;

        // In airport mode "airportmin" replaces "minfare". The minimum is only passed on to the
        // builders and is not applied to fareTotal here.
        if (airportMode) {
            minimum = settings.getDoubleOr("airportmin", 0.0f);
        }
        this.discountAmount2 = 0.0f;
        this.discountAmount = 0.0f;
        this.startLon = 0.0f;

        this.fareTotal = taxiReceipt.getTotalPrice();


        if (discount.getText().toString().equals("") || discount.getText().length() <= 0 ||
                discount.getText().toString().equals(".")) {
            this.discountAmount2 = 0.0f;
            this.discountAmount = 0.0f;
        } else {
            try {
                this.discountAmount = Double.parseDouble(discount.getText().toString());
            } catch (Exception e) {
                Log.e("RECEIPT", "DISCOUNT err:" + e.toString());
                this.discountAmount2 = 0.0f;
                this.discountAmount = 0.0f;

            }
        }
        if (tip.getText().toString().equals("") || tip.getText().length() <= 0 || tip.getText().toString().equals(".")) {
            this.startLon = 0.0f;
        } else {
            try {
                this.startLon = Double.parseDouble(tip.getText().toString());
            } catch (Exception e2) {
                this.startLon = 0.0f;
            }
        }
        // The tip is added before the discount, so the percentage also reduces the tip. For
        // example, 20.00 + 2.00 tip with 10 % off gives 22.00 - 2.20 = 19.80.
        if (startLon > 0.0f) {
            fareTotal += startLon;
        }
        if (discountAmount > 0.0f) {
            this.discountAmount2 = (this.fareTotal / 100.0f) * this.discountAmount;
            this.fareTotal -= this.discountAmount2;
        }
        try {
            // A blank VAT field stores 10. An unparsable value also stores 10 and rewrites the
            // field to "10".
            if (vat.getText().toString().equals("") || vat.getText().length() <= 0 ||
                    vat.getText().toString().equals(".")) {
                settings.setDoublePref("taxivat", Double.valueOf("10"));
            } else {
                settings.setDoublePref("taxivat", Double.valueOf(vat.getText().toString()));
            }
        } catch (Exception ve) {
            settings.setDoublePref("taxivat", Double.valueOf("10"));
            vat.setText("10");
        }
        // Locale.US forces a "." decimal separator so Double.valueOf can parse the formatted text
        // back. Formatting to two decimals also rounds the stored total.
        taxiReceipt.totalPriceIncludeAll = Double.valueOf(String.format(Locale.US, "%.2f", Double.valueOf(fareTotal)));
        taxiReceipt.discount = this.discountAmount2;
        taxiReceipt.tip = startLon;


        new StringBuilder().append("UPDATE SUMMA:").append(this.fareTotal);
        dist.setText(String.format(Locale.US, "%.2f", Double.valueOf(fareTotal)));
        String extraText = buildReceiptHtml(taxiReceipt, discountTypeId, fareTotal, vat, minimum, tip, discount);

        currentReceipt = buildReceipt(taxiReceipt, discountTypeId, fareTotal, minimum, startLon, discountAmount);
        discountText.setText(Html.fromHtml(extraText, Html.FROM_HTML_MODE_COMPACT));

    }

    /**
     * The match is case-sensitive, and any unlisted or lowercase code falls back to EUR. A null
     * code throws.
     */
    private b8.c_2.c_3 currencyFromCode(String code) {
        if (code.equals("EUR")) {
            return b8.c_2.c_3.EUR;
        } else if (code.equals("USD")) {
            return b8.c_2.c_3.USD;
        } else if (code.equals("BGN")) {
            return b8.c_2.c_3.BGN;
        } else if (code.equals("CHF")) {
            return b8.c_2.c_3.CHF;
        } else if (code.equals("CLP")) {
            return b8.c_2.c_3.CLP;
        } else if (code.equals("CZK")) {
            return b8.c_2.c_3.CZK;
        } else if (code.equals("DKK")) {
            return b8.c_2.c_3.DKK;
        } else if (code.equals("GBP")) {
            return b8.c_2.c_3.GBP;
        } else if (code.equals("HUF")) {
            return b8.c_2.c_3.HUF;
        } else if (code.equals("NOK")) {
            return b8.c_2.c_3.NOK;
        } else if (code.equals("PLN")) {
            return b8.c_2.c_3.PLN;
        } else if (code.equals("RON")) {
            return b8.c_2.c_3.RON;
        } else if (code.equals("SEK")) {
            return b8.c_2.c_3.SEK;
        }
        return b8.c_2.c_3.EUR;
    }


    private void syncCloudUser() {
        // The default "0" fails the length check, so the sync runs only for an admin with a fleet
        // id of at least three characters.
        if (settings.hasTrueValue("clouduseradmin") && settings.getStringOr("fleetid", "0").length() > 2) {
            new FleetMembersTask(this).execute(new String[0]);
        }
    }


    /**
     * Fetches the payment record asynchronously and forwards it to sendReceipt. An empty merchant
     * id skips the request and sends "NOID" at once.
     */
    private void fetchSumUpReceipt(Settings2 settings22, String receiptId, TaxiReceipt taxiReceipt, final String copyR, final String rio) {
        try {
            final String mid = settings22.getStringOr("merchantid", "");
            new StringBuilder().append("GET SUMUP RECEIPT ").append(mid);
            if (mid.length() > 0) {
                String getURL = "https://receipts-ng.sumup.com/v0.1/receipts/" + receiptId + "?mid=" + mid;
                Log.e("SumUP", getURL);
                final TaxiReceipt finalR = taxiReceipt;
                d.j_2 jsonOblect = new d.j_2(0, getURL, null, new p_2.b<JSONObject>() {
                    @Override
                    public void a(JSONObject response) {
                        try {
                            response.toString();
                            // Only a "SUCCESSFUL" status sends anything from this callback. Other
                            // statuses drop the receipt silently.
                            if (response.getJSONObject("transaction_data").getString("status").equals("SUCCESSFUL")) {
                                String jTrans = response.getJSONObject("transaction_data").toString();
                                float amount = Float.valueOf(response.getJSONObject("transaction_data").getString("amount")).floatValue();
                                String paymentType = response.getJSONObject("transaction_data").getString("payment_type");
                                String rioid = response.getJSONObject("transaction_data").getString("receipt_no");
                                String transCode = response.getJSONObject("transaction_data").getString("transaction_code");
                                String tranid = response.getJSONObject("transaction_data").getString("transaction_id");
                                finalR.setPaymentIds(receiptId, tranid, mid);
                                // On success the remote receipt_no replaces the stored number, and
                                // the error paths keep the stored rio.
                                finalR.setReceiptNo(rioid);
                                QuarotecMainActivity.this.sendReceipt(paymentType, response, finalR, copyR, rioid);
                            }
                        } catch (Exception e) {
                            Log.e("RECEIPE", e.toString());
                            // A parse failure after the request reports "ERROR-1", a network
                            // failure reports "CONNECT-ERROR", and a failure while building the
                            // request reports "ERROR-2".
                            QuarotecMainActivity.this.sendReceipt("ERROR-1", new JSONObject(), finalR, copyR, rio);
                        }
                    }
                }, new p_2.a_2() {
                    @Override
                    public void a(c.u_2 error) {
                        Log.e("RECEIPE", error.toString());
                        QuarotecMainActivity.this.sendReceipt("CONNECT-ERROR", new JSONObject(), finalR, copyR, rio);
                    }
                });
                RequestQueueHolder.getInstance(getApplicationContext()).addToRequestQueue(jsonOblect);
                RequestQueueHolder.getInstance(getApplicationContext()).getRequestQueue();
            } else {
                taxiReceipt.setPaymentIds("", "", mid);
                sendReceipt("NOID", new JSONObject(), taxiReceipt, copyR, rio);
            }

        } catch (Exception e) {
            Log.e("RECEIPE", e.toString());
            taxiReceipt.setPaymentIds("", "", settings22.getStringOr("merchantid", ""));
            sendReceipt("ERROR-2", new JSONObject(), taxiReceipt, copyR, rio);
        }
    }


    /**
     * Shows the remaining break time from the "countdown" extra, without zero padding. For
     * example, 3,725,000 ms shows "1 : 2 : 5". Hours wrap modulo 60.
     */
    private void updateBreakTimer(Intent intent) {
        if (intent.getExtras() != null) {
            long millisUntilFinished = intent.getLongExtra("countdown", 0);
            long second = (millisUntilFinished / 1000) % 60;
            long minute = (millisUntilFinished / (1000 * 60)) % 60;
            long hour = (millisUntilFinished / (1000 * 60 * 60)) % 60;

            String time = hour + " : " + minute + " : " + second;
            if (breakDialog != null) {
                try {
                    ((TextView) breakDialog.findViewById(R.id.breakTimer)).setText(time);
                } catch (Exception e) {
                    Log.e("UPDATEGUI", e.toString());
                }
            }
            // The break ends on the finished flag even when no dialog is showing.
            if (intent.getBooleanExtra("countdownTimerFinished", false))
                endBreak();
        }
    }
}
