/*
 * Drives a full-screen, landscape dashboard that shows speed, an RPM bar, fuel use, distance, a
 * trip time and a blinking clock. Data arrives as local broadcasts on broadcastAction. hudReceiver
 * hands their extras to handleBundle, which acts on the first key it recognises and writes the
 * result into the views. A background thread wakes once a second and posts updateClock to the UI
 * thread. The receiver is registered in onCreateView, dropped in onPause, re-registered in
 * onResume and removed in onDestroyView. The back key or closeHud stops the clock thread, removes
 * the fragment, tells the host through HudListener and returns the screen to portrait.
 */
package app.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrazo.trippi.quarotec.R;

import app.util.StringPairHelper;

import syrazo.customelements.MirrorTextView;
import syrazo.customelements.rpmProgressBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.prefs.HudTextStyler;
import app.prefs.ImmersiveFragment;
import app.prefs.Settings2;
import app.prefs.StatusColor;

public class HudFragment extends ImmersiveFragment {


    private rpmProgressBar rpmBar;
    private MirrorTextView ecoText, clockText, clockBackground, timeText, distanceText, speedText, speedUnitText, mpgText;
    /**
     * Loop condition of the clock thread together with active; nothing in this class sets it to
     * false.
     */
    boolean refreshing = true;
    /**
     * Set in onAttach and cast to Activity by the clock thread, which needs it for runOnUiThread.
     */
    public Context context;
    boolean showColon = true;
    private Thread refreshThread;
    private View rootView;
    private HudListener listener;
    boolean mirrorMode = false;
    /**
     * Cleared by closeHud so the clock loop stops at its next check even if the interrupt arrives
     * outside sleep().
     */
    boolean active = true;


    public HudFragment() {
        // The instance survives configuration changes, such as the rotation forced in
        // onCreateView, so fields like speedSamples, mpgHistory and mirrorMode keep their values
        // while onCreateView runs again.
        this.setRetainInstance(true);

    }

    /**
     * Order matters: the thread is stopped and active cleared before the fragment is removed, so
     * no further updateClock is posted for a view that is going away.
     */
    private void closeHud() {
        StringPairHelper.handleFirst("HUD", "CLOSE THIS!");
        if (refreshThread != null) {
            refreshThread.interrupt();
            refreshThread = null;
        }
        active = false;
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        // listener is non-null here because onAttach throws unless the activity implements
        // HudListener, and onDetach runs only after the removal.
        listener.onHudClosed();
    }


