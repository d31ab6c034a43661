/*
 * Entry point for the car host. Debuggable builds accept any host, while release builds accept
 * only hosts in the allow-list array. Each new session is a TaxiSession given the application
 * context.
 */
package syrazo.car;

import android.content.pm.ApplicationInfo;

import androidx.annotation.NonNull;
import androidx.car.app.R;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;

/** Car App Library Service */
public final class CarAppService extends androidx.car.app.CarAppService {

    @NonNull
    @Override
    public HostValidator createHostValidator() {
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
        } else {
            return new HostValidator.Builder(getApplicationContext())
                    .addAllowedHosts(R.array.hosts_allowlist_sample)
                    .build();
        }
    }

    @NonNull
    @Override
    public Session onCreateSession() {
        return new TaxiSession(this,getApplicationContext());
    }
}
