/*
 * Builds a draggable floating panel that the window manager draws over other apps, showing the
 * distance, fare and time of a running trip. The constructor inflates the layout and adds it to
 * the window at once, wires its buttons, and registers a local broadcast receiver on the action
 * "com.syrazo.taximetter.quarotec.front". Each broadcast hides the start buttons and writes its
 * time, distance or fare extras into the text views. The buttons start either the OBD service or
 * the fused GPS service, depending on the settings, or stop the head display service, or reopen
 * the main activity. They also switch between a collapsed and an expanded layout. removeOverlay is
 * the counterpart of the constructor: it unregisters the receiver and takes the panel off the
 * window.
 */
package app.prefs;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrazo.trippi.quarotec.R;

import app.util.StringPairHelper;

import syrazo.taximetter.QuarotecMainActivity;
import syrazo.taximetter.gps.FusedGPSService;
import syrazo.taximetter.odb.OBDService;
import syrazo.taximetter.services.HeadDisplayService;

public class HeadOverlayView extends View {

    private Context context;
    private WindowManager windowManager;
    private View rootView;
    private View collapsedLayout, expandedLayout;
    /**
     * Public and shared with the drag handlers, which move the window by changing x and y here and
     * calling updateViewLayout.
     */
    public WindowManager.LayoutParams layoutParams;
    /**
     * Hold the most recent distance and fare received by broadcast; they are only written here.
     */
    private double totalDistance = 0.0,totalFare=0.0;
    public Settings2 settings;
    private TextView timeText;

    public HeadOverlayView(Context context) {
        super(context);
        this.context = context;

        // Inflate the layout and get a reference to the root view
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the root's own layout parameters are dropped and the
        // window uses layoutParams instead.
        rootView = inflater.inflate(R.layout.head, null);
        // Must be created before setupViews, which reads the "headername" setting for the header
        // text.
        settings = new Settings2(getContext(), "SyrazoQuarotec");
        // Set up the views in the layout
        setupViews();
        try {
            // A LocalBroadcastManager receiver only gets intents sent through
            // LocalBroadcastManager in this process; a failed registration is silently ignored.
            IntentFilter filter = new IntentFilter("com.syrazo.taximetter.quarotec.front");
            LocalBroadcastManager.getInstance(context).registerReceiver((statusReceiver), filter);
        } catch (Exception e) {
        }
    }

    /**
     * Starts a trip service only when neither the OBD nor the fused GPS service is running: the
     * OBD service when settings.isOdb() is true, otherwise the fused GPS service.
     */
    private void startTaxiService() {
        Settings2 settings = new Settings2(this.context, "SyrazoQuarotec");

        if (!isTaxiServiceRunning(context) && settings.isOdb()) {
            StringPairHelper.handleFirst("TaxiBroadcast", "START OBD SERVICE");
            Intent serviceIntent = new Intent(context.getApplicationContext(), OBDService.class);

            // Started as a foreground service, which must call startForeground soon after starting
            // or the system stops it.
            ContextCompat.startForegroundService(context, serviceIntent);
        } else if (!isTaxiServiceRunning(context) && !settings.isOdb()) {
            Intent serviceIntent = new Intent(context.getApplicationContext(), FusedGPSService.class);
            ContextCompat.startForegroundService(context, serviceIntent);
        }


    }

