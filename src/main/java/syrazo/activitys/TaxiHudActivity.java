/*
 * Receives in-process broadcasts and routes each one to handleMessage. handleMessage checks the
 * keys in a fixed order and acts only on the first one found. Only the "tarifdisp1" and "obdfare"
 * messages change the screen; "obdspeed", "speed" and "obddistance" are computed but not
 * displayed, and the rest are only logged. onCreate loads the rate and pricing mode from settings
 * before the layout is built, then starts a background thread that redraws the clock once a second
 * on the UI thread. onDestroy stops that thread and removes the receiver.
 */
package syrazo.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrazo.trippi.quarotec.R;

import app.prefs.Settings2;
import app.util.AppUtils2;
import app.util.StringPairHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Full-screen taxi display showing the fare, the tariff lines and a blinking clock. It is fed by
 * local broadcasts to "com.syrazo.taximetter.quarotec.front".
 */
public class TaxiHudActivity extends AppCompatActivity {

    private double pendingFare = 0.0;
    /**
     * The last fare received under "obdfare", as shown in fareBtxt.
     */
    private double obdFare = 0.0;

    private TextView fareText;
    private TextView priceGrayText;
    private TextView timeNowText;
    /**
     * Set in startClockThread and cleared in onDestroy after interrupting it.
     */
    private Thread updateThread;

    /**
     * The clock loop runs only while both this flag and hudActive are true.
     */
    boolean running = true; // Is the clock running?
    boolean showColon = true; // Used to blink the colon between H:MM
    boolean airborne = false;
    boolean hudActive = true;
    /**
     * The per-unit distance rate loaded in onCreate. It is the base for the discounted selling
     * rate shown in the tariff line.
     */
    public double activeRate = 1.0;
    /**
     * Loaded from "taxipricemode". The value 20 selects the night time price in the tariff line.
     */
    public int pricingMode = 10;

    private final List<Double> doubleSamples = new ArrayList<>();

    private final List<Double> secondarySamples = new ArrayList<>();
    /**
     * Buffers OBD speed readings until there are three, then averages them and starts over.
     */
    private final List<Integer> speedSamples = new ArrayList<>();

    /**
     * Exceptions from handleMessage are swallowed here, so one bad broadcast cannot crash the
     * activity.
     */
    private final BroadcastReceiver hudReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            StringPairHelper.handleFirst("HUDRECEIVER", "BROADCAST RECEIVED");

