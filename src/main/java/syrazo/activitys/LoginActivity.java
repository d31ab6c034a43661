/*
 * Signs a device into a fleet account and binds it to that fleet's cloud settings, using either an
 * email and password or a scanned QR payload. onCreate wires the buttons and starts an initial
 * sync. The login button calls login, whose success response feeds connectFleet, and the scan
 * button launches a scanner whose result reaches onActivityResult and then connectFleetFromQr.
 * Both connect paths ask a licence-check endpoint for "count" and "used", and only when a seat is
 * free do they store fleet id, url, key and name in the shared "SyrazoQuarotec" preferences, call
 * syncFleetWithServer and open the main screen. Every failure inside those two methods blanks the
 * four keys instead.
 */
package syrazo.activitys;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import com.syrazo.trippi.quarotec.R;

import app.quarotec.sync.RestPostTask;
import app.prefs.RequestQueueHolder;
import app.prefs.Settings2;
import app.util.AppUtils2;
import app.util.DeviceInfo;

import syrazo.taximetter.QuarotecMainActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RestPostTask.PostListener so syncWithServer can hand this activity to RestPostTask as
 * its callback; the callback, onDone, ignores what it receives.
 */
public class LoginActivity extends AppCompatActivity implements RestPostTask.PostListener {

    /**
     * These view references are bound in onCreate after setContentView and stay null before that,
     * so the callbacks below assume onCreate has already run.
     */
    private EditText emailField;
    private EditText passwordField;
    private ProgressBar progressBar;
    private AppCompatButton signupButton;
    private AppCompatButton loginButton;
    private AppCompatButton resetPasswordButton;
    private TextView errorMessageView;


//Quarotec apikey
    private final String apiKey = "YOUR_API_KEY";