    private void setupViews() {

        // The root view must hold focus to receive key events, including KEYCODE_BACK, through its
        // OnKeyListener.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        closeHud();
                        restoreOrientation();
                    }
                    return true;
                } else {

                    return false;
                }
            }
        });

        mpgText = rootView.findViewById(R.id.hudmpg);
        MirrorTextView mpgShadow = rootView.findViewById(R.id.hudmpgbg);
        ecoText = rootView.findViewById(R.id.hudeco);
        speedUnitText = rootView.findViewById(R.id.speedUnit);
        speedText = rootView.findViewById(R.id.hudspeed);
        MirrorTextView speedShadow = rootView.findViewById(R.id.hudspeedgray);
        clockText = rootView.findViewById(R.id.clock);
        clockBackground = rootView.findViewById(R.id.time_bg);
        distanceText = rootView.findViewById(R.id.hud_distance);
        rpmBar = rootView.findViewById(R.id.progressRPM);
        timeText = rootView.findViewById(R.id.hud_time);

        // The font asset is loaded again on every setupViews call, that is, once per onCreateView.
        Typeface customFont = Typeface.createFromAsset(rootView.getContext().getAssets(), "fonts/led.otf");
        // Set typefaces
        speedText.setTypeface(customFont);
        speedText.setShadowLayer(5, 0, 0, getResources().getColor(R.color.electric_glow));
        speedShadow.setTypeface(customFont);
        mpgText.setTypeface(customFont);
        mpgText.setShadowLayer(5, 0, 0, getResources().getColor(R.color.electric_glow));
        mpgShadow.setTypeface(customFont);
        clockText.setTypeface(customFont);
        clockText.setShadowLayer(5, 0, 0, getResources().getColor(R.color.electric_glow));
        clockBackground.setTypeface(customFont);

        // Reset to true because the retained instance may have been closed earlier; otherwise the
        // new clock thread would exit at once.
        active = true;
        startClock();


        // A view holds a single OnKeyListener, so this one replaces the listener set above and is
        // the one that handles keys.
        rootView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                StringPairHelper.handleThird("HUD", "keyCode: " + keyCode);
                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    StringPairHelper.handleThird("HUD", "onKey Back listener is working!!!");
                    // The fragment closes on ACTION_DOWN only, but true is returned for both down
                    // and up, so the activity never receives this back press.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        closeHud();
                        restoreOrientation();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Undoes the landscape lock set in onCreateView; it uses getActivity(), so it must run while
     * the fragment is still attached.
     */
    private void restoreOrientation() {
        Activity activity = getActivity();

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Holds consumption readings in groups of three; it is cleared each time the third one has
     * been averaged.
     */
    private final List<Double> mpgHistory = new ArrayList<>();
    private final List<Double> mpgReadings = new ArrayList<>();



    private double lastValue = 0;
    /**
     * Buffer of OBD speed readings, averaged in groups of three before anything is displayed.
     */
    private final List<Integer> speedSamples = new ArrayList<>();
    /**
     * Only one branch runs per bundle, the first whose key is present, so a bundle holding both
     * "obdspeed" and "speed" updates only from "obdspeed". Any exception in a branch, such as a
     * bad number string, is logged by the catch at the end and the update is dropped.
     */
    private void handleBundle(Bundle bundle) {
        Settings2 mSettings = new Settings2(rootView.getContext(), "SyrazoQuarotec");

        StringPairHelper.handleFirst("HUD", "handleMessage");
        try {
            if (bundle.containsKey("all")) {
                StringPairHelper.handleFirst("HUD", "KEY ALL");
                double[] modeBundleValues = bundle.getDoubleArray("all");

                double speedValue = modeBundleValues[0];

            } else if (bundle.containsKey("obdspeed")) {
                StringPairHelper.handleFirst("HUD", "OBD SPEED GET");
                int speedSum = 0;
                double averageSpeed = 0;
                double speedC = bundle.getInt("obdspeed");

                int speedInt = (int) speedC;
                speedSamples.add(speedInt);
                // Average every three samples
                if (speedSamples.size() == 3) {

                    for (int i : speedSamples) {
                        speedSum += i;
                        StringPairHelper.handleFirst("SPEED", "loop Speed:" + speedSum);
                    }
                    speedSamples.clear();
                    // Example: 60, 62 and 64 sum to 186, giving 62.0 and a display of "62" km/h in
                    // metric mode.
                    averageSpeed = (speedSum / 3.0);
                    if (mSettings.isMetric()) {
                        String out = String.format("%.0f", averageSpeed);
                        StringPairHelper.handleFirst("SPEED", "inKm:" + speedSum);

                        setSpeed(out, "km/h");

                    } else {
                        // Converts km/h to mph. Continuing the example, 62 × 0.621371192 ≈ 38.53,
                        // which "%.0f" rounds to "39".
                        averageSpeed = averageSpeed * 0.621371192;

                        String out = String.format("%.0f", averageSpeed);
                        StringPairHelper.handleFirst("SPEED", "inMiles:" + speedSum);

                        setSpeed(out, "mph");

                    }
                }

            } else if (bundle.containsKey("speed")) {
                StringPairHelper.handleFirst("HUD", "Got message SPEED");

                double speed = 0;

                if (mSettings.isMetric() && (!bundle.getString("speed").contains("0,0") || !bundle.getString("speed").contains("0,00"))) {

                    // The "speed" extra is a string multiplied by 3.6, so it is read as metres per
                    // second. For example, "10" becomes 36 km/h. A comma decimal makes
                    // Double.valueOf throw, and the outer catch then logs it.
                    speed = Double.valueOf(bundle.getString("speed")) * 3.6;
                    StringPairHelper.handleFirst("CALL BACK MESSAGE", "Got message SPEED:" + speed);

                    String out = String.format("%.0f", speed);

                    setSpeed(out, "km/h");


                } else if (!bundle.getString("speed").contains("0,0") || !bundle.getString("speed").contains("0,00")) {

                    speed = Double.valueOf(bundle.getString("speed"));
                    // The same metres-per-second value goes to km/h and then to mph. For example,
                    // "10" gives 10 × 3.6 × 0.621371192 ≈ 22.37, shown as "22".
                    speed = speed * 3.6 * 0.621371192;
                    String out = String.format("%.0f", speed);
                    setSpeed(out, "mph");

                }

            } else if (bundle.containsKey("obdMPG")) {
                final double modeBundleValue = bundle.getDouble("obdMPG");

                    // Every single reading is shown at once with one decimal and an "L" suffix;
                    // only the colour waits for the three-reading average.
                    setMpg(String.format("%.1f",modeBundleValue)+"L");

                    mpgHistory.add(modeBundleValue);

                    mpgReadings.add(modeBundleValue);

                    if (mpgHistory.size() == 3) {
                        double averageMpg = 0;
                        for (double i : mpgHistory) {
                            averageMpg += i;
                            StringPairHelper.handleFirst("ECO", "loop mpg:" + averageMpg);
                        }

                        mpgHistory.clear();
                        averageMpg = averageMpg / 3.0;
                        // The average goes through the same thresholds as raw RPM in
                        // updateRpmColor. With a warning setting of 0, any value up to 3000 turns
                        // the indicator green.
                        updateRpmColor(averageMpg);

                    }




            } else if (bundle.containsKey("obdRPM")) {

                final int modeBundleValue = (int) (bundle.getInt("obdRPM") );
                // The colour is set from the raw reading on every RPM message, with no averaging,
                // unlike speed and consumption.
                updateRpmColor(modeBundleValue);


                try {
                    // If setRpm throws, the bar is reset to 0 rather than left at the last value.
                    setRpm(modeBundleValue);
                } catch (Exception e) {
                    Log.e("UPDATESCREN", "FAIL RPM:" + e.toString());
                    setRpm(0);
                }



            } else if (bundle.containsKey("obdTEMP")) {

                final int modeBundleValue=  bundle.getInt("obdTEMP");
                if(mSettings.isMetric()){
                    String.valueOf(modeBundleValue);
                    getString(R.string.celsius);
                }else{
                    double fahrenheit= 1.8 *modeBundleValue;

                    fahrenheit=fahrenheit+32;

                    String.format("%.0f",fahrenheit);
                    getString(R.string.farem);
                }

            } else if (bundle.containsKey("inair")) {


                final int modeBundleValue=  bundle.getInt("inair");
                if(mSettings.isMetric()){
                    String.valueOf(modeBundleValue);
                    getString(R.string.celsius);
                }else{
                    double fahrenheit= 1.8 *modeBundleValue;

                    fahrenheit=fahrenheit+32;

                    String.format("%.0f",fahrenheit);
                    getString(R.string.farem);
                }


            } else if (bundle.containsKey("obddistance")) {

                // The distance value is formatted the same way in both modes; only the unit suffix
                // changes between "km" and "M".
                final double modeBundleValue = (bundle.getDouble("obddistance"));
                if(mSettings.isMetric()){
                    setDistance(String.format("%.1f",modeBundleValue),"km");

                }else{
                    setDistance(String.format("%.1f",modeBundleValue),"M");
                }

            } else if (bundle.containsKey("obdfare")) {
                final double modeBundleValue = (bundle.getDouble("obdfare"));

            } else if (bundle.containsKey("satellites")) {
                // not shown on the HUD
            } else if (bundle.containsKey("maxspeed")) {
                StringPairHelper.handleFirst("HUD", "MAX SPEED FOUND");

            } else if (bundle.containsKey("route")) {
                StringPairHelper.handleFirst("HUD", "Route updated!");

            }  else if (bundle.containsKey("carlocation")) {
                // not shown on the HUD
            } else if (bundle.containsKey("cameranear")) {
                // not shown on the HUD
            } else if (bundle.containsKey("obdprotocol")) {
                StringPairHelper.handleFirst("HUD", "PROTOCOL INFO");
            }
        } catch (Exception modeBundleValue) {
            Log.e("HUD", modeBundleValue.toString());

        }
    }


    // Receiver for updating ui
    private final BroadcastReceiver hudReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            StringPairHelper.handleFirst("HUDRECEIVER", "BROADCAST RECEIVED");
            if (extras != null) {


                // "time" is handled outside the key chain, so a bundle can update the trip time
                // and still go through one handleBundle branch.
                if (extras.containsKey("time")) {
                    setTime(extras.getString("time"));

                }
                // Exceptions from handleBundle are discarded here, so one bad broadcast never
                // stops the receiver.
                try {
                    handleBundle(extras);
                } catch (Exception bug) {

                }

            }

        }
    };

    // Method for updating ui
    private void updateRpmColor(double speed) {
            StringPairHelper.handleFirst("ECOMETTER", "setEcho");

            int warnInt = 0;
            Settings2 settings = new Settings2(rootView.getContext(), "SyrazoQuarotec");

            // Each warning step moves both thresholds down by 200. Example: getWarnSend() = 2
            // gives 400, so green is up to 2600, yellow runs above 2600 up to 4600, and red is
            // above 4600.
            warnInt = (settings.getWarnSend() * 200);


            if (speed <= (3000 - warnInt)) {
                // Green

                setEcoGlow(true);
                setEcoColor(StatusColor.GREEN);
                // Yellow
            } else if (speed > (3000 - warnInt) && speed <= (5000 - warnInt)) {
                setEcoColor(StatusColor.YELLOW);
                //Red
            } else {
                setEcoColor(StatusColor.RED);
                if (settings.isMpgWarn()) {


                    StringPairHelper.handleFirst("CALL BACK MESSAGE", "PLAY WARN");

                }


            }
            settings.getBooleanPref("ECODisp");


        }
    
    public void setMpg(String value) {
        mpgText.setText(value);
    }

    public void setRpm(int rpm) {
        if (rpmBar != null) {
            // The maximum is fixed at 8000, so a reading above that fills the bar to its maximum.
            rpmBar.setMax(8000);
            rpmBar.setProgress(rpm);
        }
    }

    public void setSpeed(String speed, String unit) {
        speedText.setText(speed);
        speedUnitText.setText(unit);
    }

    public void setTime(String time) {
        if (timeText != null) timeText.setText(time);
    }

    /**
     * Does nothing once onDestroyView has nulled rootView, so a tick that was already posted after
     * teardown is harmless.
     */
    public void updateClock() {
        if (rootView != null) {
            Calendar currCal = Calendar.getInstance();
            int currMinute = currCal.get(Calendar.MINUTE);
            String minute;
            minute = String.valueOf(currMinute);

            // Pads single-digit minutes, so 9 becomes "09".
            if (currMinute < 10) minute = "0" + String.valueOf(currMinute);

            // Calendar.HOUR runs from 0 to 11, so in 12-hour mode 0 is shown as 12. In 24-hour
            // mode HOUR_OF_DAY is used instead. Example: at 14:05 the clock reads "2:05" in
            // 12-hour mode and "14:05" in 24-hour mode.
            int hour = currCal.get(Calendar.HOUR);
            if (DateFormat.is24HourFormat(rootView.getContext()))
                hour = currCal.get(Calendar.HOUR_OF_DAY);
            else if (hour == 0)
                hour = 12;


            if (clockText != null) {
                // Blink the separator every tick
                if (showColon) {
                    // The text alternates between "2:05" and "2 05" on successive one-second
                    // ticks. showColon keeps its value across ticks, which produces the blink.
                    clockText.setText(String.valueOf(hour) + ":" + minute);
                    showColon = false;
                } else {
                    showColon = true;
                    clockText.setText(String.valueOf(hour) + " " + minute);
                }

            }
        }
    }

    public void startClock() {
        updateClock();
        refreshThread = new Thread() {
            @Override
            public void run() {
                // The thread exits when active or refreshing becomes false, when context is null,
                // or when it is interrupted during sleep. closeHud and onDestroyView use the
                // interrupt.
                while (refreshing && active) {
                    try {
                        Activity activity = (Activity) context;
                        if (activity == null) return;
                        // View updates must run on the main thread, so each tick is posted there
                        // rather than calling updateClock directly.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateClock();
                            }
                        });
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        };
        refreshThread.start();
    }

    static String broadcastAction = "com.syrazo.taximetter.odb.quarotec";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            // The host activity must implement HudListener; otherwise attaching fails with a
            // ClassCastException.
            listener = (HudListener) (Activity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement SellFragmentListener");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Forces landscape. restoreOrientation sets portrait again when the HUD is closed with the
        // back key.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The layout is inflated with a Holo Light no-action-bar theme, whatever theme the
        // activity uses.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_NoActionBar);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        try {

            // If the fragment has no arguments, getBundle returns null, the call throws, and the
            // error is logged. mirrorMode then keeps its current value, which is false unless an
            // earlier onCreateView on this retained instance set it.
            Bundle bundle = getArguments();
            mirrorMode = bundle.getBoolean("mirrormode", false);
        } catch (Exception bug) {
            Log.e("MIROR", bug.toString());
        }
        // Mirror mode chooses a separate layout; both layouts must contain every view id that
        // setupViews looks up.
        if (mirrorMode) {
            rootView = localInflater.inflate(R.layout.huhlayout, container, false);
        } else {
            rootView = localInflater.inflate(R.layout.huhlayout_normal, container, false);

        }
        setupViews();
        try {
            IntentFilter filter = new IntentFilter(broadcastAction);

            // Registered on every onCreateView, unregistered in onPause and registered again in
            // onResume.
            LocalBroadcastManager.getInstance(rootView.getContext()).registerReceiver(hudReceiver, filter);
        } catch (Exception bug) {

        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        StringPairHelper.handleFirst("HUD", "onDestroyView");
        if (refreshThread != null) {
            // Interrupting wakes the thread from sleep(), and its InterruptedException handler
            // returns.
            try {
                refreshThread.interrupt();
                refreshThread = null;
            } catch (Exception e) {

            }
        }
        try {
            // Must run before rootView is cleared below, because the LocalBroadcastManager is
            // looked up through rootView's context.
            LocalBroadcastManager.getInstance(rootView.getContext()).unregisterReceiver(hudReceiver);
        } catch (Exception bug) {

        }
        rootView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // A receiver that is not registered throws here, and the exception is swallowed.
            LocalBroadcastManager.getInstance(rootView.getContext()).unregisterReceiver(hudReceiver);
        } catch (Exception bug) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(rootView.getContext());
            // Unregistering first ensures the receiver registered in onCreateView is not added a
            // second time when the fragment resumes.
            manager.unregisterReceiver(hudReceiver);
            manager.registerReceiver(hudReceiver, new IntentFilter(broadcastAction));
        } catch (Exception bug) {

        }
    }

    public void setDistance(String s, String e) {
        if (distanceText != null)
            distanceText.setText(s + e);
    }

    public void setEcoColor(StatusColor color) {
        StringPairHelper.handleFirst("HUD", "setEcoColor:" + color.name());
        // The view is looked up again on every call, so this needs rootView to be non-null,
        // meaning the view must still exist.
        ecoText = rootView.findViewById(R.id.hudeco);

        if (color == StatusColor.YELLOW) {
            HudTextStyler.setHudYellow(ecoText);
        } else if (color == StatusColor.RED) {
            HudTextStyler.setHudRed(ecoText);
        } else {
            HudTextStyler.setHudGreen(ecoText);
        }




    }

    public void setEcoGlow(boolean dispEcho) {
        if (dispEcho) {
            HudTextStyler.setHudGreenQuiet(ecoText);
        } else {
            HudTextStyler.setHudGrey(ecoText);
        }

    }


    public interface HudListener {
        void onHudClosed();
    }
}
