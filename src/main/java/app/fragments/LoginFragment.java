/*
 * Presents a login form that passes the credentials to LoginTask and gets the outcome back through
 * onResult as JSON. setupViews creates prefs and reads "logedin" to decide whether the form starts
 * locked with a log-out button or editable with a log-in button. The single button runs login or
 * logout depending on the loggedIn field. A successful "login" reply stores the token, user name
 * and uid, locks the form and closes the fragment. Logout clears the stored credentials right
 * after starting its task, without waiting for the reply. The back key and the skip link also
 * dismiss.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syrazo.trippi.quarotec.R;

import app.mapping.LoginTask;
import app.prefs.Settings2;
import app.util.StringPairHelper;

import org.json.JSONObject;

public class LoginFragment extends Fragment implements LoginTask.LoginCallback {

    /**
     * onQueryFinished is called on every dismiss; onLoggedIn is called only after a successful
     * login reply.
     */
    public interface LoginListener {
        void onQueryFinished();

        void onLoggedIn();
    }

    private LoginListener listener;

    private View rootView;
    private Settings2 prefs;
    private Button loginButton;
    private EditText emailInput, passwordInput;
    /**
     * Mirrors the "logedin" preference and picks what the button does; logout and a successful
     * onResult keep the two in step.
     */
    private boolean loggedIn = false;
    /**
     * Each login or logout creates a new task, and this keeps only the latest one.
     */
    private LoginTask loginTask;



    /**
     * Needs an attached activity for getActivity, and calls the listener set in onAttach after
     * committing the removal.
     */
    private void dismiss() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.beginTransaction().remove(this).commit();
        listener.onQueryFinished();
    }

    /**
     * Passes email, password, the action "login" and the stored token in that order; the task
     * reports back through the callback, which is this fragment's onResult.
     */
    private void login(){
        loginTask = new LoginTask(rootView.getContext());
        loginTask.callback = this;
            loginTask.execute(emailInput.getText().toString(),passwordInput.getText().toString(),"login", prefs.getStringValue("token", true));
    }


    private void setupViews() {
        prefs = new Settings2(rootView.getContext(), "SyrazoQuarotec");

        loggedIn = prefs.getBooleanFromStore("logedin");
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                StringPairHelper.handleThird("TaxiMEtter", "keyCode: " + keyCode);
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    StringPairHelper.handleThird("TaxiMEtter", "onKey Back listener is working!!!");
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        dismiss();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.mainLayout);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringPairHelper.handleFirst("TaxiMetter", "TouchLayout");
            }
        });
        emailInput = (EditText) rootView.findViewById(R.id.emailInput);
        passwordInput = (EditText) rootView.findViewById(R.id.passwordInput);
        loginButton = (Button) rootView.findViewById(R.id.LoginButton);
        ImageButton imageButton = (ImageButton) rootView.findViewById(R.id.showpw);

        // The password is readable only while the button is held: down shows plain text, and up or
        // cancel restores the password type. Returning true consumes every touch on the button.
        imageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch ( motionEvent.getAction() ) {
                    case MotionEvent.ACTION_DOWN:
                        // PASSWORD VISIBLE
                        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // PASSWORD HIDDEN
                        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        break;
                }
                return true;
            }
        });

        // An existing session shows the stored name and password greyed out and not editable, and
        // the button offers log-out.
        if (loggedIn == true) {
            emailInput.setEnabled(false);
            // GET LOGIN INFO
            emailInput.setText(prefs.getStringValue("uname",false));
            emailInput.setTextColor(Color.GRAY);
            passwordInput.setEnabled(false);
            passwordInput.setText(prefs.getStringValue("passwd",false));
            passwordInput.setTextColor(Color.GRAY);
            loginButton.setText(getString(R.string.login_out_button));
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loggedIn) {
                    login();
                } else {
                    logout();
                }

            }
        });

        TextView skipText = (TextView) rootView.findViewById(R.id.textView23);
        TextView skipButton = (TextView) rootView.findViewById(R.id.skip_text);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView tv = (TextView) rootView.findViewById(R.id.createAccount);
        // The "register" preference shows or hides the create-account link and both skip views
        // together.
        boolean register=prefs.getBooleanFromStore("register");
        if(register) {
            tv.setVisibility(View.VISIBLE);
            skipButton.setVisibility(View.VISIBLE);
            skipText.setVisibility(View.VISIBLE);
        }else{
            tv.setVisibility(View.GONE);
            skipButton.setVisibility(View.GONE);
            skipText.setVisibility(View.GONE);
        }
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a hint, then opens the sign-up page in a browser; any failure to start it,
                // such as no app to handle the link, is ignored.
                showToast("For create account go to https://www.company.example");
                Intent intent = null;
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.service.example/user/new"));
                    startActivity(intent);
                } catch (Exception e) {

                }
            }
        });
        CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.dontShow);
        // The checkbox starts from "login_show" and writes its new state back on each click.
        if (prefs.getBooleanFromStore("login_show")) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = ((CheckBox) view).isChecked();
                if (checked) {
                    prefs.setBooleanAsString("login_show", true);
                } else {
                    prefs.setBooleanAsString("login_show", false);
                }
            }
        });
    }

    /**
     * The task is created and started before the token is reset to "0", so the logout request
     * carries the old token and the current field text.
     */
    private void logout(){
        showToast(getString(R.string.logged_out));
                loginTask = new LoginTask(rootView.getContext());
                loginTask.callback = this;
                loginTask.execute(emailInput.getText().toString(),passwordInput.getText().toString(), "logout",prefs.getStringValue("token",true));
                prefs.saveString("token","0");
                prefs.saveString("uname","");
                prefs.saveString("passwd","");
                emailInput.setEnabled(true);
                passwordInput.setEnabled(true);
                loginButton.setText(getString(R.string.login_button));
            prefs.setBooleanAsString("logedin", false);
            this.loggedIn=false;
        // White text and enabled fields restore the editable look that the logged-in state had
        // greyed out.
        emailInput.setTextColor(Color.WHITE);
        passwordInput.setTextColor(Color.WHITE);
        emailInput.setText("");
        passwordInput.setText("");
    }

    private void showToast(String msg) {
        Toast toast = Toast.makeText(rootView.getContext(), msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The context must be an Activity implementing LoginListener; otherwise a
            // ClassCastException is rethrown with a message naming the activity.
            listener = (LoginListener) (Activity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement SellFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.cloudlogin, container, false);

        setupViews();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

    /**
     * A reply with code 200 and function "logout" returns at once, because logout already reset
     * the state. Any other 200 reply stores the session and locks the form. A non-200 code shows
     * the error dialog. A parse failure shows it only while the view exists, since the dialog
     * needs rootView's context.
     */
    @Override
    public void onResult(String result) {
        JSONObject root = null;

        try {
            root = new JSONObject(result);
            if (root.getInt("code") == 200) {
                StringPairHelper.handleFirst("POST", "200ok");
                // For example, {"code":200,"fun":"logout"} ends here without touching preferences
                // or views.
                if (root.getString("fun").contentEquals("logout")) {
                    return;
                }
                prefs.saveString("token",root.getString("token"));
                prefs.saveString("uname",emailInput.getText().toString());
                // The password itself is not kept: a former one is cleared.
                prefs.saveString("passwd","");
                prefs.saveString("uid",root.getString("uid"));
                emailInput.setEnabled(false);
                emailInput.setTextColor(Color.GRAY);
                passwordInput.setTextColor(Color.GRAY);
                passwordInput.setEnabled(false);
                loginButton.setText(getString(R.string.login_out_button));
                prefs.setBooleanAsString("logedin", true);
                this.loggedIn=true;
                // Only a "login" reply notifies the listener and closes the screen; another
                // function with code 200 just leaves the form locked.
                if (root.getString("fun").contentEquals("login")) {
                    if (listener != null) {
                        listener.onLoggedIn();
                    } else {
                        showToast(getString(R.string.welcome));
                    }
                    dismiss();
                }

            } else {
                showLoginError();
            }
        } catch (Exception e) {
            if (rootView != null) {
                showLoginError();
            }
        }


    }

    public void showLoginError() {
        // The single cancel button has an empty handler, so pressing it only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext(),android.R.style.Theme_Material_Light_Dialog_Alert);
        builder.setTitle(getString(R.string.error_login));
        builder.setMessage(getString(R.string.login_fails));
        builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }});
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.show();
    }

}
