/*
 * Renders the car-display grid with the elapsed time, distance and fare text read from
 * TaxiSession, plus a title and a single Start/Stop action. Tapping the action either starts an
 * OBD or fused-location foreground service or stops it, and flips the session's running flag. Each
 * path ends in invalidate, so the host asks for a fresh template. TaxiSession also calls
 * onTimeUpdated when a time broadcast arrives. Settings are re-read from "SyrazoQuarotec" on every
 * build and every toggle, so changes to taxi mode or shift state show on the next redraw.
 */
package syrazo.car;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.GridItem;
import androidx.car.app.model.GridTemplate;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.OnClickListener;
import androidx.car.app.model.Template;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.core.text.HtmlCompat;

import com.syrazo.trippi.quarotec.R;

import syrazo.taximetter.gps.FusedGPSService;
import syrazo.taximetter.odb.OBDService;

import java.util.List;

import app.prefs.Settings2;

public class TaxiScreen extends Screen {

    /**
     * Owning session; it supplies every displayed value and the running flag, and this screen also
     * writes that flag.
     */
    private TaxiSession session;
    String time="00:00:00";
    /**
     * Application context used for settings, strings and starting or stopping services.
     */
    private Context context;
    protected TaxiScreen(@NonNull CarContext carContext, TaxiSession session,Context aContext) {
        super(carContext);
        this.session= session;
        context=aContext;
    }

    /**
     * At most one branch acts per call. In taxi mode with no shift running it only shows a toast.
     * Otherwise it starts the OBD service when OBD is configured and not detected, or the fused
     * GPS service when OBD is off and that service is not detected. The caller still marks the
     * session running after a toast, and the next template build clears that flag again.
     */
    private void startQuanetro()
    {
        Settings2 settings = new Settings2(context, "SyrazoQuarotec");
        Boolean taxiMode=settings.hasTrueValue("taximode");

        if (!settings.hasTrueValue("shiftrun") && taxiMode) {
            CarToast.makeText(getCarContext(),getCarContext().getString(R.string.noshift), CarToast.LENGTH_SHORT).show();
        } else if (!isServiceRunning(context,OBDService.class) && settings.isOdb()) {
            Intent serviceIntent = new Intent(context.getApplicationContext(), OBDService.class);
            ContextCompat.startForegroundService(getCarContext(), serviceIntent);
        } else if (!isServiceRunning(context,FusedGPSService.class) && settings.isOdb()==false) {
            Intent serviceIntent = new Intent(getCarContext().getApplicationContext(), FusedGPSService.class);
            ContextCompat.startForegroundService(getCarContext(), serviceIntent);
        }
        refresh();
    }

