/*
 * Builds the start-shift and end-shift dialogs of a taxi meter from one shared layout, showing or
 * hiding its controls for each mode, and records shift state as string, boolean and integer values
 * in the Settings2 store. Starting a shift first clears the previous shift's stored times and
 * breaks. It then either asks for the selected driver's PIN through showPinDialog or starts at
 * once; both paths save the driver, start time and odometer and call ShiftStore.saveShift. Ending
 * a shift stamps the end time, shows the stored totals and odometer, and lets the driver end the
 * shift, toggle a break or cancel. Results reach the caller only through ShiftListener, while
 * shiftStartDate and selectedDriver are instance state that the start dialog sets and its start
 * and PIN paths read.
 */
package syrazo.taximetter;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.syrazo.trippi.quarotec.R;
import com.google.gson.Gson;

import app.util.DateUtil;
import app.util.StringPairHelper;

import app.worktime.ShiftStore;

import users.UserDatabase;
import users.UserRecord;

import syrazo.worktime.models.Statics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import app.prefs.Settings2;
import app.prefs.FilterableMapAdapter;

public class ShiftDialog {

    private final Context context;
    private final ShiftListener listener;
    boolean started = false;
    /**
     * Set when showStartShiftDialog opens, and stored as shiftstart only once a start is
     * confirmed, so the saved start time is when the dialog appeared, not when the button was
     * pressed.
     */
    String shiftStartDate;

    /**
     * Username key of the last spinner row the listener reported; it stays empty until the spinner
     * reports a selection, and both the PIN lookup and the start path use it.
     */
    private String selectedDriver = "";


    public ShiftDialog(Context context, ShiftListener listener) {
        this.context = context;
        this.listener = listener;

    }
    public static void showToast(String message, Context context) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Shows the end-of-shift form: the start date from shiftstart, the end date as now, the
     * taxi-mode totals from shiftstatic, the current driver as read-only text and an editable
     * odometer. The odometer value entered is stored only when End is pressed.
     */
    public void showEndShiftDialog(Settings2 settings) {
        final Dialog dialog = new Dialog(context, R.style.TaxiDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.queryshift);
        dialog.setCancelable(true);

        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);

        String startDate = DateUtil.getCurrentDateTime(context);
        String endDate = DateUtil.getCurrentDateText(context);

        String startTime = DateUtil.formatTime(settings.getStringValue("shiftstart", false));
        String startTimeFull = settings.getStringValue("shiftstart", false);
        new StringBuilder().append("START TIME:").append(startTime);
        new StringBuilder().append("START TIME FULL:").append(startTimeFull);

        TextView startDateView = dialog.findViewById(R.id.startdate);
        // parseDate reads the full stored start string; year, month and day are then rebuilt as
        // yyyy-MM-dd with zero padding (month 2 and day 7 become -02-07) before the formatted
        // start time is appended for display.
        java.util.Calendar calendar = DateUtil.parseDate(startTimeFull,false);

        // Get year, month, and day from the Calendar
        int year = calendar.get(java.util.Calendar.YEAR);
        int month = calendar.get(java.util.Calendar.MONTH) + 1; // Calendar months are 0-indexed
        int day = calendar.get(java.util.Calendar.DAY_OF_MONTH);

        // Format year, month, and day
        String dateString = year + "-" + String.format("%02d", month) + "-" + String.format("%02d", day);
        new StringBuilder().append("FULL START STRING:").append(dateString);

        startDateView.setText(DateUtil.formatDisplayDate(DateUtil.normalizeDate(dateString)+" "+startTime,context));

        SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        String currentDate= sdf.format(new Date());

        // shiftend gets the current date-time as soon as the dialog opens, before the driver
        // confirms and before it is read below; Cancel leaves it in place.
        settings.saveString("shiftend", startDate);
        Calendar calEndTime = DateUtil.parseDate(settings.getStringValue("shiftend", false),false);
        String endDateText = DateUtil.normalizeDate(calEndTime.get(Calendar.YEAR)+"-"+ DateUtil.formatMonth(calEndTime.get(Calendar.MONTH))+"-"+calEndTime.get(Calendar.DAY_OF_MONTH));


