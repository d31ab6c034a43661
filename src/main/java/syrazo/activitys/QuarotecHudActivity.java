/*
 * Full-screen heads-up display Activity that shows vehicle readings (speed, consumption, RPM,
 * distance, clock) received as local broadcasts. onCreate reads the stored mirror preference,
 * inflates the mirrored or normal layout, binds and styles the views (which also starts the clock
 * thread) and then registers the receiver for a single action. Each broadcast goes to
 * handleBundle, which dispatches on the first matching extra key to the setters that update the
 * views. Speed and consumption readings are buffered in lists and averaged in batches of three. A
 * background thread asks the UI thread to redraw the clock every second until onDestroy interrupts
 * it and unregisters the receiver.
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

import app.util.StringPairHelper;

import syrazo.customelements.MirrorTextView;
import syrazo.customelements.rpmProgressBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.prefs.Settings2;
import app.prefs.StatusColor;
import app.prefs.HudTextStyler;

public class QuarotecHudActivity extends AppCompatActivity {
    private MirrorTextView speedView;
    private MirrorTextView speedUnitView;
    private MirrorTextView mpgView;
    private MirrorTextView ecoView;
    private MirrorTextView clockView;
    private MirrorTextView timeBgView;
    private MirrorTextView distanceView;
    private MirrorTextView timeView;
    private rpmProgressBar rpmBar;
    /**
     * Assigned in startClockThread and interrupted, then cleared, in onDestroy.
     */
    private Thread clockThread;
    private double lastValue = 0.0;
    /**
     * The clock loop keeps running only while both this flag and clockActive are true; it also
     * stops when the thread is interrupted.
     */
    boolean running = true;
    /**
     * Flips on every clock tick so the separator alternates between a colon and a space.
     */
    boolean colonVisible = true;
    /**
     * Readings are appended one per broadcast; once a list reaches three entries they are summed,
     * averaged and the list is cleared.
     */
    private final List<Double> mpgHistory = new ArrayList<>();
    private final List<Double> ecoHistory = new ArrayList<>();
    private final List<Integer> speedHistory = new ArrayList<>();
    /**
     * Chooses between the mirrored and the normal layout in onCreate.
     */
    boolean mirrorMode = false;
    boolean clockActive = true;
    /**
     * LocalBroadcastManager delivers to this receiver on the main thread, so the setters it
     * reaches can touch the views directly.
     */
    private final BroadcastReceiver hudReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction();
            Bundle bundle = intent.getExtras();
            StringPairHelper.handleFirst("HUDRECEIVER", "BROADCAST RECEIVED");
            if (bundle != null) {
                // The time extra is applied before the key dispatch, so a bundle carrying "time"
                // plus a data key updates both.
                if (bundle.containsKey("time")) {
                    String time = bundle.getString("time");
                    setTime(time);
                }
                // Any exception from the dispatch is swallowed here, so the receiver stays
                // registered and keeps handling later broadcasts.
                try {
                    handleBundle(bundle);
                } catch (Exception e) {
                }
            }

        }
    };

    private void handleBundle(Bundle data) {
        if (data == null) {
            Log.e("HandleMessage", "DATA IS NULL!");
            return;
        }
        // Preferences are read again for every message, so a change of units applies from the next
        // reading.
        Settings2 settings = new Settings2(QuarotecHudActivity.this, "SyrazoQuarotec");

        StringPairHelper.handleFirst("HUD", "handleMessage");
        try {
            // The keys are tested in a fixed else-if order, so only the first key found in a
            // bundle is handled.
            if (data.containsKey("all")) {
                StringPairHelper.handleFirst("HUD", "KEY ALL");
                double[] values = data.getDoubleArray("all");
                double rpm = values[0];
            } else if (data.containsKey("obdspeed")) {
                StringPairHelper.handleFirst("HUD", "OBD SPEED GET");
                // The integer reading is treated as km/h, since the imperial branch multiplies it
                // by the km-to-mile factor.
                Double speedAdd = Double.valueOf(data.getInt("obdspeed"));
                int lastSpeed = speedAdd.intValue();
                speedHistory.add((int) lastSpeed);
                int total = 0;
                // Example: readings 50, 52 and 54 sum to 156 and average 52.0, shown as "52" km/h,
                // or 52 × 0.621371192 = 32.31, shown as "32" mph. The first two readings of each
                // batch change nothing on screen.
                if (speedHistory.size() == 3) {
                    for (int speed : speedHistory) {
                        total += speed;
                        StringPairHelper.handleFirst("SPEED", "loop Speed:" + total);
                    }
                    speedHistory.clear();
                    // Dividing by 3.0 keeps the fraction before rounding; 50, 51 and 51 give
                    // 50.67, formatted as "51".
                    double avg = total / 3.0;
                    if (settings.isMetric()) {
                        String formattedSpeed = String.format("%.0f", avg);
                        StringPairHelper.handleFirst("SPEED", "inKm:" + total);
                        setSpeed(formattedSpeed, "km/h");
                    } else {
                        double inMiles = avg * 0.621371192;
                        String formattedSpeed = String.format("%.0f", inMiles);
                        StringPairHelper.handleFirst("SPEED", "inMiles:" + total);
                        setSpeed(formattedSpeed, "mph");
                    }
                }

            } else if (data.containsKey("speed")) {
                StringPairHelper.handleFirst("HUD", "Got message SPEED");
                // The string is parsed as metres per second and multiplied by 3.6; "10.0" gives 36
                // km/h, or 22.37 → "22" mph. A comma-decimal string makes Double.valueOf throw,
                // and the outer catch logs it.
                if (settings.isMetric() && (!data.getString("speed").contains("0,0") || !data.getString("speed").contains("0,00"))) {
                    double speedDouble = Double.valueOf(data.getString("speed"));
                    String formattedSpeed = String.format("%.0f", speedDouble * 3.6);
                    StringPairHelper.handleFirst("CALL BACK MESSAGE", "Got message SPEED:" + (speedDouble * 3.6));
                    setSpeed(formattedSpeed, "km/h");
                } else if (!data.getString("speed").contains("0,0") || !data.getString("speed").contains("0,00")) {
                    double speedDouble = Double.valueOf(data.getString("speed"));
                    double mph = speedDouble * 3.6 * 0.621371192;
                    String formattedSpeed = String.format("%.0f", mph);
                    setSpeed(formattedSpeed, "mph");
                }
            } else if (data.containsKey("obdMPG")) {
                double mpgAdd = data.getDouble("obdMPG");

                // Each reading is shown at once with one decimal using the default locale, so 6.04
                // appears as "6.0L" and some locales use a comma separator.
                setMpg(String.format("%.1f", mpgAdd) + "L");

                mpgHistory.add(mpgAdd);
                ecoHistory.add(mpgAdd);
                double mpgX = 0;
                // Every third consumption reading averages the batch and feeds it to the same
                // threshold check used for RPM. For example 6, 7 and 8 give 7.0, which falls in
                // the green band.
                if (mpgHistory.size() == 3) {
                    for (double v : mpgHistory) {
                        mpgX += v;
                        StringPairHelper.handleFirst("ECO", "loop mpg:" + mpgX);
                    }
                    mpgHistory.clear();
                    updateEcoMeter(mpgX / 3);
                }

            } else if (data.containsKey("obdRPM")) {
                // An RPM reading both colours the eco indicator and fills the bar; if drawing the
                // bar throws, the bar is reset to zero.
                int rpmADD = data.getInt("obdRPM");
                int rpm = rpmADD;
                updateEcoMeter(rpm);
                try {
                    setRpm(rpm);
                } catch (Exception e) {
                    Log.e("UPDATESCREN", "FAIL RPM:" + e.toString());
                    setRpm(0);
                }

            } else if (data.containsKey("obdTEMP")) {
                int tempADD = data.getInt("obdTEMP");
                int temp = tempADD;
                if (settings.isMetric()) {
                    String formattedTemp = String.valueOf(temp);
                    String unit = getString(R.string.celsius);
                } else {
                    double tempDouble = Double.valueOf(temp);
                    // Standard Celsius-to-Fahrenheit conversion; 90 gives 194.
                    double fahrenheit = tempDouble * 1.8 + 32;
                    String formattedTemp = String.format("%.0f", fahrenheit);
                    String unit = getString(R.string.farem);
                }
            } else if (data.containsKey("inair")) {
                int tempADD = data.getInt("inair");
                int temp = tempADD;
                if (settings.isMetric()) {
                    String formattedTemp = String.valueOf(temp);
                    String unit = getString(R.string.celsius);
                } else {
                    double tempDouble = Double.valueOf(temp);
                    double fahrenheit = tempDouble * 1.8 + 32;
                    String formattedTemp = String.format("%.0f", fahrenheit);
                    String unit = getString(R.string.farem);
                }
            } else if (data.containsKey("obddistance")) {
                double distance = data.getDouble("obddistance");
                if (settings.isMetric()) {
                    // The number is formatted with one decimal and the unit is appended with no
                    // space, e.g. "12.3km". Only the suffix differs between the two branches.
                    setDistance(String.format("%.1f", distance), "km");
                } else {
                    setDistance(String.format("%.1f", distance), "M");
                }

            } else if (data.containsKey("obdfare")) {
                double distance = data.getDouble("obdfare");

            } else if (data.containsKey("satellites")) {
                // satellite updates are not shown on the HUD
            } else if (data.containsKey("maxspeed")) {
                StringPairHelper.handleFirst("HUD", "MAX SPEED FOUND");
            } else if (data.containsKey("route")) {
                StringPairHelper.handleFirst("HUD", "Route updated!");


            } else if (data.containsKey("carlocation")) {
            } else if (data.containsKey("cameranear")) {
            } else if (data.containsKey("obdprotocol")) {
                StringPairHelper.handleFirst("HUD", "PROTOCOL INFO");

            }
        } catch (Exception e) {
            Log.e("HUD", e.toString());
        }
    }


    /**
     * Must run after setContentView because every lookup uses the inflated layout. Each call also
     * starts a new clock thread and overwrites the clockThread reference.
     */
    private void bindViews() {
        mpgView = findViewById(R.id.hudmpg);
        TextView mpgBG = findViewById(R.id.hudmpgbg);
        ecoView = findViewById(R.id.hudeco);
        speedUnitView = findViewById(R.id.speedUnit);
        speedView = findViewById(R.id.hudspeed);
        TextView speedBG = findViewById(R.id.hudspeedgray);
        clockView = findViewById(R.id.clock);
        timeBgView = findViewById(R.id.time_bg);
        distanceView = findViewById(R.id.hud_distance);
        rpmBar = findViewById(R.id.progressRPM);
        timeView = findViewById(R.id.hud_time);
        // One typeface loaded from the assets is shared by the speed, consumption and clock views
        // and their background views.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/led.otf");
        speedView.setTypeface(typeface);
        // The glow uses a blur radius of 5 with no offset, so it surrounds the digits evenly.
        speedView.setShadowLayer(5f, 0f, 0f, ContextCompat.getColor(this, R.color.electric_glow));
        speedBG.setTypeface(typeface);
        mpgView.setTypeface(typeface);
        mpgView.setShadowLayer(5f, 0f, 0f, ContextCompat.getColor(this, R.color.electric_glow));
        mpgBG.setTypeface(typeface);
        clockView.setTypeface(typeface);
        clockView.setShadowLayer(5f, 0f, 0f, ContextCompat.getColor(this, R.color.electric_glow));
        timeBgView.setTypeface(typeface);
        clockActive = true;
        startClockThread();
    }

    /**
     * Receives either single RPM readings or three-reading consumption averages, and compares both
     * against the same thresholds.
     */
    private void updateEcoMeter(double rpm) {
        StringPairHelper.handleFirst("ECOMETTER", "setEcho");
        Settings2 settings = new Settings2(QuarotecHudActivity.this, "SyrazoQuarotec");
        // Each step of the warn setting lowers all thresholds by 200. With a setting of 2, sens is
        // 400: green is at or below 2600, yellow is above 2600 up to 4600, and red is anything
        // else.
        int sens = settings.getWarnSend() * 200;
        if (rpm <= 3000 - sens) {
            // The quiet green style is applied before setEcoColor, so the GREEN styling from
            // setEcoColor is applied last.
            setEcoGlow(true);
            setEcoColor(StatusColor.GREEN);
        } else if (rpm > 3000 - sens && rpm <= 5000 - sens) {
            setEcoColor(StatusColor.YELLOW);
        } else {
            setEcoColor(StatusColor.RED);
            // When the warning preference is on, the red band only logs a warning message.
            if (settings.isMpgWarn()) {
                StringPairHelper.handleFirst("CALL BACK MESSAGE", "PLAY WARN");
            }
        }
        settings.getBooleanPref("ECODisp");
    }

    public void setDistance(String value, String unit) {
        if (distanceView != null) {
            distanceView.setText(value + unit);
        }
    }

    public void setEcoColor(StatusColor status) {
        StringPairHelper.handleFirst("HUD", "setEcoColor:" + status.name());
        // The view is looked up again in the current layout before styling, rather than relying on
        // the field set in bindViews.
        ecoView = findViewById(R.id.hudeco);
        if (status == StatusColor.YELLOW) {
            HudTextStyler.setHudYellow(ecoView);
        } else if (status == StatusColor.RED) {
            HudTextStyler.setHudRed(ecoView);
        } else {
            HudTextStyler.setHudGreen(ecoView);
        }
    }

    public void setEcoGlow(boolean status) {
        if (status) {
            HudTextStyler.setHudGreenQuiet(ecoView);
        } else {
            HudTextStyler.setHudGrey(ecoView);
        }
    }

    public void setMpg(String mpg) {
        mpgView.setText(mpg);
    }

    public void setRpm(int rpm) {
        if (rpmBar != null) {
            // The maximum is reset to 8000 on every update, so the bar's scale does not depend on
            // how the layout configured it.
            rpmBar.setMax(8000);
            rpmBar.setProgress(rpm);
        }
    }

    public void setSpeed(String speed, String unit) {
        // Assumes bindViews has run; otherwise the null view throws and handleBundle's catch logs
        // it.
        speedView.setText(speed);
        speedUnitView.setText(unit);
    }

    public void setTime(String time) {
        if (timeView != null) {
            timeView.setText(time);
        }
    }

    public void updateClock() {
        Calendar cal = Calendar.getInstance();
        int minute = cal.get(Calendar.MINUTE);
        String minuteStr = String.valueOf(minute);
        // Minutes are zero-padded and hours are not, giving "9:05". In 12-hour mode Calendar.HOUR
        // gives 0 for noon and midnight, which is shown as 12.
        if (minute < 10) {
            minuteStr = "0" + String.valueOf(minute);
        }
        int hour = cal.get(Calendar.HOUR);
        if (hour == 0) {
            hour = 12;
        }
        // In 24-hour mode HOUR_OF_DAY replaces the 12-hour value, so midnight shows as "0:05"
        // rather than "12:05".
        if (DateFormat.is24HourFormat(this)) {
            hour = cal.get(Calendar.HOUR_OF_DAY);
        }
        if (clockView != null) {
            // blink the separator on every tick
            if (colonVisible) {
                String time = String.valueOf(hour) + ":" + minuteStr;
                clockView.setText(time);
                colonVisible = false;
            } else {
                colonVisible = true;
                String time = String.valueOf(hour) + " " + minuteStr;
                clockView.setText(time);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-sensor orientation lets the display rotate to any of the four orientations,
        // including the one used for windshield reflection.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The mirror preference must be read before setContentView, because it chooses the layout.
        // If reading it fails, mirrorMode stays false and the normal layout is used.
        try {
            Settings2 settings = new Settings2(getApplicationContext(), "SyrazoQuarotec");
            mirrorMode = settings.getBooleanFromStore("mirrorhud");
        } catch (Exception e) {
            Log.e("MIROR", e.toString());
        }
        if (mirrorMode) {
            setContentView(R.layout.huhlayout);
        } else {
            setContentView(R.layout.huhlayout_normal);
        }
        bindViews();
        try {
            // Registration happens after bindViews, so the views exist before the first broadcast
            // arrives. Senders must use this exact action string.
            IntentFilter filter = new IntentFilter("com.syrazo.taximetter.quarotec.front");
            LocalBroadcastManager.getInstance(this).registerReceiver(hudReceiver, filter);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        StringPairHelper.handleFirst("HUD", "onDestroyView");
        // Interrupting the clock thread makes its sleep throw, which breaks the loop so no more
        // clock updates are posted.
        if (clockThread != null) {
            try {
                clockThread.interrupt();
                clockThread = null;
            } catch (Exception e) {
            }
        }
        try {
            // Unregistering stops deliveries to the destroyed Activity; exceptions here are
            // ignored.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(hudReceiver);
        } catch (Exception e) {
        }
    }

    public void startClockThread() {
        // The first update runs at once on the calling thread, so the clock is filled before the
        // first one-second wait.
        updateClock();
        clockThread = new Thread() {
            @Override
            public void run() {
                while (running && clockActive) {
                    try {
                        // View updates are posted to the UI thread, because this background thread
                        // must not touch the views.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateClock();
                            }
                        });
                        // The one-second sleep sets the tick rate, so the separator blinks once
                        // per second.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        };
        clockThread.start();
    }

}
