/*
 * Connects to CarAppService the way a car host does, through the ICarApp binder, then drives the
 * meter screen it shows. The start/stop action starts and stops FusedGPSService and switches the
 * title and label between free and running. Meter broadcasts reach the grid items, and with no
 * shift running a start only asks the host for a toast. The host side is three binder objects:
 * DONE fails on any failed call, APP_HOST records toasts and ignores the rest, and HOST hands out
 * APP_HOST only for the app service. Screens are read through top(), which idles the main looper
 * first so that posted work has run.
 */
package syrazo.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.Location;

import androidx.car.app.CarContext;
import androidx.car.app.FailureResponse;
import androidx.car.app.HandshakeInfo;
import androidx.car.app.ICarApp;
import androidx.car.app.IAppHost;
import androidx.car.app.ICarHost;
import androidx.car.app.IOnDoneCallback;
import androidx.car.app.ISurfaceCallback;
import androidx.car.app.OnDoneCallback;
import androidx.car.app.ScreenManager;
import androidx.car.app.model.Action;
import androidx.car.app.model.GridItem;
import androidx.car.app.model.GridTemplate;
import androidx.car.app.model.Item;
import androidx.car.app.serialization.Bundleable;
import androidx.car.app.serialization.BundlerException;
import androidx.car.app.versioning.CarAppApiLevels;

import com.syrazo.trippi.quarotec.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.prefs.Settings2;
import broadcast.BroadcastHelper;
import syrazo.taximetter.gps.FusedGPSService;

@RunWith(RobolectricTestRunner.class)
public class TaxiScreenTest {

    /** A car host's answers to the app: nothing to check, the host only waits. */
    private static final IOnDoneCallback DONE = new IOnDoneCallback.Stub() {
        @Override
        public void onSuccess(Bundleable response) {
        }

        @Override
        public void onFailure(Bundleable response) {
            try {
                throw new AssertionError("car app call failed: " + ((FailureResponse) response.get()).getStackTrace());
            } catch (BundlerException e) {
                throw new AssertionError(e);
            }
        }
    };

    /** The toasts the car host was asked to show. */
    private static final List<CharSequence> TOASTS = new ArrayList<>();

    /** A car host's app service: it shows toasts and redraws on request. */
    private static final IAppHost APP_HOST = new IAppHost.Stub() {
        @Override
        public void invalidate() {
        }

        @Override
        public void showToast(CharSequence text, int duration) {
            TOASTS.add(text);
        }

        @Override
        public void setSurfaceCallback(ISurfaceCallback callback) {
        }

        @Override
        public void sendLocation(Location location) {
        }

        @Override
        public void showAlert(Bundleable alert) {
        }

        @Override
        public void dismissAlert(int id) {
        }

        @Override
        public Bundleable openMicrophone(Bundleable request) {
            return null;
        }
    };

    /** A car host with the app service only. */
    private static final ICarHost HOST = new ICarHost.Stub() {
        @Override
        public void startCarApp(Intent intent) {
        }

        @Override
        public android.os.IBinder getHost(String type) {
            // Any other service type gets null.
            return CarContext.APP_SERVICE.equals(type) ? APP_HOST.asBinder() : null;
        }

        @Override
        public void finish() {
        }
    };

    /**
     * Set by connect(); top() reads the current session from it, so connect must run before top.
     */
    private CarAppService service;

    /** Connects as a car host does: bind, handshake, create, start and resume the app. */
    private GridTemplate connect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a debug build lets any host in
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The service is only created; its binder comes from onBind with the library's
        // SERVICE_INTERFACE action.
        service = Robolectric.buildService(CarAppService.class).create().get();
        ICarApp car = ICarApp.Stub.asInterface(service.onBind(new Intent(CarAppService.SERVICE_INTERFACE)));
        // The calls follow a host's order of handshake, create, start and resume, each reporting
        // through DONE. The handshake gives a host package and the latest API level.
        car.onHandshakeCompleted(Bundleable.create(new HandshakeInfo("com.google.android.projection.gearhead",
                CarAppApiLevels.getLatest())), DONE);
        car.onAppCreate(HOST, new Intent(), app.getResources().getConfiguration(), DONE);
        car.onAppStart(DONE);
        car.onAppResume(DONE);
        // Lets the lifecycle work the calls above posted to the main thread run before the first
        // template is read.
        ShadowLooper.idleMainLooper();
        return top();
    }

    private GridTemplate top() {
        ShadowLooper.idleMainLooper();
        ScreenManager screens = service.getCurrentSession().getCarContext().getCarService(ScreenManager.class);
        // Casts the top screen's template; any template other than a GridTemplate would throw
        // ClassCastException.
        return (GridTemplate) screens.getTop().onGetTemplate();
    }

    /** Taps the screen's start/stop action, as the car's display does. */
    private static void click(GridTemplate template) {
        // The first action in the strip is the start/stop one. The empty OnDoneCallback ignores
        // the click's delivery result, and idling afterwards makes the click handler's work finish
        // before the call returns.
        Action action = template.getActionStrip().getActions().get(0);
        action.getOnClickDelegate().sendClick(new OnDoneCallback() {
        });
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startAndStopTheMeterFromTheCar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings2 settings = new Settings2(app, "SyrazoQuarotec");
        // taximode and shiftrun are stored before connecting, so the first screen shows taxi_free
        // with Start.
        settings.setBooleanAsString("taximode", true);
        settings.setBooleanAsString("shiftrun", true);

        GridTemplate free = connect();
        assertEquals(app.getString(R.string.taxi_free), free.getTitle().toString());
        assertEquals("Start", free.getActionStrip().getActions().get(0).getTitle().toString());

        click(free);
        // The start click goes through the application, so getNextStartedService sees
        // FusedGPSService start.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FusedGPSService.class.getName(), started.getComponent().getClassName());
        GridTemplate running = top();
        assertEquals(app.getString(R.string.taxi_on_reserver), running.getTitle().toString());
        assertEquals("Stop", running.getActionStrip().getActions().get(0).getTitle().toString());

        // The meter's distance, fare and clock reach the car screen.
        BroadcastHelper.sendDouble("obddistance", 2.54, app);
        BroadcastHelper.sendDouble("obdfare", 7.8, app);
        BroadcastHelper.sendString("time", "00:01:05", app);
        List<Item> items = top().getSingleList().getItems();
        assertEquals("00:01:05", ((GridItem) items.get(0)).getText().toString());
        assertEquals("2.5", ((GridItem) items.get(1)).getText().toString());
        assertEquals("7.80", ((GridItem) items.get(2)).getText().toString());

        click(top());
        // The stop click stops the same service, and the action returns to Start.
        assertEquals(FusedGPSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Start", top().getActionStrip().getActions().get(0).getTitle().toString());

        // With no shift running, start only tells the driver so.
        settings.setBooleanAsString("shiftrun", false);
        // Turning shiftrun off while stopped makes the click only add the noshift toast; TOASTS
        // must then hold exactly that one entry, and no service start is queued.
        click(top());
        assertEquals(List.of(app.getString(R.string.noshift)), TOASTS);
        assertNull(shadowOf(app).getNextStartedService());
        // Toggles and clock ticks redraw the one meter screen
        assertEquals(1, service.getCurrentSession().getCarContext().getCarService(ScreenManager.class).getStackSize());
    }
}
