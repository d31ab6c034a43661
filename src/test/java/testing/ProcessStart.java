package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import syrazo.taximessage.MyFirebaseMessagingService;

/** Test and start helper: what Android does when the app's process starts, which Robolectric leaves out. */
public final class ProcessStart {

    private ProcessStart() {
    }

    /**
     * Starts the manifest's FirebaseInitProvider, which starts FirebaseApp and with it Firebase
     * Messaging's fetch of the push token. The token reaches the app by a binding to its messaging
     * service, which Robolectric makes only to a service named to it: the manifest's is.
     */
    public static void firebase() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        MyFirebaseMessagingService messaging = Robolectric.buildService(MyFirebaseMessagingService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MyFirebaseMessagingService.class), messaging.onBind(bind));
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.syrazo.trippi.quarotec.firebaseinitprovider");
    }
}
