/*
 * Asks a backend to send a password-reset email for the address the user enters. The reset button
 * rejects a blank address, calls requestPasswordReset and shows the progress bar. The request
 * POSTs {"email": ...} as JSON with an Authorization header. Its response listener either shows an
 * error through showError or hides the field and tells the user to check their email. Both
 * listeners hide the progress bar.
 */
package syrazo.activitys;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.syrazo.trippi.quarotec.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.prefs.RequestQueueHolder;
import app.prefs.Settings2;

public class ResetPasswordActivity extends AppCompatActivity {

    private EditText email;
    private Button backButton,resetButton;
    private ProgressBar progressBar;
    private TextView errorMessage;
    /**
     * Sent unchanged as the Authorization header of the reset request.
     */
    private String authToken = "YOUR_AUTH_TOKEN";

    private void requestPasswordReset(String useremail) {
        Settings2 settings = new Settings2(getBaseContext(),"SyrazoQuarotec");
        Map<String, String> postParams = new HashMap<>();
        // the POST parameters:
        postParams.put("email", useremail);
        JSONObject jsonObject = new JSONObject(postParams);
        String jsonString = jsonObject.toString();
        Request jsObjRequest = new JsonObjectRequest(Request.Method.POST, "https://app.backend.example/api_ci/reset_pw",
                jsonObject, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                String postTxt = response.toString();

                try {
                    // field_errors must be an integer. If it is missing, getInt throws, and the
                    // catch shows the exception text in the error view.
                    Log.e("STARTUP", "errors:" + response.getInt("field_errors"));
                    String msg = "";
                    if (response.getInt("field_errors") > 0) {
                        // fieldErrors holds JSON as a string, so it is parsed a second time to
                        // read its "error" key.
                        String getFieldError = response.getString("fieldErrors");
                        JSONObject fieldError = new JSONObject(getFieldError);
                        String errCode = fieldError.getString("error");

                        Log.e("STARTUP", errCode);
                        // Codes are matched with contains, so a code embedded in longer text still
                        // maps to its message. The first match in this order wins.
                        if (errCode.contains("error_71")) {
                            msg = getString(R.string.username_invalid);
                        } else if (errCode.contains("error_74")) {
                            msg = getString(R.string.account_not_actived);
                        } else if (errCode.contains("error_29")) {
                            msg = getString(R.string.password_error);
                        } else {
                            Log.e("STARTUP", "SET:" +errCode);
                            // Unknown codes are shown right away with an empty message, which
                            // renders as " (code)".
                            showError("",errCode);
                        }

                        // This is always true inside this branch. Known codes get their mapped
                        // message here, and unknown ones are written again with the same empty
                        // text.
                        if (response.getInt("field_errors") > 0) {
                            showError(msg,errCode);
                        }
                    } else if (response.getInt("field_errors") == 0 && response.getInt("success")==1){
                        email.setVisibility(View.GONE);
                        TextView mesg = findViewById(R.id.main_text);
                        mesg.setText(getString(R.string.check_in_you_email));
                    }

                } catch (Exception e) {
                    postTxt = e.toString();
                    Log.e("STARTUP", postTxt, e);
                    showError("", postTxt);

                }

                // Runs after both the error and the success handling, including after a caught
                // exception.
                progressBar.setVisibility(View.INVISIBLE);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // Network failures only hide the progress bar; no message reaches the user.
                error.printStackTrace();
                progressBar.setVisibility(View.INVISIBLE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", authToken);
                return headers;
            }
        };


        // 5000 ms timeout, one retry, backoff multiplier 1. Volley grows the timeout by timeout ×
        // multiplier, so the retry waits 5000 + 5000 × 1 = 10000 ms.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                1, 1));

        RequestQueueHolder.getInstance(this).addToRequestQueue(jsObjRequest);

    }

    private void showError(String msg,String errCode) {
        errorMessage.setVisibility(View.VISIBLE);
        // Renders as "message (code)". With an empty message it becomes " (code)".
        errorMessage.setText(msg + " ("+errCode+")");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        email = findViewById(R.id.email);
        resetButton = findViewById(R.id.btn_reset_password);
        backButton = findViewById(R.id.btn_back);
        progressBar = findViewById(R.id.progressBar);


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        errorMessage =  findViewById(R.id.errorMessage);
         // Starts hidden. Each new reset attempt hides it again before sending.
         errorMessage.setVisibility(View.GONE);
         resetButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 errorMessage.setVisibility(View.GONE);
                 String userName = email.getText().toString().trim();

                 // The address is trimmed first, so input made only of spaces counts as empty and
                 // no request is sent.
                 if (TextUtils.isEmpty(userName)) {
                     Toast.makeText(getApplication(), "Enter your registered email id",
                             Toast.LENGTH_SHORT)
                             .show();
                     return;
                 }

                 requestPasswordReset(userName);
                 // Volley delivers the response on the main thread after this click handler
                 // returns, so the bar is always shown before any listener can hide it.
                 progressBar.setVisibility(View.VISIBLE);
             }
         });
    }
}
