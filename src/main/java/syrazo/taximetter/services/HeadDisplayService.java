/*
 * Shows a HeadOverlayView for as long as the service lives: the view is created in onCreate and
 * its overlay removed in onDestroy. The service cannot be bound.
 */
package syrazo.taximetter.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.prefs.HeadOverlayView;

public class HeadDisplayService extends Service {
    private HeadOverlayView headView;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("HEADVIEW", "INIT HEAD");
        // A failure creating the overlay is only logged, and headView stays null, so onDestroy
        // skips the removal.
        try {
            if (headView == null) {
                headView = new HeadOverlayView(this);
            }
        } catch (final Exception e) {
            Log.e("HEADVIEW", e.toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (headView != null) {
            headView.removeOverlay();
            headView = null;
        }

    }
}