    /**
     * TYPE_APPLICATION_OVERLAY windows need the permission to draw over other apps.
     * FLAG_NOT_FOCUSABLE lets key input reach the app underneath while the panel still receives
     * touches.
     */
    private void setupViews() {

        // Set up the layout parameters for the overlay view
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        layoutParams.gravity = Gravity.TOP;

        // Add the overlay view to the window
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The panel becomes visible as soon as this call returns, before the listeners below are
        // set.
        windowManager.addView(rootView, layoutParams);

        collapsedLayout = rootView.findViewById(R.id.layoutCollapsed);
        expandedLayout = rootView.findViewById(R.id.layoutExpanded);

        expandedLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                collapsedLayout.setVisibility(View.VISIBLE);
                expandedLayout.setVisibility(View.GONE);
            }
        });

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TextView h = rootView.findViewById(R.id.header);
        try {
            // The header shows the saved "headername" setting, falling back to the app_name
            // string; any exception leaves the layout's text.
            h.setText(this.settings.getStringOr("headername", context.getString(R.string.app_name)));
        } catch (Exception e) {
            String s = e.toString();
        }



        AppCompatImageButton smallbtn = rootView.findViewById(R.id.smallbutton);
        smallbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Stops the head display service; that service's own shutdown is not in this
                    // class.
                    Intent serviceIntent = new Intent(context, HeadDisplayService.class);
                    context.stopService(serviceIntent);
                } catch (Exception e) {

                }
            }
        });
        AppCompatImageButton smallbtn2 = rootView.findViewById(R.id.smallbutton2);
        smallbtn2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                collapsedLayout.setVisibility(View.GONE);
                expandedLayout.setVisibility(View.VISIBLE);
            }
        });
        AppCompatImageButton backbutton = rootView.findViewById(R.id.backbutton);
        backbutton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent serviceIntent = new Intent(context, QuarotecMainActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that
                    // is not an activity.
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    context.startActivity(serviceIntent);
                } catch (Exception e) {
                    Log.e("HEADLAYER", e.toString());
                }
                // In its own try, so the head service is still stopped if opening the activity
                // failed.
                try {
                    if (isHeadServiceRunning(context)) {
                        Intent serviceIntent = new Intent(context, HeadDisplayService.class);
                        context.stopService(serviceIntent);
                    }
                } catch (Exception e) {

                }


            }
        });
        Button startService = rootView.findViewById(R.id.bigStartButton);
        startService.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startTaxiService();
            }
        });

        LinearLayout buttons = (LinearLayout) rootView.findViewById(R.id.buttons);

        // The start buttons are shown only when no trip service runs; otherwise they keep the
        // visibility set in the layout.
        if (isTaxiServiceRunning(context))
            ;
        else
            buttons.setVisibility(View.VISIBLE);

        timeText = rootView.findViewById(R.id.timeBtxt);
        // Set touch listener to move the overlay view
        FrameLayout layout = (FrameLayout) rootView.findViewById(R.id.main);
        // Drag: ACTION_DOWN records the window position and the raw screen touch point, and each
        // ACTION_MOVE sets the position to the start plus the finger's raw offset. Example: window
        // at (100, 200), touch down at (50, 60), finger at (80, 40) gives (130, 180). Raw
        // coordinates are used because view-relative ones would shift as the window itself moves.
        layout.setOnTouchListener(new OnTouchListener() {
            private int startX, startY;
            private float touchX, touchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            startX = layoutParams.x;
                            startY = layoutParams.y;
                            touchX = event.getRawX();
                            touchY = event.getRawY();
                            return true;
                        case MotionEvent.ACTION_UP:
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            int deltaX = (int) (event.getRawX() - touchX);
                            int deltaY = (int) (event.getRawY() - touchY);
                            layoutParams.x = startX + deltaX;
                            layoutParams.y = startY + deltaY;
                            windowManager.updateViewLayout(rootView, layoutParams);
                            return true;
                        default:
                            return false;
                    }
                } catch (Exception e) {
                    Log.e("HeadDisp", e.toString());
                }
                return false;
            }
        });

        LinearLayout layoutEx = (LinearLayout) rootView.findViewById(R.id.layoutExpanded);
        // Same drag handling on the expanded layout, except ACTION_UP collapses it, so lifting the
        // finger, even after a drag, switches back to the collapsed view.
        layoutEx.setOnTouchListener(new OnTouchListener() {
            private int startX, startY;
            private float touchX, touchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        startX = layoutParams.x;
                        startY = layoutParams.y;
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        collapsedLayout.setVisibility(View.VISIBLE);
                        expandedLayout.setVisibility(View.GONE);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int deltaX = (int) (event.getRawX() - touchX);
                        int deltaY = (int) (event.getRawY() - touchY);
                        layoutParams.x = startX + deltaX;
                        layoutParams.y = startY + deltaY;
                        windowManager.updateViewLayout(rootView, layoutParams);
                        return true;
                    default:
                        return false;
                }
            }
        });
    }


    /**
     * Any broadcast on the action, even one without extras, hides the start buttons.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Bundle b = intent.getExtras();
            LinearLayout buttons = (LinearLayout) rootView.findViewById(R.id.buttons);
            buttons.setVisibility(View.GONE);
            if (b != null) {

                if (b.containsKey("time")) {

                    try {
                        String tm = b.getString("time");
                        // A failing time update is ignored so that the distance or fare in the
                        // same broadcast is still applied.
                        setTimeEl(tm);
                    } catch (Exception e) {
                    }
                }


                try {
                    updateFromBroadcast(b);
                } catch (Exception e) {
                    Log.e("HEADRECEIVE", e.toString());
                }

            }
        }
    };

    /**
     * Distance takes precedence: a bundle holding both "obddistance" and "obdfare" updates only
     * the distance. Distance is shown with one decimal and fare with two, in the default locale,
     * so 12.345 becomes "12.3" and 7.5 becomes "7.50".
     */
    private void updateFromBroadcast(Bundle b) {

        if (b.containsKey("obddistance")) {

            double obddistance = b.getDouble("obddistance");
            String data = "HEAD Got DISTANCE:" + obddistance;

            String data2 = "HEAD Got DISTANCE km:" + obddistance;

            totalDistance = Double.valueOf(obddistance);

            TextView txt = (TextView) rootView.findViewById(R.id.distanceBtxt);
            txt.setText(String.format("%.1f", obddistance));

            if (settings.isMetric()) {
                txt.setText(String.format("%.1f", obddistance));
            } else {
                txt.setText(String.format("%.1f", obddistance));
            }

        } else if (b.containsKey("obdfare")) {

            totalFare = b.getDouble("obdfare");
            TextView txt = (TextView) rootView.findViewById(R.id.fareBtxt);
            txt.setText(String.format("%.2f", totalFare));
            String data = "GET FACE! " + totalFare;


        }
    }


    /**
     * getRunningServices reports only the app's own services on newer Android versions, which is
     * enough to find this app's service. Any exception counts as not running.
     */
    private boolean isHeadServiceRunning(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (HeadDisplayService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * True when either the OBD service or the fused GPS service is listed; both mean a trip
     * service is active.
     */
    private boolean isTaxiServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (OBDService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
            if (FusedGPSService.class.getName().equals(service.service.getClassName())) {
                return true;
            }


        }
        StringPairHelper.handleFirst("TaxiBroadcast", "TaxiBroadcast Service NOT running");
        return false;
    }

    public void removeOverlay() {
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(statusReceiver);
        } catch (Exception e) {
        }
        // removeView throws if the view is no longer attached, so this is meant to be called once
        // per overlay.
        windowManager.removeView(rootView);
    }

    /**
     * timeText is set in setupViews; the null check covers calls before that lookup or when the
     * layout has no such view.
     */
    public void setTimeEl(String s) {
        if (timeText != null)
            timeText.setText(s);

    }
}
