package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import app.prefs.TripDatabase;

/** Test helper: resets what the app keeps for the whole process between tests of one class. */
public final class Fresh {

    private Fresh() {
    }

    /**
     * TripDatabase and LocalBroadcastManager keep one instance for the process, while each test
     * has its own application: receivers of earlier tests' screens and services must not hear this
     * test's broadcasts. The list of running services outlives a test too; no meter service runs
     * at the start.
     */
    public static void singletons() {
        ReflectionHelpers.setStaticField(TripDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.emptyList());
    }
}
