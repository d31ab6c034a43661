/*
 * Holds the state shown by TaxiScreen and keeps it current from local broadcasts on the
 * "com.syrazo.taximetter.quarotec.front" action. The receiver is registered in the constructor and
 * unregistered when the session's lifecycle is destroyed. A broadcast may carry a time, which is
 * stored and forwarded to the screen at once, and one distance, fare or state value, which
 * handleBundle applies. Only the time triggers a redraw; distance and fare text wait for the next
 * invalidate.
 */
package syrazo.car;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.prefs.Settings2;

public final class TaxiSession extends Session {
    private CarAppService service;
    private TaxiScreen screen;
    private Context context;
    private double distance=0;
    private double fare=0;
    public Settings2 settings;
    private String time="00:00:00";
    private String distanceText ="00.00";
    private String fareText ="00,00";
    /**
     * Set by the screen's toggle, set to true by any distance broadcast, and cleared by a
     * "saveready" state.
     */
    public Boolean running=false;

    public String getFareText()
    {
        return  fareText;
    }

    public String getDistanceText()
    {
        return distanceText;
    }


    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                if (bundle.containsKey("time")) {
                    try {
                        time = bundle.getString("time");
                        Log.d("AUTO","TIME:"+time);
                        screen.onTimeUpdated(time);
                    } catch (Exception ex) {

                    }
                }




                try {
                    handleBundle(bundle);
                } catch(Exception xr)
                {
                    Log.e("AUTO", xr.toString());
                }

            }
        }
        };

    /**
     * Keys are checked in priority order and only the first present one is applied; e.g. a bundle
     * with obddistance 12.345 and obdfare gives distanceText "12.3", and the fare is ignored.
     * String.format uses the default locale, so a fare of 8.5 becomes "8,50" where the comma is
     * the decimal separator.
     */
    private void handleBundle(Bundle bundle)
    {

        if (bundle.containsKey("obddistance")) {
            running=true;

            distance = bundle.getDouble("obddistance");
            Log.d("AUTO","HEAD Got DISTANCE:"+distance);
            Log.d("AUTO","HEAD Got DISTANCE km:"+distance);
            distanceText =String.format("%.1f",distance);
        } else if (bundle.containsKey("obdfare")) {
            fare = bundle.getDouble("obdfare");
            fareText =String.format("%.2f",fare);
            Log.d("AUTO","GET FACE! "+fare);
        } else  if (bundle.containsKey("state")) {
                if (bundle.getString("state").compareTo("saveready")==0) {
                    running=false;
                }
        }
    }

    public Boolean getRunning() {
        return running;
    }

    public String getTime() {
        return time;
    }

    public void setRunning(Boolean aRunning) {
        running=aRunning;
    }


    /**
     * The screen is created once here, so onCreateScreen always returns this same instance;
     * receiver registration failures are swallowed.
     */
    protected  TaxiSession(@NonNull CarAppService service,Context aContext) {
        context=aContext;
        this.service=service;
        this.screen = new TaxiScreen(getCarContext(),this,context);
        settings=new Settings2(context,"SyrazoQuarotec");
        try {
            IntentFilter filter = new IntentFilter("com.syrazo.taximetter.quarotec.front");
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
            getLifecycle().addObserver(new DefaultLifecycleObserver() {
                @Override
                public void onDestroy(@NonNull LifecycleOwner owner) {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
                }
            });
        } catch(Exception ex)
        {

        }
    }


    @NonNull
    @Override
    public Screen onCreateScreen(@NonNull Intent intent) {
        return screen;
    }
}