    /**
     * Scans processes of foreground importance and returns true when any entry in a process's
     * package list equals the class's fully qualified name; a null process list gives false.
     */
    private boolean isServiceRunning(Context aCon, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) aCon.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = manager.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo ei : list) {
                if (ei.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    String name = serviceClass.getName();
                    for (String s : ei.pkgList) {
                        if (s.equals(name))
                            return true;
                    }
                }
            }
        }
        return false;
    }

    private void start() {
        startQuanetro();

        onToggled();
    }

    /**
     * Chooses which service to stop from the current OBD setting.
     */
    private void stop() {
        Settings2 settings = new Settings2(context, "SyrazoQuarotec");
        Boolean taxiMode=settings.hasTrueValue("taximode");
        if (settings.isOdb()==false) {
            Intent serviceIntent = new Intent(context, FusedGPSService.class);
            context.stopService(serviceIntent);
        } else {
            Intent serviceIntent = new Intent(context, OBDService.class);
            context.stopService(serviceIntent);
        }
        refresh();
    }

    /**
     * invalidate makes the host call onGetTemplate again.
     */
    public void refresh()
    {
        invalidate();
    }
    public void onTimeUpdated(String atime)
    {
        Log.d("AUTO","TIME UPDATED SCREEN "+atime);
        invalidate();
    }

    /**
     * Rebuilt on each invalidate: three white-tinted icons, a title, the three-cell grid and the
     * action strip.
     */
    @NonNull
    @Override
    public Template onGetTemplate() {

        IconCompat speed = IconCompat.createWithResource(getCarContext(), R.drawable.basicclock);
        speed.setTintMode(PorterDuff.Mode.SRC_OVER);
        speed.setTint(ContextCompat.getColor(getCarContext(), R.color.White));
        IconCompat distance = IconCompat.createWithResource(getCarContext(), R.drawable.ic_directions_car_black_24dp);
        distance.setTintMode(PorterDuff.Mode.SRC_OVER);
        distance.setTint(ContextCompat.getColor(getCarContext(), R.color.White));
        IconCompat price = IconCompat.createWithResource(getCarContext(), 2131231067);
        price.setTintMode(PorterDuff.Mode.SRC_OVER);
        price.setTint(ContextCompat.getColor(getCarContext(), R.color.White));
        String head="";
        Settings2 settings = new Settings2(this.context,"SyrazoQuarotec");
        Boolean taxiMode=settings.hasTrueValue("taximode");
        // Base title comes from the running flag and is replaced below depending on mode.
        head = session.getRunning()? context.getString(R.string.taxi_on_reserver) : context.getString(R.string.taxi_free);

        // In taxi mode a running shift shows the title in red, while no shift shows the no-shift
        // notice and clears running so the button reads Start. Outside taxi mode the title is the
        // app name.
        if (taxiMode) {
            if (settings.hasTrueValue("shiftrun")) {

                head = "<font color='red'>" + head + "</font>";
            } else {
                head = getCarContext().getString(R.string.noshift);
                session.setRunning(false);
            }
        } else {
            head = getCarContext().getString(R.string.app_name);
        }

        GridItem item1 =
                new GridItem.Builder()

                        .setTitle(getCarContext().getString(R.string.txt_time))
                        .setText(session.getTime())
                        .setImage(new CarIcon.Builder(speed).build(), GridItem.IMAGE_TYPE_ICON)
                        .build();

        GridItem item2 =
                new GridItem.Builder()
                        .setTitle(getCarContext().getString(R.string.txt_distance))
                        .setText(session.getDistanceText())
                        .setImage(new CarIcon.Builder(distance).build(), GridItem.IMAGE_TYPE_ICON)
                        .build();
        GridItem item3 =
                new GridItem.Builder()
                        .setTitle(getCarContext().getString(R.string.txt_fare))
                        .setText(session.getFareText())
                        .setImage(new CarIcon.Builder(price).build(), GridItem.IMAGE_TYPE_ICON)
                        .build();

        ItemList list =
                new ItemList.Builder()
                        .addItem(item1)
                        .addItem(item2)
                        .addItem(item3)
                        .build();

        String htmlText = "<img src='@drawable/basicclock'/> Aika: "+session.getTime()+"<img src='@drawable/ic_directions_car_black_24dp'/> Matka: "+session.getDistanceText()+"<img src='@drawable/another_icon'/> Hinta: "+session.getFareText();
        CharSequence text = HtmlCompat.fromHtml(htmlText, HtmlCompat.FROM_HTML_MODE_COMPACT);

        Action start =
                new Action.Builder()
                        .setTitle(session.getRunning()?"Stop":"Start")
                        .setOnClickListener(
                                new OnClickListener() {
                                    @Override
                                    public void onClick() {

                                        // Read at click time, so a flag changed by broadcasts
                                        // since the last build decides the branch.
                                        boolean running=session.getRunning();
                                        if (running) {
                                            stop();
                                            session.setRunning(false);
                                        } else {
                                            start();
                                            session.setRunning(true);

                                        }
                                        onToggled();
                                    }
                                })
                        .build();


        // Parsed as HTML so the font tag becomes a coloured span in the title.
        CharSequence text2 = HtmlCompat.fromHtml(head, HtmlCompat.FROM_HTML_MODE_COMPACT);
        ActionStrip strip =
                new ActionStrip.Builder()
                        .addAction(start)
                        .build();

        return new GridTemplate.Builder()
                .setTitle(text2)
                .setSingleList(list)
                .setActionStrip(strip)
                .build();


    }

    // Nothing to update after a start/stop toggle.
    private void onToggled() {
    }
}