    /**
     * Posts the credentials as a JSON body of the form {"email": user, "password": password} with
     * the headers from getHeaders. The caller has already shown progressBar, and both Volley
     * callbacks hide it again. A successful response is passed on to connectFleet, which runs the
     * licence check.
     */
    private void login(String user, String password) {


        Settings2 Settings2 = new Settings2(getBaseContext(), "SyrazoQuarotec");


        Map<String, String> postParams = new HashMap<>();
        postParams.put("email", user);
        postParams.put("password", password);

        JSONObject jsonObject = new JSONObject(postParams);
        jsonObject.toString();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, "https://app.vendor.example/api_ci/login_api_ci", jsonObject,new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                response.toString();

                try {
                    // When field_errors is positive, "fieldErrors" holds a nested JSON object
                    // stored as a string, so it is parsed a second time before its "error" value
                    // is read. Any missing key makes getInt or getString throw, and the catch
                    // below then shows the generic login error toast.
                    if (response.getInt("field_errors") > 0) {


                        String jsonString = response.getString("fieldErrors");
                        JSONObject JSON = new JSONObject(jsonString);

                        String error_code = JSON.getString("error");

                        String error = "";
                        // The code is matched by substring, and the checks run in the order 71,
                        // 74, 29, so the first match wins. For example, "error_74" selects
                        // account_not_actived, and showError then displays "<that text>
                        // (error_74)". Any unrecognised code falls back to error_login.
                        if(error_code.contains("error_71")){error = getString(R.string.username_invalid);}
                        else if(error_code.contains("error_74")){error = getString(R.string.account_not_actived);}
                        else if(error_code.contains("error_29")){error = getString(R.string.password_error);}
                        else {error = getString(R.string.error_login);}


                        // Every branch above assigns a resource string, so this guard passes
                        // whenever that string is longer than one character.
                        if(error.length() > 1) {
                            showError(error, error_code);
                        }
                   } else {

                        // KIRJAUDU ONNISTUI JA VALITTU LAITE ALKAA OLLA YHTEYDESSÄ KLOUDEEEN!
                        if (response.getInt("field_errors") == 0 && response.getInt("success") == 1)
                        {

                            // A login only succeeds when field_errors is 0 and success is 1. Any
                            // other combination does nothing beyond hiding the spinner. All four
                            // keys must be present, otherwise the JSONException goes to the catch
                            // and the generic toast.
                            String key = response.getString("api");
                            String fleetid = response.getString("fleet");
                            String fleeturl = response.getString("url");
                            String fleetname = response.getString("name");

                            connectFleet(key, fleetid, fleeturl, fleetname);
                        }

                    }

                } catch (Exception e)
                {
                    Log.e("LOGIN", e.toString());
                    showToast(getString(R.string.error_login));
                }


                // The catch does not return, so the spinner is hidden after success, after a field
                // error and after a parse exception.
                progressBar.setVisibility(View.INVISIBLE);

            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // On a network or HTTP failure the spinner is hidden, but the user gets no message
                // here.
                progressBar.setVisibility(View.INVISIBLE);
            }
        })
        {/** Passing some request headers */
    // Replaces Volley's headers so that every login POST carries a JSON content type and sends the
    // apiKey field as the Authorization value.
    @Override
    public Map getHeaders()
    {
        HashMap headers = new HashMap();
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", apiKey);
        return headers;
    }
    };
        // The values are a 5000 ms initial timeout, one retry and a backoff multiplier of 1f, so
        // the retry also waits 5000 ms. In the worst case about 10 s pass before onErrorResponse
        // runs.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1f));

        // The request goes to the shared queue from RequestQueueHolder, and Volley delivers both
        // listeners on the main thread, which lets them touch views and show toasts.
        RequestQueueHolder.getInstance(this).addToRequestQueue(jsObjRequest);

    }


    /**
     * Connects the fleet read from a QR code.
     *
     * @param json fleet info from the QR code
     */

    private void connectFleetFromQr(JSONObject json)
    {
        // check licence

        final Settings2 settings2= new Settings2(getBaseContext(), "SyrazoQuarotec");

        try
        {



            // The "fleet" value is appended to the query unencoded. If the QR JSON has no "fleet"
            // key, json.get throws here and the outer catch blanks the fleet settings.
            String url = "https://app.vendor.example/api/v3.1/drivers/lischeck.php?id=" + json.get("fleet").toString();


            // The "subs" flag is read once, before the request is sent, and the listener captures
            // it for syncFleetWithServer.
            boolean ajoreitti = settings2.hasTrueValue("subs");
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try
                    {
                        response.toString();
                        int count = response.getInt("count");
                        int used = response.getInt("used");


                        String fleetId = json.get("fleet").toString();
                        String fleetKey = json.get("api").toString();
                        String fleetUrl = json.get("url").toString();

                        // A seat is free only when used is below count. For example, count 5 with
                        // used 4 proceeds, used 5 gives nolis, and count 0 is always refused.
                        if (used < count && count > 0)
                        {

                            // The fleet id, key and url must all be non-empty. The name is stored
                            // blank because this path never reads a name from the QR payload.
                            if (fleetId.length() > 0 && fleetKey.length() > 0 && fleetUrl.length() > 0)
                            {
                                settings2.saveString("fleetid", json.get("fleet").toString());
                                settings2.saveString("fleeturl", json.get("url").toString());
                                settings2.saveString("fleetkey", json.get("api").toString());
                                settings2.saveString("fleetname", "");

                                showToast(getString(R.string.deviceconnected));

                                Log.e("POST", "SET FLEET 2");
                                // The settings are saved before the sync and before the main
                                // screen starts, so both can already read the new fleet. The flags
                                // clear the task, and finish removes this screen, so Back cannot
                                // return to login.
                                syncFleetWithServer(fleetId, ajoreitti, "LOGIN");

                                showToast(getString(R.string.welcome));
                                Intent intent = new Intent(getApplicationContext(), QuarotecMainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            } else
                            {
                                // The keys are blanked rather than left as they were, so a
                                // half-valid fleet never stays stored.
                                settings2.saveString("fleetid", "");
                                settings2.saveString("fleetkey", "");
                                settings2.saveString("fleeturl", "");
                                settings2.saveString("fleetname", "");

                                showToast(getString(R.string.lisensesetfails));

                                Log.e("POST", "SET FLEET 1");

                            }

                        } else
                            {
                                settings2.saveString("fleetid", "");
                                settings2.saveString("fleetkey", "");
                                settings2.saveString("fleeturl", "");
                                settings2.saveString("fleetname", "");

                                showToast(getString(R.string.nolis));


                                Log.e("POST", "SET FLEET 1");

                            }



                    } catch (Exception v)
                    {
                        // This catch is reached when "count", "used" or one of the QR fields is
                        // missing or not of the expected type.
                        settings2.saveString("fleetid", "");
                        settings2.saveString("fleetkey", "");
                        settings2.saveString("fleeturl", "");
                        settings2.saveString("fleetname", "");

                        showToast("You dont have any available cloud lisences, please contact to support");
                        Log.e("POST", "SET FLEET 3");
                    }

                    return;

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    Log.e("LISENCE", "VOLLEY ERROR!");

                    // When the licence check fails at network level, the device is left unbound
                    // just as it is when no seat is free.
                    settings2.saveString("fleetid", "");
                    settings2.saveString("fleetkey", "");
                    settings2.saveString("fleeturl", "");
                    settings2.saveString("fleetname", "");

                    showToast("Internet connection error (v.err)");

                    Log.e("POST", "SET FLEET 4");
                }
            });




            // Only the request is queued here; the licence result and every settings change arrive
            // later in the listeners above.
            RequestQueueHolder.getInstance(this).addToRequestQueue(jsObjRequest);
            RequestQueueHolder.getInstance(this).getRequestQueue();



        }
        catch (Exception ex)
        {
            // This catch handles exceptions thrown while the request is being built, such as a
            // missing "fleet" key, and it clears the settings in the same way as the listener
            // failures.
            Log.e("LISENCE", ex.toString());

            settings2.saveString("fleetid", "");
            settings2.saveString("fleetkey", "");
            settings2.saveString("fleeturl", "");
            settings2.saveString("fleetname", "");

            showToast("You dont have any available cloud lisences, please contact to support");

        }



    }


    /**
     * Checks the fleet's licences and connects the device to the fleet.
     */

    private void connectFleet(String key, String fleetid, String url, String name)
    {


        // The listener closures below read these final copies of the parameters, which come from
        // the login response.
        final String servKey = key;
        final String servId = fleetid;
        final String servUrl = url;
        final String servName = name;

        // check licence

        final Settings2 settings2= new Settings2(getBaseContext(), "SyrazoQuarotec");

        try
        {

            // This is the same licence-check endpoint the QR path uses, keyed by the fleet id from
            // the login response.
            final String url2 = "https://app.vendor.example/api/v3.1/drivers/lischeck.php?id=" + servId;


            boolean ajoreitti = settings2.hasTrueValue("subs");
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url2, null,new Response.Listener<JSONObject>() {

               @Override
               public void onResponse(JSONObject response) {
                   try
                   {
                       response.toString();
                       int count = response.getInt("count");
                       int used = response.getInt("used");

                       // This is the same seat rule as the QR path, for example count 3 with used
                       // 2 passes and used 3 fails.
                       if (used < count && count > 0)
                       {

                           if (servId.length() > 0 && servKey.length() > 0 && servUrl.length() > 0)
                           {
                               settings2.saveString("fleetid", servId);
                               settings2.saveString("fleeturl", servUrl);
                               settings2.saveString("fleetkey", servKey);
                               // Unlike the QR path, this path also stores the fleet name returned
                               // by the login API.
                               settings2.saveString("fleetname", servName);

                               showToast("You device is now connected to cloud!");

                               Log.e("POST", "SET FLEET 2");
                                // The device must already be bound before the sync, because
                                // syncFleetWithServer sends the fleet id together with the app
                                // signature hash.
                                syncFleetWithServer(servId, ajoreitti, "LOGIN");

                               showToast(getString(R.string.welcome));
                               Intent intent = new Intent(getApplicationContext(), QuarotecMainActivity.class);
                               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                               startActivity(intent);
                               finish();
                           } else
                           {
                               settings2.saveString("fleetid", "");
                               settings2.saveString("fleetkey", "");
                               settings2.saveString("fleeturl", "");
                               settings2.saveString("fleetname", "");

                               showToast(getString(R.string.lisensesetfails));

                               Log.e("POST", "SET FLEET 1");

                           }

                       } else
                       {
                           // With no free seat, all four fleet keys are blanked, so any fleet that
                           // was stored earlier is dropped as well.
                           settings2.saveString("fleetid", "");
                           settings2.saveString("fleetkey", "");
                           settings2.saveString("fleeturl", "");
                           settings2.saveString("fleetname", "");

                           showToast(getString(R.string.nolis));


                           Log.e("POST", "SET FLEET 1");

                       }



                   } catch (Exception v)
                   {
                       settings2.saveString("fleetid", "");
                       settings2.saveString("fleetkey", "");
                       settings2.saveString("fleeturl", "");
                       settings2.saveString("fleetname", "");

                       showToast("You dont have any available cloud lisences, please contact to support");
                       Log.e("POST", "SET FLEET 3");
                   }

                   return;

               }
           }, new Response.ErrorListener() {
               @Override
               public void onErrorResponse(VolleyError error) {

                   Log.e("LISENCE", "VOLLEY ERROR!");

                   // A network failure on the licence check unbinds the device in the same way as
                   // a refused licence.
                   settings2.saveString("fleetid", "");
                   settings2.saveString("fleetkey", "");
                   settings2.saveString("fleeturl", "");
                   settings2.saveString("fleetname", "");

                   showToast("Internet connection error (v.err)");

                   Log.e("POST", "SET FLEET 4");
               }
           });




                 // The request is sent asynchronously; this method returns before the licence
                 // answer arrives.
                 RequestQueueHolder.getInstance(this).addToRequestQueue(jsObjRequest);
                 RequestQueueHolder.getInstance(this).getRequestQueue();



        }
         catch (Exception ex)
         {
             // This outer catch covers failures while the request is being built and applies the
             // same cleanup as the listener failures.
             Log.e("LISENCE", ex.toString());

               settings2.saveString("fleetid", "");
               settings2.saveString("fleetkey", "");
               settings2.saveString("fleeturl", "");
               settings2.saveString("fleetname", "");

               showToast("You dont have any available cloud lisences, please contact to support");

         }



    }


    /**
     * Returns the application's signature.
     *
     * @return signature
     */
    private String getAppSignature() {
        // Reads the signing certificates of the running package if it is one of three known names,
        // and otherwise falls back to a fixed default package name. Each certificate is hashed
        // with SHA1 and Base64-encoded. Base64.DEFAULT wraps the output and ends it with a
        // newline.
        String apkName = this.getPackageName();

        PackageInfo packageInfo;
        String signData = "";
        try {
            if (apkName.contentEquals("com.syrazo.trippilite")) {
                packageInfo = getPackageManager().getPackageInfo("com.syrazo.trippilite",
                        PackageManager.GET_SIGNATURES);
            } else if (apkName.contentEquals("com.syrazo.trippipro")) {
                packageInfo = getPackageManager().getPackageInfo("com.syrazo.trippipro",
                        PackageManager.GET_SIGNATURES);
            } else if (apkName.contentEquals("com.ewooks.quanetro")){
                packageInfo = getPackageManager().getPackageInfo("com.ewooks.quanetro",
                        PackageManager.GET_SIGNATURES);
            } else {
                packageInfo = getPackageManager().getPackageInfo(
                        "com.syrazo.trippi.quarotec",
                        PackageManager.GET_SIGNATURES);
            }


            // Each pass overwrites signData, so when a package has several signatures only the
            // hash of the last one is returned.
            for (Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA1");

                md.update(signature.toByteArray());

                final String currentSignature = Base64.encodeToString(
                        md.digest(),
                        Base64.DEFAULT);
                signData = new String(currentSignature);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            Log.e("name not found", e1.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("exception", e.toString());
        }
        // Any failure is only logged, and the method then returns an empty string, which
        // syncFleetWithServer sends as is.
        return signData;
    }


    /**
     * Shows the error in the inline view, which onCreate starts as GONE, with the server code in
     * parentheses after the text.
     */
    private void showError(String err, String code)
    {
        errorMessageView.setVisibility(View.VISIBLE);
        errorMessageView.setText(err + " (" + code + ")");
    }

    private void showToast(String text)
    {
        // Show a toast
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        // The toast is centred on screen and uses LENGTH_LONG, so longer server messages stay
        // readable.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

     /**
      * Handles the result of the scanner that the scan button starts. The request code must match
      * the value passed to startActivityForResult there.
      */
     @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Qr code!
        if (requestCode == 23984) {



            // The intent is read only on RESULT_OK, because a cancelled result can come back
            // without any data.
            if (resultCode == RESULT_OK) {
                // "SCAN_RESULT" holds the raw scanned text. The code expects that text to be a
                // JSON object with "fleet", "api" and "url" keys.
                final String fleetid = intent.getStringExtra("SCAN_RESULT");
                if (fleetid == null) {

                    String warn_text = "QR result chanceled";
                    showToast(warn_text);
                } else {


                    // Try to connect fleet to cloud server!

                        try {
                            // Text that is not JSON throws JSONException here and is only logged,
                            // so the user sees no feedback in that case.
                            JSONObject JSON = new JSONObject(fleetid);

                            // LOGIN WITH QR CODE WITHOUT USERNAME && PASS
                            connectFleetFromQr(JSON);

                        } catch (JSONException e) {
                            Log.e("QRCODE", e.toString());
                            e.printStackTrace();
                        }

                }
            }

            // A cancelled scan shows the same toast as a scan that returned no text.
            if (resultCode == RESULT_CANCELED) {
                showToast("QR result chanceled");
            }
        }

    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Fixes the screen to portrait, though the sensor may flip it upside down.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);


        // This sync starts before the views are bound; its result only reaches onDone, which does
        // nothing.
        syncWithServer();



        emailField = (EditText) findViewById(R.id.email);
        passwordField = (EditText) findViewById(R.id.password);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        signupButton = (AppCompatButton) findViewById(R.id.btn_signup);
        loginButton = (AppCompatButton) findViewById(R.id.btn_login);
        resetPasswordButton = (AppCompatButton) findViewById(R.id.btn_reset_password);
        errorMessageView = (TextView)findViewById(R.id.errorMessage);

        errorMessageView.setVisibility(View.GONE);



        final Settings2 Settings2 = new Settings2(getApplicationContext(), "SyrazoQuarotec");

        // The signup button is visible only when the "register_active" setting is true under
        // isTrueDefault's rule.
        if (Settings2.isTrueDefault("register_active")) {

            signupButton.setVisibility(View.VISIBLE);
        } else {
            signupButton.setVisibility(View.GONE);
        }

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the registration page in an external browser, with the device id from
                // DeviceInfo passed as the "id" query parameter.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://d3.vendor.example/register/mobile?id=" + DeviceInfo.getDeviceId()));
                startActivity(i);
            }
        });

        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent signUp = new Intent(LoginActivity.this, ResetPasswordActivity.class);
                startActivity(signUp);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String email = emailField.getText().toString();
                final String password = passwordField.getText().toString();

                // An empty email or password stops here, before the spinner is shown, so login is
                // only called with non-empty fields.
                if (TextUtils.isEmpty(email)) {
                    Toast.makeText(getApplicationContext(), "Enter email address!", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(getApplicationContext(), "Enter password!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The spinner is shown here and is hidden only by login's response or error
                // listener.
                progressBar.setVisibility(View.VISIBLE);

                login(email, password);
            }
        });




        Button btn = (Button) findViewById(R.id.readfleet_id);

        btn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                final Settings2 Settings2 = new Settings2(getApplicationContext(), "SyrazoQuarotec");
                boolean integrate_allowed = false;
                // Check app is integrate allowed
                try {
                    // If reading the "integrate" flag throws, the device is treated as not allowed
                    // to scan.
                    integrate_allowed = Settings2.hasTrueValue("integrate");
                } catch (Exception e) {
                    integrate_allowed = false;
                }



                if (integrate_allowed)
                {
                    Intent starter = new Intent(getApplicationContext(), SimpleScannerActivity.class);
                    // This request code is the one onActivityResult checks before it parses the
                    // scanned text.
                    startActivityForResult(starter, 23984);
                } else

                    {
                    String missing = getString(R.string.integrate_not_allowed);
                    showToast(missing);
                }

            }
        });
    }

    /**
     * The result of the initial sync is ignored. syncFleetWithServer passes a null listener
     * instead of this activity.
     */
    @Override
    public void onDone(String key, String msg) {
    }

    /**
     * Starts a RestPostTask that posts the device data from AppUtils2.buildRequestData, with subs
     * false, an empty fleet id, the source "LOGIN" and this activity as listener. Exceptions
     * thrown while building or starting the task are only logged.
     */
    public void syncWithServer() {
        try {

            Log.e("POST", "UPDATE TO SERVER!");
            RestPostTask task = new RestPostTask(this, false, AppUtils2.buildRequestData(getApplicationContext()), this, false, "", "LOGIN");
            task.execute("");
        } catch (Exception e) {
            Log.e("POST", e.toString());
        }
    }

    /**
     * Starts a RestPostTask with the caller's subs flag and fleet id. In the position where
     * syncWithServer passes device data, this passes the app signature hash, and it uses a null
     * listener with the boolean flag set to true. Exceptions thrown while building or starting the
     * task are only logged.
     */
    public void syncFleetWithServer(String fleet, boolean subs, String src) {
        try {
            Log.e("POST", "UPDATE TO SERVER! " +fleet);
            RestPostTask task = new RestPostTask(this, subs, getAppSignature(), null, true, fleet, src);
            task.execute("");
        } catch (Exception e) {
            Log.e("POST", e.toString());
        }
    }

}
