/*
 * Shows a splash screen, syncs feature flags from Firebase Remote Config into the local settings
 * store, and after a fixed delay opens the next screen. The remote config callback and the delayed
 * runnable both use the shared Settings2 store: the callback writes the flags, and the runnable
 * reads them through hasValidAccount, isCloudUserAdmin and the shift keys. The delayed runnable
 * also sends a login update to the server and picks the main, shift login or login screen. Each
 * route clears the task, so the splash is not kept in the back stack.
 */
package syrazo.activitys;

import app.prefs.Settings2;
import app.quarotec.sync.RestPostTask;
import app.util.AppUtils2;
import appconfig.AppConfig;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;

import com.syrazo.trippi.quarotec.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import analytics.AnalyticsInit;

import registry.ServiceRegistry;

import syrazo.taximetter.QuarotecMainActivity;

public class StartUpActivity extends AppCompatActivity implements RestPostTask.PostListener {

    /**
     * How long the splash layout stays up before the routing runnable runs: 4000 ms, or 4 seconds.
     */
    private final int splashDelayMs = 4000;
    /**
     * Filled from the remote config "account_create" flag in the fetch callback and stored as
     * "account_requred". The initial false only lasts until that callback runs.
     */
    public Boolean accountCreate = false;
    public Boolean isFinland = false;

    /**
     * Created in onCreate. Every helper method below reads from it, so none of them may be called
     * before onCreate.
     */
    Settings2 prefs;

    private FirebaseRemoteConfig remoteConfig;

    /**
     * Returns false in one case only: "account_requred" is true, the package is one of the three
     * listed, and the stored "fleetid" has fewer than 2 characters. For example, the default "0"
     * has length 1 and gives false. Every other case, including an exception, ends at one of the
     * return-true lines.
     */
    private boolean hasValidAccount() {
        AppUtils2.initialize(this);

        boolean hasKey = prefs.hasTrueValue("account_requred");

        if (hasKey) {
            String packageName;
            try {
                packageName = getApplicationContext().getPackageName();
                // Only these packages require a fleet id. Any other package passes the account
                // check even when an account is required.
                if (packageName.contentEquals("com.syrazo.trippilite") || packageName.contentEquals("com.syrazo.trippipro") || packageName.contentEquals("com.ewooks.quanetro"))
                {
                    if (prefs.getStringOr("fleetid", "0").length() < 2) {
                        return false;
                    }
                }
            } catch (Exception ex) {
                // An exception is only logged. Control then falls through to return true.
                Log.e("STARTUP", ex.toString());
            }

        } else {
            return true;
        }
        return true;
    }

    /**
     * True only when "clouduseradmin" is set and the fleet id is longer than 2 characters. A
     * two-character id such as "12" passes hasValidAccount but fails this check.
     */
    private boolean isCloudUserAdmin() {
        if (prefs.hasTrueValue("clouduseradmin") && prefs.getStringOr("fleetid", "0").length() > 2) {
            return true;
        }
        return false;
    }

    /**
     * Sends the request data built by AppUtils2 under the method name "LOGIN", with this activity
     * as the listener. Errors from creating or starting the task are only logged.
     */
    public void postUpdateToServer() {
        Log.e("POST", "UPDATE TO SERVER!");

        try {
            RestPostTask rpt = new RestPostTask(this, false, AppUtils2.buildRequestData(getApplicationContext()), this, false, "", "LOGIN");
            rpt.execute("");

        } catch (Exception ex) {
            Log.e("POST", ex.toString());
        }
    }

    /**
     * The post result is ignored, so navigation never waits for the server update.
     */
    @Override
    public void onDone(String methodName, String filePath) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The splash screen has to be installed before super.onCreate for the library to apply its
        // theme.
        SplashScreen.installSplashScreen(this);

        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Created before the remote config fetch is started, because the completion callback
        // writes into it.
        prefs = new Settings2(getBaseContext(), "SyrazoQuarotec");
        AnalyticsInit.start(this);
        ServiceRegistry.getInstance().register(AppConfig.create());

        // Get Remote Config instance.
        remoteConfig = FirebaseRemoteConfig.getInstance();

        // Set the minimum fetch interval.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600).build();
        // Keeps cached remote values for up to 3600 seconds between fetches.
        remoteConfig.setConfigSettingsAsync(configSettings);