        TextView enddate = dialog.findViewById(R.id.enddateView);

            enddate.setVisibility(View.VISIBLE);
            enddate.setText(endDate);

            EditText staticEdit = dialog.findViewById(R.id.staticEdit);
            staticEdit.setVisibility(View.VISIBLE);

            // The fallback of all-zero totals is serialized to JSON, so a missing shiftstatic
            // value goes through the same Gson parse as a stored one.
            Statics statics = new Statics(0f,0f, 0f,0,0,0,0,0L);

            String loadStatics = settings.getStringOr("shiftstatic", new Gson().toJson(statics));
            statics= new Gson().fromJson(loadStatics, Statics.class);

            String staticsStr = "";

            // The totals text is built only in taxi mode; otherwise the field is shown empty.
            if(settings.hasTrueValue("taximode")){
                staticsStr = context.getString(R.string.cash_payments)+": "+statics.getIncash()+" ";
                staticsStr += context.getString(R.string.card_payment2)+": "+statics.getWithcards()+" ";
                staticsStr += context.getString(R.string.totals)+" "+statics.getPayments()+" ";
                staticsStr += context.getString(R.string.customers_heade)+": "+statics.getCustomers()+" ";
                staticsStr += context.getString(R.string.totaltransactions)+": "+statics.getTransactions();
            }
            staticEdit.setText(staticsStr);