            if (data != null) {
                try {
                    handleMessage(data);
                } catch (Exception ex) {

                }
            }
        }
    };

    /**
     * Each branch handles one message key. A bundle with several keys is handled by the earliest
     * matching branch only.
     */
    private void handleMessage(Bundle msg) {

        if (msg == null) {
            Log.e("HandleMessage", "DATA IS NULL!");

            return;
        }

        // Settings are read again for every message, so changes made elsewhere show up on the next
        // broadcast.
        Settings2 prefs = new Settings2(this, "SyrazoQuarotec");

        StringPairHelper.handleFirst("HUD", "handleMessage");
        try {
            if (msg.containsKey("all")) {
                StringPairHelper.handleFirst("HUD", "KEY ALL");
                double distance = msg.getDoubleArray("all")[0];

            } else if (msg.containsKey("obdspeed")) {
                StringPairHelper.handleFirst("HUD", "OBD SPEED GET");
                double speedIn = msg.getInt("obdspeed");

                speedSamples.add((int) speedIn);

                // Readings of 30, 33 and 36 sum to 99, and 99 / 3.0 gives 33.0 km/h. In imperial
                // mode the result is multiplied by 0.621371192, which gives about 20.5 mph.
                if (speedSamples.size() == 3) {
                    int sum = 0;
                    for (Integer i : speedSamples) {
                        sum += i;
                        StringPairHelper.handleFirst("SPEED", "loop Speed:" + sum);
                    }
                    speedSamples.clear();
                    double finalResult = 0;
                    double result = sum / 3.0;
                    if (prefs.isMetric()) {
                         finalResult = result;

                        StringPairHelper.handleFirst("SPEED", "inKm:" + sum);
                    } else {
                        finalResult = result * 0.621371192;

                        StringPairHelper.handleFirst("SPEED", "inMiles:" + sum);
                    }


                }

            } else if (msg.containsKey("speed")) {
                StringPairHelper.handleFirst("HUD", "Got message SPEED");
                double speedInKmh = 0;
                // In metric mode the string value is multiplied by 3.6, so "10" becomes 36.0. A
                // string that Double.valueOf cannot parse throws, and the outer catch logs it.
                if (prefs.isMetric() && (!msg.getString("speed").contains("0,0") || !msg.getString("speed").contains("0,00"))) {
                    speedInKmh = Double.valueOf(msg.getString("speed")) * 3.6;
                    StringPairHelper.handleFirst("CALL BACK MESSAGE", "Got message SPEED:" + speedInKmh);

                } else {
                    if (!msg.getString("speed").contains("0,0") || !msg.getString("speed").contains("0,00")) {

                        speedInKmh = Double.valueOf(msg.getString("speed"));

                    }
                }
            } else if (msg.containsKey("tarifdisp1")) {
                // Rebuilds all three tariff lines: distance, time and waiting. Each line ends with
                // the multiplier string sent in the message.
                String priceCurrency = prefs.getStringOr("taxicurrency", "EUR");
                String currencyFinal = AppUtils2.currencySymbol(priceCurrency);

                boolean timebased = prefs.hasTrueValue("timebased");
                String unitAmountString = "";
                if (prefs.isMetric()) {
                    unitAmountString = "/km";
                } else {
                    unitAmountString = "/M";
                }

                TextView baseRate = ((TextView) findViewById(R.id.distancePriceText));
                if (timebased) {
                    // Time-based pricing shows a zero distance rate instead of activeRate.
                    baseRate.setText("0.0" + currencyFinal + unitAmountString + " x " + msg.getString("tarifdisp1"));

                } else {
                    double sellingDiscount = prefs.getDoubleOr("soldidiscount", 0.0);

                    double sellingRate = 0;
                    if (sellingDiscount > 0) {
                        // A percentage discount: a rate of 2.00 with a discount of 10 gives 2.00 -
                        // (0.02 * 10) = 1.80, shown with two decimals.
                        sellingRate = activeRate - ((activeRate / 100) * sellingDiscount);
                    } else {
                        sellingRate = activeRate;
                    }
                    baseRate.setText(String.format("%.2f", sellingRate) + currencyFinal + unitAmountString + " x " + msg.getString("tarifdisp1"));
                }

                TextView timePriceText = ((TextView) findViewById(R.id.timepricetext));
                double timePrice = prefs.getDoublePref("taxitimeprice");
                double sellingTimePrice = timePrice;

                // Precedence goes from lowest to highest: the day price, then the night price in
                // mode 20, then a custom fee that overrides both. At the end the price is zeroed
                // unless time-and-distance or time-based pricing is on.
                if (pricingMode == 20) {
                    sellingTimePrice = prefs.getDoublePref("taxitimepricenight");
                }

                if (prefs.hasTrueValue("customtimefee")) {
                    sellingTimePrice = prefs.getDoubleOr("customtimefeevalue", 0.0);
                }

                if (!prefs.hasTrueValue("timeanddistance") && !prefs.hasTrueValue("timebased")) {
                    sellingTimePrice = 0.0;
                }

                // The time and waiting prices are joined as raw doubles without formatting, so 0.5
                // shows as "0.5".
                timePriceText.setText(sellingTimePrice + currencyFinal + "/min" + " x " + msg.getString("tarifdisp3"));

                TextView waitingPrice = ((TextView) findViewById(R.id.waitingPriceText));

                double waitingPriceValue = prefs.getDoublePref("taxiwaitingprice");
                String waitingPriceAsString = waitingPriceValue + currencyFinal;
                waitingPrice.setText(waitingPriceAsString + "/min x " + msg.getString("tarifdisp2"));


            } else if (msg.containsKey("obdMPG")) {
                // Not shown on the HUD.

            } else if (msg.containsKey("obdRPM")) {
                // Not shown on the HUD.

            } else if (msg.containsKey("obdTEMP")) {
                // Not shown on the HUD.

            } else if (msg.containsKey("inair")) {
                // Not shown on the HUD.

            } else if (msg.containsKey("obddistance")) {
                double distance;
                double resultMetric = 0;
                double resultImperial = 0;

                if (prefs.isMetric()) {

                    distance = msg.getDouble("obddistance");
                    resultMetric = distance;

                } else {

                    distance = msg.getDouble("obddistance");
                    resultImperial = distance;

                }

            } else if (msg.containsKey("obdfare")) {
                try {
                    // String.format uses the default locale, so the decimal separator follows the
                    // device, for example "12.50" or "12,50".
                    obdFare = msg.getDouble("obdfare");

                    TextView fareBtxt = (TextView) findViewById(R.id.fareBtxt);
                    fareBtxt.setText(String.format("%.2f", obdFare));

                } catch (Exception ex) {
                    Log.e("STROKE", "CANT TAKE FLOAT!");

                }

            } else if (msg.containsKey("satellites")) {
                // Not shown on the HUD.

            } else if (msg.containsKey("maxspeed")) {
                StringPairHelper.handleFirst("HUD", "MAX SPEED FOUND");

            } else if (msg.containsKey("route")) {
                StringPairHelper.handleFirst("HUD", "Route updated!");

            } else if (msg.containsKey("carlocation")) {
                // Not shown on the HUD.

            } else if (msg.containsKey("cameranear")) {
                // Not shown on the HUD.

            } else if (msg.containsKey("obdprotocol")) {
                StringPairHelper.handleFirst("HUD", "PROTOCOL INFO");

            }


        } catch (Exception ex) {
            Log.e("HUD",ex.toString());
        }


    }

    private void initViews() {
        // Loaded from the app assets. The fare and the gray price both use this LED font.
        Typeface fontTypeFace = Typeface.createFromAsset(getAssets(), "fonts/led.otf");

        timeNowText = (TextView) findViewById(R.id.timenow);
        fareText = (TextView) findViewById(R.id.fareBtxt);
        fareText.setTypeface(fontTypeFace);
        fareText.setShadowLayer(5, 0, 0, ContextCompat.getColor(this, R.color.electric_glow));

        priceGrayText = (TextView) findViewById(R.id.hudpricegray);
        priceGrayText.setTypeface(fontTypeFace);


        // Must be true before the thread starts, or the clock loop exits at once.
        hudActive = true;
        startClockThread();
    }

    // This is the function that puts time on time view!
    public void updateClock() {
        // Pads minutes to two digits, so 5 becomes "05". Each call flips showColon, so one-second
        // ticks blink the separator: "9:05", then "9 05".
        Calendar cal = Calendar.getInstance();
        int minutes = cal.get(Calendar.MINUTE);
        String strMin = String.valueOf(minutes);
        if (minutes < 10) {
            strMin = "0" + minutes;
        }

        // Calendar.HOUR gives 0 to 11, so 0 is shown as 12. In 24-hour mode the value is replaced
        // by HOUR_OF_DAY, which can be 0.
        int hours = cal.get(Calendar.HOUR);
        if (hours == 0) {
            hours = 12;
        }
        if (DateFormat.is24HourFormat(this)) {
            hours = cal.get(Calendar.HOUR_OF_DAY);
        }

        if (timeNowText != null) {
            if (showColon) {
                timeNowText.setText(hours + ":" + strMin);
                showColon = false;
            } else {
                showColon = true;
                timeNowText.setText(hours + " " + strMin);
            }
        }
    }

    public void startClockThread() {
        // Drawn once right away, so the clock appears without waiting for the first one-second
        // tick.
        updateClock();
        updateThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (running && hudActive) {
                        // TextViews can only be changed on the UI thread, so each tick is posted
                        // there.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                updateClock();
                            }
                        });
                        Thread.sleep(1000); // Pause of 1 Second
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        };
        updateThread.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        try {
            Settings2 prefs = new Settings2(getApplicationContext(), "SyrazoQuarotec");
            // If reading settings fails, the defaults of rate 1.0 and mode 10 stay in place.
            activeRate = prefs.getDoublePref("activerate");
            pricingMode = prefs.getIntPref("taxipricemode");

        } catch (Exception ex) {

        }


        // The layout must be set before initViews and findViewById, which need its views.
        setContentView(R.layout.taxihud);
        initViews();
        // The tariff label the main screen shows comes with the intent.
        ((TextView) findViewById(R.id.tarifheadertext)).setText(getIntent().getStringExtra("activerate"));

        try {
            // Registered through LocalBroadcastManager, so only broadcasts sent inside this app
            // process reach the receiver.
            IntentFilter filter = new IntentFilter("com.syrazo.taximetter.quarotec.front");
            LocalBroadcastManager.getInstance(this).registerReceiver(hudReceiver, filter);
        } catch (Exception ex) {

        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        StringPairHelper.handleFirst("HUD", "onDestroyView");
        // Stops the clock thread so it no longer posts updates to a destroyed activity.
        if (updateThread != null) {
            try {
                updateThread.interrupt();
                updateThread = null;
            } catch (Exception ex) {
            }
        }

        try {
            // Unregistering stops further broadcasts from reaching handleMessage after destroy.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(hudReceiver);

        } catch (Exception ex) {
        }

    }
}