        // Set default Remote Config parameter values.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Fetch Remote Config value from server.
        remoteConfig.fetch(0).addOnCompleteListener(this, new OnCompleteListener<Void>() {

            // fetch(0) asks for fresh values whatever the configured interval. The callback is
            // tied to this activity, so it is not delivered after the activity stops.
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // Both branches write the same keys, so a failed fetch still stores the locally
                // available values or the defaults. Only a successful fetch calls activate.
                if (task.isSuccessful()) {
                    accountCreate = remoteConfig.getBoolean("account_create");
                    isFinland = remoteConfig.getBoolean("finland");
                    // "account_requred" is read by hasValidAccount, and "shitlogin_required" is
                    // read by the routing runnable. The key spellings must match those reads
                    // exactly.
                    prefs.setBooleanAsString("account_requred", accountCreate);
                    prefs.setBooleanAsString("finland", isFinland);
                    prefs.setBooleanAsString("register_active", remoteConfig.getBoolean("register_active"));
                    prefs.setBooleanAsString("shitlogin_required", remoteConfig.getBoolean("shiftlogin"));
                    prefs.setBooleanAsString("reverseviagoogle", remoteConfig.getBoolean("reverse_via_gl"));

                    // When the remote flag is off, the local "shiftlogin" setting is also forced
                    // off.
                    if (!remoteConfig.getBoolean("shiftlogin")) {
                        prefs.setBooleanAsString("shiftlogin", false);
                    }
                    if (!remoteConfig.getBoolean("reverse_via_gl")) {
                        prefs.setBooleanAsString("reverseviagoogle", false);
                    }

                    remoteConfig.activate();
                } else {
                    accountCreate = remoteConfig.getBoolean("account_create");
                    isFinland = remoteConfig.getBoolean("finland");
                    prefs.setBooleanAsString("account_requred", accountCreate);
                    prefs.setBooleanAsString("finland", isFinland);
                    prefs.setBooleanAsString("register_active", remoteConfig.getBoolean("register_active"));
                    prefs.setBooleanAsString("shitlogin_required", remoteConfig.getBoolean("shiftlogin"));
                    prefs.setBooleanAsString("reverseviagoogle", remoteConfig.getBoolean("reverse_via_gl"));

                    if (!remoteConfig.getBoolean("shiftlogin")) {
                        prefs.setBooleanAsString("shiftlogin", false);
                    }
                    if (!remoteConfig.getBoolean("reverse_via_gl")) {
                        prefs.setBooleanAsString("reverseviagoogle", false);
                    }
                }
                Log.e("REMOTECFG", "Setting results Account crrate:" + accountCreate);
                Log.e("REMOTECFG", "FINLAND:" + prefs.getBooleanFromStore("finland"));
                Log.e("REMOTECFG", "Register?:" + remoteConfig.getBoolean("register_active"));

            }
        });

        // The splash layout depends on the installed package. Every layout must contain the
        // R.id.version view that is filled below.
        String whichApp = getApplicationContext().getPackageName();
        if (whichApp.contentEquals("com.syrazo.trippilite") || whichApp.contentEquals("com.ewooks.quanetro")) {
            setContentView(R.layout.splashtrip);
        } else if (whichApp.contentEquals("com.syrazo.trippipro")) {
            setContentView(R.layout.splashtrippro);
        } else {
            setContentView(R.layout.splash);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        String version = "v0.00";
        try {
            // The shown text is the version name with a "v" in front, for example "1.4" becomes
            // "v1.4".
            PackageInfo pInfo = getBaseContext().getPackageManager().getPackageInfo(getBaseContext().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ((TextView) findViewById(R.id.version)).setText("v" + version);

        /** Showing splash screen with a timer.
         */
        new Handler().postDelayed(new Runnable() {

            // Using handler with postDelayed called runnable run method

            @Override
            public void run() {

                // Runs once, splashDelayMs after onCreate. By then the remote config callback has
                // usually, but not surely, written its flags.
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("splash_ready", null);

                // The update is posted each time the splash ends, before any screen is chosen.
                postUpdateToServer();

                String packageName = getApplicationContext().getPackageName();
                // This package always goes straight to the main activity, without any account or
                // shift check.
                if (packageName.contentEquals("com.syrazo.trippi.quarotec")) {
                    Intent i = new Intent(StartUpActivity.this, QuarotecMainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    startActivity(i);

                } else {
                    // A shift that is already running, together with a valid account, goes
                    // directly to the main screen.
                    if (prefs.hasTrueValue("shiftrun") && hasValidAccount()) {
                        Intent i = new Intent(StartUpActivity.this, QuarotecMainActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        startActivity(i);

                    } else {

                        // For admins with a valid account, the shift login setting decides between
                        // the shift login screen and the main screen.
                        final boolean shiftLoginRequired = prefs.hasTrueValue("shitlogin_required");
                        if (hasValidAccount() && isCloudUserAdmin() && shiftLoginRequired) {
                            Intent i = new Intent(StartUpActivity.this, ShiftLoginActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            startActivity(i);
                        } else if (hasValidAccount() && isCloudUserAdmin() && !shiftLoginRequired) {
                            Intent i = new Intent(StartUpActivity.this, QuarotecMainActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            startActivity(i);
                        }

                        // Non-admins go to login when the account check fails and to the main
                        // screen otherwise. This block never runs for admins, so it cannot start a
                        // second screen after the branches above.
                        if (!isCloudUserAdmin()) {
                            if (hasValidAccount() == false) {
                                // The update is posted a second time just before the login screen
                                // opens.
                                postUpdateToServer();
                                Intent ii = new Intent(StartUpActivity.this, LoginActivity.class);
                                ii.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                startActivity(ii);
                            } else {
                                Intent ii = new Intent(StartUpActivity.this, QuarotecMainActivity.class);
                                ii.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                startActivity(ii);
                            }
                        }
                    }
                }

            }
        }, splashDelayMs);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, so the count includes returns to this screen as well as the
        // first open.
        FirebaseAnalytics.getInstance(this).logEvent("main_startup_screen_opened", null);

    }

}
