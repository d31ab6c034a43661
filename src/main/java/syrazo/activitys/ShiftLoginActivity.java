/*
 * Starts a driver shift after checking an entered PIN against the users stored in UserDatabase.
 * onCreate first fires a background post through sendUpdateToServer. The login button compares the
 * code with every user's PIN, then falls back to a fixed code for an "admin" user with an empty
 * PIN, and last to the value stored under "banicpasswd". On a match, startShift refuses if the
 * "shiftrun" flag is already set. Otherwise it resets the shift settings, records the driver and
 * opens QuarotecMainActivity as a fresh task. Settings are read and written through Settings2
 * instances over the same "SyrazoQuarotec" store.
 */
package syrazo.activitys;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.syrazo.trippi.quarotec.R;

import app.util.AppUtils2;

import syrazo.taximetter.QuarotecMainActivity;

import java.util.ArrayList;
import java.util.List;

import users.UserRecord;
import users.UserDatabase;

import app.quarotec.sync.RestPostTask;
import app.prefs.Settings2;

public class ShiftLoginActivity extends AppCompatActivity implements RestPostTask.PostListener{
    private final String authKey = "YOUR_AUTH_TOKEN";
    private AppCompatButton loginButton;
    private EditText passwordField;
    private TextView errorMessage;
    private ProgressBar progressBar;

    /**
     * getCurrentFocus returns null when no view has focus. The NullPointerException that follows
     * is swallowed, so nothing happens.
     */
    private void hideKeyboard(){
        InputMethodManager inputMethodManager = (InputMethodManager)getApplicationContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        try {
        inputMethodManager.hideSoftInputFromWindow(
                getCurrentFocus().getWindowToken(), 0);
            } catch (Exception ignored) {
        } }

    /**
     * An alert whose only button closes it; the listener does nothing.
     */
    private void showAlert(String title,String text){
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(text)

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })

                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private void showToast(String txt){
        Toast StartMsg = Toast.makeText(this, txt, Toast.LENGTH_LONG);
        StartMsg.setGravity(Gravity.CENTER,0,0);
        StartMsg.show();
    }

    /**
     * A set "shiftrun" flag blocks a new shift. The progress bar that the click handler showed is
     * hidden again, and the user stays on this screen.
     */
    public void startShift(String pwd,String name,int driver_id){
        Settings2 settings = new Settings2(getBaseContext(),"SyrazoQuarotec");
        boolean hasShift = settings.hasTrueValue("shiftrun");

        if(hasShift){
        showToast(getString(R.string.shiftrunning));
        progressBar.setVisibility(View.GONE);
        }else {
            // Clears the previous shift's start, end and break values and resets the seconds
            // counter, so the new shift starts from zero.
            settings.saveString("shiftstart","");
            settings.saveString("shiftend","");
            settings.saveString("shift_breaks","");
            settings.saveString("shift_break_start","");
            settings.saveString("shift_break_end", "");
            settings.saveString("shiftbreak_startdate","");
            settings.setLongPref("shiftseconds",0);
            showToast(getString(R.string.welcome) + " " + name);
            settings.saveString("taxidriver",name);
            settings.setBooleanAsString("shiftlogin",true);
            Intent intent = new Intent(getApplicationContext(), QuarotecMainActivity.class);
            // NEW_TASK together with CLEAR_TASK makes the main activity the root of a fresh task.
            // Back then cannot return to this login screen, which also finishes itself.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Tells QuarotecMainActivity that it was opened to start a shift.
            intent.putExtra("START_VIEW","STARTSHIFT");
            startActivity(intent);
            finish();
        }
    }

    public void sendUpdateToServer(){
        Log.e("POST","UPDATE TO SERVER!");
        try {
            // The post's result comes back through onDone, which is empty, so only exceptions
            // thrown while building or starting the task are noticed, and those are only logged.
            RestPostTask restPostTask = new RestPostTask(ShiftLoginActivity.this,false, AppUtils2.buildRequestData(getApplicationContext()),ShiftLoginActivity.this,false,"","LOGIN");
            restPostTask.execute("");
        }catch (Exception e){
            Log.e("POST",e.toString());
        }
    }

    @Override
    public void onActivityResult(int type, int code, Intent intent) {
        super.onActivityResult(type, code, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shift_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // Runs each time the activity is created, before the views are bound, independent of any
        // login attempt.
        sendUpdateToServer();
        passwordField = findViewById(R.id.password);
        progressBar = findViewById(R.id.progressBar);
        loginButton = findViewById(R.id.btn_login);
        errorMessage =  findViewById(R.id.errorMessage);
        errorMessage.setVisibility(View.GONE);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Users are read from the database on every click, so records added since the
                // screen opened are included.
                UserDatabase udb = new UserDatabase(getApplicationContext());
                ArrayList<UserRecord> records = udb.getUsers();
                List<String> emailAddresses = new ArrayList<>();
                String pass = passwordField.getText().toString();
                if (TextUtils.isEmpty(pass)) {
                    String title = getString(R.string.err);
                    String msg = getString(R.string.password_error);
                    showAlert(title,msg);
                }else {
                    boolean isok = false;
                    String ok_password = "";
                    String driver_name = "";
                    int driver_id = 0;
                    // Every record is checked with no early exit. When several records match, the
                    // last match in list order decides the driver name and id.
                    for (UserRecord record : records) {
                        emailAddresses.add(record.getUsername());
                        // contentEquals is an exact, case-sensitive comparison of the whole PIN.
                        if(pass.contentEquals(record.getPin())){
                            isok = true;
                            ok_password = record.getPin();
                            driver_name = record.getUsername();
                            driver_id = record.getId();
                        }
                        // An admin without a password accepts the default code
                        if(record.getUsername().contentEquals("admin") && record.getPin().length() ==0) {
                            if(pass.contentEquals("00000")) {
                                isok = true;
                                ok_password = "00000";
                                driver_name = record.getUsername();
                                driver_id = record.getId();
                            }
                        }
                    }
                    // Only used when no record matched. The entered code is known to be non-empty
                    // here, so an unset or empty stored value can never match.
                    if(isok==false){
                        Settings2 settings = new Settings2(getBaseContext(),"SyrazoQuarotec");
                        String bannicec = settings.getStringOr("banicpasswd", "");
                        if (pass.contentEquals(bannicec)) {
                            isok = true;
                            ok_password = bannicec;
                            driver_name = "admin";
                            driver_id = 0;
                        }
                    }

                    if(isok){
                        // Shown before startShift, which hides it again only when a shift is
                        // already running.
                        progressBar.setVisibility(View.VISIBLE);
                         startShift(ok_password,driver_name,driver_id);
                    }else {
                        String title = getString(R.string.err);
                        String msg = getString(R.string.password_error);
                        showAlert(title, msg);
                    }
                }
            }

        });

    }

    @Override
    public void onDone(String code, String path) {

    }

}