            EditText username = dialog.findViewById(R.id.username);
            Spinner spinner = dialog.findViewById(R.id.userspinner);
            UserDatabase db = new UserDatabase(context);
            ArrayList<UserRecord> users = db.getUsers();
            List<String> items = new ArrayList<String>();
            // A row shows the full name when it has more than one character, and otherwise the
            // username; any exception while reading the full name, such as a null name, keeps the
            // username.
            for(UserRecord user : users){
                String item = user.getUsername();

                try{
                    if(user.getFullName().length()>1)
                     item = user.getFullName();
                }catch(Exception ex){}

                items.add(item);
            }
             ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.context,
              android.R.layout.simple_spinner_item, items);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            // The spinner is disabled and hidden right after this, so in this dialog the driver is
            // shown only through the username field, which holds the database display name for the
            // stored taxidriver.
            int position = items.indexOf(settings.getStringOr("taxidriver", "admin"));
            spinner.setSelection(position);
            spinner.setEnabled(false);
            spinner.setVisibility(View.GONE);
            username.setVisibility(View.VISIBLE);
            username.setText(db.getDisplayName(settings.getStringValue("taxidriver", false)));




            // The car fields and the start button belong to the start form and are hidden here.
            EditText carid = dialog.findViewById(R.id.carid );
        TextView textCar =  dialog.findViewById(R.id.textViewcar );
        textCar.setVisibility(View.GONE);
        carid.setVisibility(View.GONE);
        final EditText odometer = (EditText)dialog.findViewById(R.id.editOdometer);
        // A getIntPref failure is only logged, and the odometer field keeps whatever the layout
        // gave it.
        try {
            odometer.setText(String.valueOf(settings.getIntPref("currentodometer")));
        }catch(Exception ex){ Log.e("TaxiMEtter", ex.toString());}


        Button startshift =  dialog.findViewById(R.id.startshiftnow);
        startshift.setVisibility(View.GONE);

        Button endshift = (Button)dialog.findViewById(R.id.endshift);
        endshift.setVisibility(View.VISIBLE);
        endshift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, pressing End does nothing, not even dismissing the dialog.
                if(listener!=null) {
                    // A non-numeric odometer makes Integer.valueOf throw; the exception is
                    // swallowed, so both stored odometer values keep their old contents while the
                    // shift still ends.
                    try {
                        settings.setIntPref( "currentodometer",Integer.valueOf( odometer.getText().toString()));
                        settings.setIntPref("shiftendodo", Integer.valueOf(odometer.getText().toString()));
                    } catch (Exception ex) {}
                    // onEndShift is called before the state-change callback reports (true, false).
                    listener.onEndShift();
                    if(listener!=null)
                        listener.onShiftStateChanged(true,false);
                    dialog.dismiss();
                }
             }
        });

        Button shiftbreak = (Button)dialog.findViewById(R.id.shiftbreak);

        shiftbreak.setVisibility(View.VISIBLE);
        // Each press flips shiftbreak. The first press stores the break start date and an HH:mm
        // label; the second appends that label plus the end time to shift_breaks and clears the
        // pending break keys.
        shiftbreak.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    Date startTimeBreak = new Date();
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                    String dateFormattedBreak = formatter.format(startTimeBreak);
                    if(!settings.hasTrueValue( "shiftbreak")) {
                        settings.setBooleanAsString( "shiftbreak", true);
                        // The break timer counts the break from this date.
                        settings.saveString("shiftbreak_startdate", DateUtil.getCurrentDateTime(context));
                        String breakText = settings.getStringOr("shift_breaks", "");
                        // A leading comma is added only when shift_breaks already holds more than
                        // one character, so the first break starts the list without one. Example:
                        // a break from 12:10 to 12:40 on an empty list stores the pause label,
                        // then 12:10 - 12:40.
                        if (breakText.length() > 1)
                            settings.saveString("shift_break_start", ", " + context.getString(R.string.shiftpause) + " " + dateFormattedBreak + " - ");
                        else
                            settings.saveString("shift_break_start", context.getString(R.string.shiftpause) + " " + dateFormattedBreak + " - ");
                    }else{
                        settings.setBooleanAsString("shiftbreak", false);

                        settings.saveString("shift_break_end",dateFormattedBreak );
                        String breaks = settings.getStringOr("shift_breaks","");
                        String endTime = settings.getStringOr("shift_break_start","");
                        // Despite its name, endTime holds the stored break-start label, so the
                        // text appended is that label followed by the current HH:mm.
                        breaks += (endTime+dateFormattedBreak);
                        settings.saveString("shift_breaks",breaks);
                        settings.saveString("shift_break_start","");
                        settings.saveString("shift_break_end", "");
                        settings.saveString("shiftbreak_startdate", "");
                    }
                    // The dialog closes after a break toggle only when a listener is set, though
                    // the break state is saved either way.
                    if(listener!=null) {
                        listener.onBreakToggled();
                        dialog.dismiss();
                    }
                }
            });

            Button cancel = dialog.findViewById(R.id.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel dismisses the dialog first and then reports (false, true) to the
                    // listener.
                    dialog.dismiss();
                    if(listener!=null)
                        listener.onShiftStateChanged(false,true);
                }
            });

            dialog.show();

    }
    /**
     * Asks for the selected driver's PIN in a second dialog. The odometer arrives as a value,
     * because the start dialog is dismissed right after this one is shown. A correct PIN performs
     * the same saves as the no-PIN start path. A wrong PIN shows the error and stores shiftrun as
     * false, leaving the dialog open for another try.
     */
    public void showPinDialog(String currentPin, final Context context, Settings2 settings, EditText usernameView,String username,int odometer) {
        final Dialog dialog = new Dialog(context);

        dialog.setContentView(R.layout.password_query);

        dialog.setTitle("PIN");

        EditText edPwd1 = (EditText) dialog.findViewById(R.id.EditText_Pwd1);
        EditText edPwd2 = (EditText) dialog.findViewById(R.id.EditText_Pwd2);
        TextView txtError = (TextView) dialog.findViewById(R.id.txterror);
        txtError.setVisibility(View.GONE);
        TextView txtpwd = (TextView) dialog.findViewById(R.id.TextView_Pwd2);
        // The second password row is hidden, leaving a single field for the PIN.
        txtpwd.setVisibility(View.GONE);
        edPwd2.setVisibility(View.GONE);

        Button submit = (Button) dialog.findViewById(R.id.okbutton);
        submit.setEnabled(true);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exact string match against currentPin, which the start button passes only when
                // it has at least one character.
                if (edPwd1.getText().toString().equals(currentPin)) {
                    // taxidriver takes the text shown in the username field before that field is
                    // replaced with the selected username.
                    settings.saveString("taxidriver", usernameView.getText().toString());
                    usernameView.setText(username);
                    settings.saveString("shiftuser", username);
                    showToast(ShiftDialog.this.context.getString(R.string.shiftstarted), ShiftDialog.this.context);
                    settings.setBooleanAsString("shiftrun", true);
                    settings.saveString("shiftstart", shiftStartDate);
                    settings.setIntPref("currentodometer", odometer);
                    settings.setIntPref("shifstartodo", odometer);
                    ShiftStore.saveShift(settings);
                    listener.onShiftStateChanged(false,false);
                    dialog.dismiss();
                    if(listener!=null) {

                        listener.onShiftRefresh();
                    }


                } else {
                    txtError.setVisibility(View.VISIBLE);
                    settings.setBooleanAsString("shiftrun", false);
                }
            }
        });
        dialog.show();

    }
    /**
     * Clears every value of the previous shift before the dialog is built, so even Cancel leaves
     * no old start time, end time, breaks or shift seconds behind.
     */
    public void showStartShiftDialog(Settings2 settings) {

        settings.saveString("shiftstart", "");
        settings.saveString("shiftend","");
        settings.saveString("shift_breaks","");
        settings.saveString("shift_break_start","");
        settings.saveString("shift_break_end","");
        settings.saveString("shiftbreak_startdate", "");
        settings.setLongPref("shiftseconds", 0l);


        final Dialog dialog = new Dialog(context, R.style.TaxiDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.queryshift);
        dialog.setCancelable(true);

        settings.saveString("shift_breaks", "");
        // Captured once as the dialog opens; both the start path and the PIN path store this value
        // as shiftstart.
        shiftStartDate =   DateUtil.getCurrentDateTime(context);
        String startDate = DateUtil.getCurrentDateText(context);

        TextView startDateView = dialog.findViewById(R.id.startdate);
        startDateView.setText(startDate);

        Button breaksButton = dialog.findViewById(R.id.shiftbreak);
        breaksButton.setVisibility(View.GONE);


        TextView enddate = dialog.findViewById(R.id.enddateView);
        enddate.setVisibility(View.GONE);

        Spinner spinner = dialog.findViewById(R.id.userspinner);

        TextView textCar =  dialog.findViewById(R.id.textViewcar );
        textCar.setVisibility(View.VISIBLE);

        // When shiftlogin is set, the spinner is locked and the start button skips the PIN step.
        if(settings.getBooleanFromStore("shiftlogin"))
            spinner.setEnabled(false);
        else
            spinner.setEnabled(true);

        EditText user = dialog.findViewById(R.id.username);

        UserDatabase db = new UserDatabase(context);
        ArrayList<UserRecord> users = db.getUsers();
        List<String> items = new ArrayList<String>();
        // Maps each username to its display name in insertion order, while items keeps the
        // usernames in the same order.
        LinkedHashMap<String,String> drivers = new LinkedHashMap<String,String>();

        for(UserRecord userr : users) {

            items.add(userr.getUsername());

            String item = userr.getUsername();
            try {
                if (userr.getFullName().length() > 1)
                    item = userr.getFullName();
            } catch (Exception ex) {
            }

            drivers.put(userr.getUsername(), item);

        }
            FilterableMapAdapter adapter = new FilterableMapAdapter<>(context,
                    android.R.layout.simple_spinner_item, drivers);


            adapter.setDropDownResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);




        // Looks up the stored taxidriver among the usernames, defaulting to admin; position is -1
        // when no user matches.
        int position = items.indexOf(settings.getStringOr("taxidriver", "admin"));
        spinner.setSelection(position );



        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                              @Override
                                              public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                                  int index = 0;
                                                  for (Object key : drivers.keySet()){
                                                      if(i==index) {
                                                          String username = key.toString();
                                                          user.setText(key.toString());
                                                               selectedDriver = key.toString();

                                                      }
                                                      index++;
                                                  }
                                                  if(listener!=null) {

                                                      listener.onShiftRefresh();
                                                  }
                                              }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        final EditText odometer = (EditText)dialog.findViewById(R.id.editOdometer);
        try {
            odometer.setText(String.valueOf(settings.getIntPref("currentodometer")));
        }catch(Exception ex){ Log.e("TaxiMEtter", ex.toString());}
        EditText carid = dialog.findViewById(R.id.carid );
        carid.setVisibility(View.VISIBLE);

        // The car id is read from vechileid for display only; nothing in this dialog writes it
        // back.
        try{
            String carText = settings.getStringValue("vechileid", false);
            StringPairHelper.handleFirst("SAVE REG", "VECHILEID "+carText);
            carid.setText(carText);
        }catch(Exception ex) { StringPairHelper.handleFirst("SAVE REG", ex.toString()); }

        Button cancel = dialog.findViewById(R.id.cancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(listener!=null)
                    listener.onShiftStateChanged(false,true);
                dialog.dismiss();
            }
        });

        Button endshift = (Button)dialog.findViewById(R.id.endshift);
        endshift.setVisibility(View.GONE);

        Button startshift = (Button)dialog.findViewById(R.id.startshiftnow);
        startshift.setVisibility(View.VISIBLE);

        startshift.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // getPin is given selectedDriver, which is still empty if the spinner has not
                    // reported a selection.
                    String pinCode =  new UserDatabase(context).getPin(selectedDriver);
                    settings.saveString("shift_break_start","");
                    settings.setBooleanAsString("shiftbreak", false);
                    settings.setLongPref("shiftseconds", 0l);
                    settings.saveString("shift_break_end","");
                    // The break timer's start date is set to the shift start date.
                    settings.saveString("shiftbreak_startdate" , shiftStartDate);

                    // The PIN is checked only when the driver has a non-empty PIN and shiftlogin
                    // is off; otherwise the shift starts at once. On the PIN path, a non-numeric
                    // odometer falls back to the stored currentodometer.
                    if (pinCode.length() >= 1 && !settings.getBooleanFromStore("shiftlogin")) {
                        int odometerValue;
                        try {
                            odometerValue = Integer.valueOf(odometer.getText().toString());
                        } catch (Exception ex) {
                            odometerValue = settings.getIntPref("currentodometer");
                        }
                        showPinDialog(pinCode,context,settings,user,selectedDriver, odometerValue);

                    }else {
                        // taxidriver is saved from the field's text before the field is
                        // overwritten with selectedDriver, while shiftuser gets selectedDriver.
                        settings.saveString("taxidriver", user.getText().toString());
                        user.setText(selectedDriver);
                        settings.saveString("shiftuser", user.getText().toString());
                        showToast(context.getString(R.string.shiftstarted), context);
                        settings.setBooleanAsString("shiftrun", true);
                        settings.saveString("shiftstart", shiftStartDate);
                        // Each odometer save swallows its own parse failure, leaving that stored
                        // value unchanged.
                        try {
                            settings.setIntPref("currentodometer", Integer.valueOf(odometer.getText().toString()));
                        } catch (Exception ex) {
                        }
                        try {
                            settings.setIntPref("shifstartodo", Integer.valueOf(odometer.getText().toString()));
                        } catch (Exception ex) {
                        }
                        // saveShift runs only after shiftstart and both odometer values are
                        // stored.
                        ShiftStore.saveShift(settings);
                        if (listener != null) {

                            listener.onShiftRefresh();
                        }
                        if (listener != null)
                            listener.onShiftStateChanged(false, false);
                    }
                    // The start dialog closes on both paths; on the PIN path, the PIN dialog stays
                    // open on its own.
                    dialog.dismiss();
                }
            });

        dialog.show();
    }


    /**
     * onShiftStateChanged receives (false, false) after a start, (true, false) after an end and
     * (false, true) on cancel. onShiftRefresh follows a start or a spinner selection, onEndShift
     * precedes the end state change, and onBreakToggled follows each break toggle.
     */
    public interface ShiftListener {
        void onShiftStateChanged(boolean started,boolean canceled);
        void onShiftRefresh();
        void onEndShift();
        void onBreakToggled();
    }
}
