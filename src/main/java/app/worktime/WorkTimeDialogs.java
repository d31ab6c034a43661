/*
 * Builds and runs the dialogs that create, edit, delete, clear and export work-time shift records.
 * showAddDialog and showEditDialog both fill the addworktime layout inside the shared dialog
 * field. They wire date and time picker fragments that rewrite the date or time text and then
 * recompute the hours and minutes fields through updateDuration. On save, the field values become
 * a ShiftRecord whose Statics JSON carries the break in seconds. The record is inserted or updated
 * in TripDatabase, posted through WorkPostTask when sync is enabled, and the listeners are
 * notified. confirmDelete reads the dialog field, so one of the show methods must run before it.
 */
package app.worktime;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.syrazo.trippi.quarotec.R;
import com.google.gson.Gson;

import app.util.AppUtils2;
import app.util.DateUtil;
import app.util.StringPairHelper;

import app.fragments.DataChangeListener;
import app.fragments.DatePickers;

import syrazo.taximetter.AutoCompleteOnPreferences;
import syrazo.taximetter.services.TrackerService;
import syrazo.worktime.models.Statics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import app.quarotec.sync.WorkPostTask;

import app.prefs.DialogHelper;
import app.prefs.Settings2;
import app.prefs.TripDatabase;

import app.shift.ShiftRecord;

/**
 * Keeps one work-time dialog at a time: each show method replaces the dialog and the field
 * references, so the handlers always act on the views of the dialog shown most recently.
 */
public class WorkTimeDialogs {

    /**
     * Read only when a save button is pressed; the checked button id is mapped to the stored
     * allowance text "full", "half" or "none".
     */
    private RadioGroup allowanceGroup;

    /**
     * The add or edit dialog currently shown; its save and close handlers cancel it, and so does a
     * confirmed delete in confirmDelete.
     */
    private Dialog dialog;
    /**
     * Told through onDataChanged after a save, a single delete or a full clear; every call site
     * checks it for null first.
     */
    private DataChangeListener listener;
    private DialogHelper helper;
    private FragmentActivity activity;
    /**
     * Odometer inputs; at save each one is parsed as an int on its own, and text that is empty or
     * not numeric leaves 0.
     */
    private EditText endOdoField,startOdoField;
    /**
     * Autocomplete inputs whose suggestions live under a preferences file and key; the same file
     * and key pairs are passed to saveRecentEntry when saving, so the two must stay in step.
     */
    private AutoCompleteOnPreferences workIdField,costPlaceField,descField;
    /**
     * Passed to every TimePickerFragment as the starting start time; nothing in this class assigns
     * them, so the fragments always get 0 and 0.
     */
    private int startHour=0;
    private int startMinute=0;
    private boolean newEntry;
    private float hoursValue=0;
    /**
     * Called only after a successful save in the edit dialog, after the data listener; may be
     * null.
     */
    private RefreshListener refreshListener;


    /**
     * Only stores its collaborators; no dialog exists until showAddDialog or showEditDialog runs.
     */
    public WorkTimeDialogs(FragmentActivity activity, DataChangeListener dataChangeListener, boolean newEntry, RefreshListener listener)
    {
        this.listener=dataChangeListener;
        this.activity=activity;
        this.newEntry=newEntry;
        refreshListener=listener;

    }

    /**
     * Asks for confirmation and, on confirm, deletes the row with this id and closes the edit
     * dialog; it builds on dialog.getContext(), so it relies on a show method having set the
     * dialog field.
     */
    private void confirmDelete(int id) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(dialog.getContext());
        // set dialog message
        alertDialogBuilder.setTitle(R.string.delete_one_title);
        alertDialogBuilder.setMessage(R.string.delete_all_history_message);
        // If deleting throws, the error is logged and a toast is shown, and the edit dialog stays
        // open so the user can try again.
        alertDialogBuilder.setPositiveButton(R.string.delete_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id1) {
                try {

                    TripDatabase db = TripDatabase.getInstance(activity);
                    db.deleteWorkData(id);
                    if(listener!=null)listener.onDataChanged();
                    // The qualified name is needed because the click parameter named dialog hides
                    // the field; this cancels the edit dialog, not the confirmation.
                    WorkTimeDialogs.this.dialog.cancel();

                } catch (Exception ex) {
                    Log.e("DELETE",ex.toString());
                    showToast("DELETE FAILS! try again!");
                }

            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.cancel();

                } catch (Exception ignored) {

                }
            }
        });

        // The dialog that is shown is built here; the builder's button handlers above run against
        // it.
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }



    /**
     * Long toast centered on the screen; used for failure messages from the save, delete and
     * export handlers.
     */
    private void showToast(String text) {

        Toast toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Recomputes the duration from the four date and time fields and writes whole hours and
     * leftover minutes. Each date label is parsed, rebuilt as year-month-day with formatMonth
     * given the zero-based Calendar month, normalized, and joined with the HH:mm text. Any
     * exception, from parsing or from checkDuration, is swallowed, and the hours and minutes
     * fields keep their earlier values.
     */
    public static void updateDuration(TextView startDate, TextView endDate, TextView startTime, TextView endTime, TextView hours, TextView minutes)
    {
        Calendar newStartDateCalendar= DateUtil.parseDate(startDate.getText().toString(),false);
        // Calendar.MONTH is zero-based, so formatMonth receives 0 for the first month; the day is
        // appended without zero padding.
        String newStartDateString = newStartDateCalendar.get(Calendar.YEAR)+"-"+DateUtil.formatMonth(newStartDateCalendar.get(Calendar.MONTH))+"-"+newStartDateCalendar.get(Calendar.DAY_OF_MONTH);

        String StartTimeString = DateUtil.normalizeDate(newStartDateString)+" "+startTime.getText().toString();

        Calendar newEndDateCalendar=DateUtil.parseDate(endDate.getText().toString(),false);
        String newEndDateString = newEndDateCalendar.get(Calendar.YEAR)+"-"+DateUtil.formatMonth(newEndDateCalendar.get(Calendar.MONTH))+"-"+newEndDateCalendar.get(Calendar.DAY_OF_MONTH);
        String EndTimeString=DateUtil.normalizeDate(newEndDateString)+" "+endTime.getText().toString();

        try {


            // Long division happens before Math.floor, so the floor has nothing left to drop. For
            // example, 9000 seconds gives 9000/60/60 = 2 hours and (9000/60)%60 = 150%60 = 30
            // minutes.
            Long diffSeconds = DateUtil.secondsBetween(StartTimeString, EndTimeString);
            // If checkDuration throws for this value, control jumps to the empty catch and the
            // duration fields are left as they were.
            DateUtil.checkDuration(diffSeconds);
            double dblHours = (double) (Math.floor((diffSeconds / 60 / 60)));
            double dblMinutes = (double) (Math.floor(((diffSeconds / 60) % 60)));
            hours.setText(String.valueOf((int) dblHours));
            minutes.setText(String.valueOf((int) dblMinutes));

        } catch (Exception ignored) {

        }

    }

    /**
     * Opens the dialog for a new record, defaulting to today with start and end at 00:00 and zero
     * duration and break. Saving builds a record with id 0 and a freshly generated id, stores it,
     * notifies the listener field, may post it for sync, stops TrackerService and closes the
     * dialog.
     */
    public void showAddDialog(DataChangeListener listener, Settings2 settings2)
    {

        dialog = new Dialog(activity, R.style.AppTheme_PopupOverlay);
        dialog.setContentView(R.layout.addworktime);
        helper=new DialogHelper(activity,null);

        FrameLayout frameLayout=(FrameLayout)dialog.findViewById(R.id.frame);
        frameLayout.requestFocus();
        dialog.setTitle("PVM");
        dialog.setCancelable(true);
        startOdoField=(EditText)dialog.findViewById(R.id.editStartOdo);
        endOdoField=(EditText)dialog.findViewById(R.id.editEndOdo);
        workIdField=(AutoCompleteOnPreferences)dialog.findViewById(R.id.editworkid);
        // The storage key decides which suggestion list the field offers; the save handler writes
        // the entered text back under the same key.
        workIdField.setStorage("Quarotec_Preference_for_keys","WORKID_KEYS");
        costPlaceField=(AutoCompleteOnPreferences) dialog.findViewById(R.id.costplace);
        costPlaceField.setStorage("Quarotec_Preference_for_keys","COST_KEYS");
        descField=(AutoCompleteOnPreferences) dialog.findViewById(R.id.descEdit);
        descField.setStorage("Quarotec_Preference_for_keys","DESC_KEYS");
        allowanceGroup=(RadioGroup) dialog.findViewById(R.id.dayallowance);

        TextView startDateText=(TextView)dialog.findViewById(R.id.dateView);
        TextView endDateText=(TextView)dialog.findViewById(R.id.enddateView);
        EditText hour=(EditText)dialog.findViewById(R.id.hourEdit);
        EditText minute=(EditText)dialog.findViewById(R.id.minutesEdit);
        // Duration and break fields start at "0" so they parse cleanly at save even when the user
        // never picks a time.
        hour.setText("0");
        minute.setText("0");

        EditText breakHour=(EditText)dialog.findViewById(R.id.breakHourEdit);
        EditText breakMinute=(EditText)dialog.findViewById(R.id.breakMinutesEdit);
        breakHour.setText("0");
        breakMinute.setText("0");

        EditText startTimeText=(EditText)dialog.findViewById(R.id.editTime);
        // The time fields are disabled so their HH:mm text changes only through the time picker
        // buttons, which keeps it in the format updateDuration and the save handler expect.
        startTimeText.setEnabled(false);
        EditText endTimeText=(EditText)dialog.findViewById(R.id.editEndTime);
        endTimeText.setEnabled(false);

        final Date date = new Date();
        // Today's date is formatted as dd.MM.yyyy, parsed back by DateUtil and re-rendered with
        // formatDate, so the labels use the same format the date picker writes.
        final SimpleDateFormat simpledateformat = new SimpleDateFormat("dd.MM.yyyy");
        Calendar myCalendar=DateUtil.parseDate(simpledateformat.format(date),false);
        String isoDate = DateUtil.formatDate(myCalendar);
        startDateText.setText(isoDate);
        endDateText.setText(isoDate);
        startTimeText.setText("00:00");
        endTimeText.setText("00:00");
        ImageButton startButton=(ImageButton)dialog.findViewById(R.id.imageButton);
        final ImageButton endButton=(ImageButton)dialog.findViewById(R.id.imageButton2);

        ImageButton dateButton1=(ImageButton)dialog.findViewById(R.id.editdate);
        ImageButton dateButton2=(ImageButton)dialog.findViewById(R.id.editdate2);
        dateButton1.setVisibility(View.VISIBLE);
        dateButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker gets the target label plus all four date and time fields and both
                // duration fields, so onDateSet can write the date and then recompute the
                // duration.
                DatePickerFragment dialog= new DatePickerFragment(startDateText,false,startTimeText,endTimeText,startDateText,endDateText,hour,minute);
                dialog.show(activity.getSupportFragmentManager(),"datePicker");
            }
        });

        dateButton2.setVisibility(View.VISIBLE);
        final View.OnClickListener finalSchedataListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment dialog= new DatePickerFragment(endDateText,false,startTimeText,endTimeText,startDateText,endDateText,hour,minute);
                dialog.show(activity.getSupportFragmentManager(),"datePicker");
            }
        };
        dateButton2.setOnClickListener(finalSchedataListener);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The first argument becomes the picker's initial hour and the second its minute,
                // so the start picker always opens at 00:00 whatever the field shows; true marks
                // it as the start picker.
                TimePickerFragment dialog= new TimePickerFragment(0,0,true,startTimeText,hour,minute,startHour,startMinute,startTimeText,endTimeText,startDateText,endDateText);
                dialog.show(activity.getSupportFragmentManager(),"timePicker");
            }
        });

        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Type 1 becomes the initial hour, so the end picker opens at 01:00.
                TimePickerFragment dialog= new TimePickerFragment(1,0,false,endTimeText,hour,minute,startHour,startMinute,startTimeText,endTimeText,startDateText,endDateText);
                dialog.show(activity.getSupportFragmentManager(),"timePicker");

            }
        });

        descField.setText("");
        ImageButton closeButton = (ImageButton) dialog.findViewById(R.id.BDescDialogClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        Button editButton = (Button) dialog.findViewById(R.id.BsaveDesc);
        // In add mode only the BSaveNew button saves; the edit button and the delete button,
        // hidden below, belong to edit mode.
        editButton.setVisibility(View.GONE);
        ImageButton saveButton = (ImageButton) dialog.findViewById(R.id.BSaveNew);
        saveButton.setVisibility(View.VISIBLE);
        // Save flow: remember the autocomplete entries, build the start and end strings, turn the
        // hour and minute fields into decimal hours and the break fields into seconds, store the
        // record, notify the listener, post it if sync is on, stop TrackerService and close. Most
        // failures are only logged and leave the dialog open.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try{

                    // Failures while storing suggestions are swallowed, so they never stop the
                    // record from being saved.
                    AutoCompleteOnPreferences.saveRecentEntry(activity,workIdField.getText().toString(),"Quarotec_Preference_for_keys","WORKID_KEYS");
                    AutoCompleteOnPreferences.saveRecentEntry(activity,costPlaceField.getText().toString(),"Quarotec_Preference_for_keys","COST_KEYS");
                    AutoCompleteOnPreferences.saveRecentEntry(activity,descField.getText().toString(),"Quarotec_Preference_for_keys","DESC_KEYS");
                }catch(Exception ignored){}

                String StartTimeString=null;
                String EndTimeString=null;
                try {
                    // Unlike the edit handler, the date label text goes straight to normalizeDate
                    // without being parsed and rebuilt first.
                    StartTimeString = DateUtil.normalizeDate(startDateText.getText().toString()) + " " + startTimeText.getText().toString();
                    EndTimeString = DateUtil.normalizeDate(endDateText.getText().toString()) + " " + endTimeText.getText().toString();

                    startTimeText.getText().toString();
                    endTimeText.getText().toString();
                    String taskid = workIdField.getText().toString();
                    String costPlace = costPlaceField.getText().toString();
                    // Fallback used if building the zeroed Statics JSON below throws.
                    String statics="{}";

                    try {
                        // A zeroed Statics is serialized here and parsed back further down, where
                        // only its break seconds are set.
                        Statics schedule_statics=new Statics(0F,0F,0F,0,0,0,0,0L);
                        Gson gson2 = new Gson();
                        statics = gson2.toJson(schedule_statics);


                    }catch (Exception ignored)
                    {

                    }
                    // Each odometer value falls back to 0 on its own when its text does not parse.
                    int endOdo=0,startOdo=0;
                    try{
                        try {
                            endOdo=Integer.valueOf(endOdoField.getText().toString());
                        }catch (Exception ignored){}
                        try{
                            startOdo=Integer.valueOf(startOdoField.getText().toString());
                        }catch (Exception ignored){}
                        // The result is not used; if secondsBetween throws on the strings, the
                        // inner catch only logs it, nothing is saved, and the dialog stays open.
                        DateUtil.secondsBetween(StartTimeString, EndTimeString);
                        Float hoursFractions=0.000F;
                        Float aHours=0.000F;
                        Float aMinutes=0.000F;
                        Float bHours=0F;
                        Float bMinutes=0F;

                        // If the hour parses but the minute does not, the parsed hour is kept and
                        // the minute stays 0; the break fields below follow the same rule.
                        try{
                            aHours=Float.valueOf(hour.getText().toString());
                            aMinutes=Float.valueOf(minute.getText().toString());
                        }catch (Exception ignored){}

                        try{
                            bHours=Float.valueOf(breakHour.getText().toString());
                            bMinutes=Float.valueOf(breakMinute.getText().toString());
                        }catch (Exception ignored){}


                        // The record date is the moment of saving, written in the 24-hour
                        // dd.MM.yyyy HH:mm format.
                        Date lastDate = new Date();
                        // HH is the 24-hour field (00 to 23), so no AM/PM marker is needed.
                        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatDate = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                        String rDate = formatDate.format(lastDate);
                        String dayallowance="none";
                        // With no button checked, getCheckedRadioButtonId returns -1 and the
                        // default branch stores "none".
                        switch(allowanceGroup.getCheckedRadioButtonId()) {
                            case R.id.full:
                                dayallowance = "full";
                                break;

                            case R.id.half:
                                dayallowance = "half";
                                break;

                            default:
                                dayallowance = "none";
                                break;

                        }
                        // Converts to decimal hours rounded to two places: 7 h 45 min gives 465/60
                        // = 7.75, and 20 min gives 0.3333 and then 0.33. Locale.US keeps a '.'
                        // decimal separator, which Float.valueOf requires.
                        float hoursFraction=(aHours*60+aMinutes)/60;
                        hoursFractions=Float.valueOf(String.format(Locale.US,"%.2f",hoursFraction));



                        new StringBuilder().append("SAVE TIME:").append(hoursFraction);

                        Gson gson2 = new Gson();
                        Statics statx = gson2.fromJson(statics, Statics.class);
                        // The cast applies to the total minutes before the multiplication by 60,
                        // so fractional minutes are dropped; 0 h 30 min gives 30*60 = 1800
                        // seconds.
                        int breaksec=(int)(bHours*60+bMinutes)*60;

                        statx.setBreksec(breaksec);
                        statics = gson2.toJson(statx);

                        // The driver name comes from the "taxidriver" setting here, whereas the
                        // edit dialog takes it as a parameter.
                        String drivernamex=settings2.getStringValue("taxidriver",false);

                        TripDatabase db = TripDatabase.getInstance(activity);
                        // Id 0 and a freshly generated id mark the record as new; StartTimeString
                        // fills two positional slots.
                        ShiftRecord record=new ShiftRecord(0,taskid,rDate,StartTimeString,StartTimeString,EndTimeString,descField.getText().toString(),"",0.00f, (float) (hoursFractions),costPlace, drivernamex,startOdo,endOdo,dayallowance, AppUtils2.generateId(),statics);

                        // The returned row id is what WorkPostTask receives for this record.
                        long last_item = db.saveWorkData(record);

                        new StringBuilder().append("RS:").append(last_item);

                        if(WorkTimeDialogs.this.listener!=null)WorkTimeDialogs.this.listener.onDataChanged();

                        // Sync failures are logged and do not stop the dialog from closing.
                        try {
                            AppUtils2 utils = new AppUtils2(activity);
                            if(utils.isSyncEnabled()){
                                Gson postGson = new Gson();
                                // The record goes through Gson and then into a JSONObject, so the
                                // posted keys are ShiftRecord's Gson field names.
                                String recordJson = postGson.toJson(record);
                                JSONObject dataX=new JSONObject(recordJson);
                                WorkPostTask task = new WorkPostTask(activity, dataX, last_item);
                                task.execute();
                            }
                        }catch (Exception e)
                        {
                            Log.e("SAVENEW","UTILS:"+e.toString());
                        }

                        // Stopping TrackerService is wrapped separately, so a failure there is
                        // logged without undoing the save.
                        final Intent intent2 = new Intent(activity, TrackerService.class);

                        try {
                            activity.stopService(intent2);

                        }catch(Exception ex){
                            Log.e("TrackerService",ex.toString());
                        }
                        dialog.cancel();
                    }catch (Exception ex)
                    {
                        Log.e("SAVENEW",ex.toString());
                    }

                } catch (Exception e) {

                    Log.e("SAVENEW",e.toString());

                }
            }
        });
        ImageButton deleteButton = (ImageButton) dialog.findViewById(R.id.BDelItem);
        deleteButton.setEnabled(false);
        deleteButton.setVisibility(View.GONE);


        dialog.show();
    }

    /**
     * Fills the shared layout from an existing record and saves through the edit button. newEntry
     * chooses insert or update and hides delete for inserts. drivernamex goes into the saved
     * record, and settings2x gets the "shiftrun" flag when an insert succeeds.
     */
    public void showEditDialog(final ShiftRecord current, boolean newEntry, Settings2 settings2x,String drivernamex)
    {

        dialog = new Dialog(activity, R.style.AppTheme_PopupOverlay);
        dialog.setContentView(R.layout.addworktime);
        helper=new DialogHelper(activity,null);

        new StringBuilder().append("CURRENT ID:").append(current.getDbid());

        dialog.setTitle("PVM");
        dialog.setCancelable(true);

        workIdField=(AutoCompleteOnPreferences)dialog.findViewById(R.id.editworkid);
        workIdField.setStorage("Quarotec_Preference_for_keys","WORKID_KEYS");
        workIdField.setText(current.getWorkid());
        endOdoField=(EditText) dialog.findViewById(R.id.editEndOdo);
        endOdoField.setText(String.valueOf(current.getEndodo()));
        startOdoField=(EditText) dialog.findViewById(R.id.editStartOdo);
        startOdoField.setText(String.valueOf(current.getStartodo()));

        allowanceGroup=(RadioGroup) dialog.findViewById(R.id.dayallowance);
        String allowance=current.getDayallowance();
        // Maps the stored allowance text to a radio button; any text other than "half" or "full"
        // checks the same button as "none".
        switch (allowance) {
            case "none":
                allowanceGroup.check(androidx.appcompat.R.id.none);
                break;
            case "half":
                allowanceGroup.check(R.id.half);
                break;

            case "full":
                allowanceGroup.check(R.id.full);
                break;
            default:
                allowanceGroup.check(androidx.appcompat.R.id.none);
                break;


        }


        costPlaceField=(AutoCompleteOnPreferences) dialog.findViewById(R.id.costplace);
        costPlaceField.setStorage("Quarotec_Preference_for_keys","COST_KEYS");
        costPlaceField.setText(current.getCostplace());

        descField=(AutoCompleteOnPreferences) dialog.findViewById(R.id.descEdit);
        descField.setStorage("Quarotec_Preference_for_keys","DESC_KEYS");
        descField.setText(current.getDesc());
        final TextView startDateText=(TextView)dialog.findViewById(R.id.dateView);
        final TextView endDateText=(TextView)dialog.findViewById(R.id.enddateView);
        final EditText hour=(EditText)dialog.findViewById(R.id.hourEdit);
        final EditText minute=(EditText)dialog.findViewById(R.id.minutesEdit);

        final EditText breakHour=(EditText)dialog.findViewById(R.id.breakHourEdit);
        final EditText breakMinute=(EditText)dialog.findViewById(R.id.breakMinutesEdit);

        new StringBuilder().append("HOURS RAW:").append(current.getHours());

        // Decimal hours are turned back into hours and minutes: 7.75 gives 27900 seconds, so 7 h
        // and floor(465 % 60) = 45 min. A stored 0.33 gives 1188 seconds, so 0 h and floor(19.8) =
        // 19 min.
        double seconds = (double) ((current.getHours())*3600F);

        new StringBuilder().append("SEC:").append(seconds);

        double dblHours = (double) (Math.floor((seconds / 3600)));
        double dblMinutes = (double) (Math.floor(((seconds / 60) % 60)));

        new StringBuilder().append(dblHours).append("h ").append(dblMinutes).append("m");

        hour.setText(String.valueOf((int) dblHours));
        minute.setText(String.valueOf((int) dblMinutes));

        ShiftRecord resident=current;

        Gson gson2 = new Gson();

        String stJson=resident.getStaticjson();

        // The break seconds come from the record's Statics JSON; this assumes the JSON parses into
        // a Statics object.
        Statics tstat = gson2.fromJson(stJson, Statics.class);

        Long breakSec=tstat.getBreksec();

        // breakSec unboxes to a long, so the divisions are integer divisions: 1800 gives 0 h and
        // 30 min.
        dblHours = (double) (Math.floor((breakSec / 60 / 60)));
        dblMinutes = (double) (Math.floor(((breakSec / 60) % 60)));

        breakHour.setText(String.valueOf((int) dblHours));
        breakMinute.setText(String.valueOf((int) dblMinutes));




        final EditText startTimeText=(EditText)dialog.findViewById(R.id.editTime);
        startTimeText.setEnabled(false);
        EditText endTimeText=(EditText)dialog.findViewById(R.id.editEndTime);
        endTimeText.setEnabled(false);
        // With false, parseDate is used only for the date label; the true calls below supply the
        // hour and minute.
        Calendar StartHelper=DateUtil.parseDate(current.getStartTime(),false);
        new StringBuilder().append("RAW DATE:").append(current.getStartTime());

        final String StartIsoDate = DateUtil.formatDate(StartHelper);
        startDateText.setText(StartIsoDate);
        new StringBuilder().append("ORGINAL DATE:").append(StartIsoDate);

        Calendar EndHelper=DateUtil.parseDate(current.getEndTime(),false);
        new StringBuilder().append("RAW DATE:").append(current.getEndTime());

        endDateText.setText(DateUtil.formatDate(EndHelper));
        new StringBuilder().append("END TIME:").append(current.getEndTime());
        // The times are zero-padded to HH:mm, so hour 7 and minute 5 become "07:05", the format
        // the time picker also writes.
        Calendar calendarFrom = DateUtil.parseDate(current.getStartTime(), true);
        Calendar calendarTo = DateUtil.parseDate(current.getEndTime(), true);
        String hoursFrom= String.valueOf(calendarFrom.get(Calendar.HOUR_OF_DAY));

        if(calendarFrom.get(Calendar.HOUR_OF_DAY)<10)hoursFrom= "0"+calendarFrom.get(Calendar.HOUR_OF_DAY);
        String minutesFrom= String.valueOf(calendarFrom.get(Calendar.MINUTE));
        if(calendarFrom.get(Calendar.MINUTE)<10)minutesFrom= "0"+calendarFrom.get(Calendar.MINUTE);
        String hoursTo= String.valueOf(calendarTo.get(Calendar.HOUR_OF_DAY));
        if(calendarTo.get(Calendar.HOUR_OF_DAY)<10)hoursTo= "0"+calendarTo.get(Calendar.HOUR_OF_DAY);
        new StringBuilder().append("PARSED HOURS ").append(hoursTo);
        String minutesTo= String.valueOf(calendarTo.get(Calendar.MINUTE));
        if(calendarTo.get(Calendar.MINUTE)<10)minutesTo= "0"+calendarTo.get(Calendar.MINUTE);

        startTimeText.setText(hoursFrom + ":" + minutesFrom);
        endTimeText.setText(hoursTo + ":" + minutesTo);
        ImageButton startButton=(ImageButton)dialog.findViewById(R.id.imageButton);
        ImageButton endButton=(ImageButton)dialog.findViewById(R.id.imageButton2);

        ImageButton dateButton=(ImageButton)dialog.findViewById(R.id.editdate);
        ImageButton dateButton2=(ImageButton)dialog.findViewById(R.id.editdate2);
        dateButton.setVisibility(View.VISIBLE);

        // The picker wiring matches the add dialog, so picking a date or time here also recomputes
        // the duration fields.
        final View.OnClickListener finalNestedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment dialog= new DatePickerFragment(startDateText,false,startTimeText,endTimeText,startDateText,endDateText,hour,minute);
                dialog.show(activity.getSupportFragmentManager(),"datePicker");
            }
        };

        dateButton.setOnClickListener(finalNestedListener);

        dateButton2.setVisibility(View.VISIBLE);
        dateButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment dialog= new DatePickerFragment(endDateText,false,startTimeText,endTimeText,startDateText,endDateText,hour,minute);
                dialog.show(activity.getSupportFragmentManager(),"datePicker");

            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TimePickerFragment dialog= new TimePickerFragment(0,0,true,startTimeText,hour,minute,startHour,startMinute,startTimeText,endTimeText,startDateText,endDateText);
                dialog.show(activity.getSupportFragmentManager(),"timePicker");
            }
        });

        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TimePickerFragment dialog= new TimePickerFragment(1,0,false,endTimeText,hour,minute,startHour,startMinute,startTimeText,endTimeText,startDateText,endDateText);
                dialog.show(activity.getSupportFragmentManager(),"timePicker");

            }
        });

        ImageButton closeButton = (ImageButton) dialog.findViewById(R.id.BDescDialogClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        Button editButton = (Button) dialog.findViewById(R.id.BsaveDesc);
        // Edit save flow: stop TrackerService first, remember suggestions, rebuild the date
        // strings, compute the hours and break as in the add dialog, then insert or update
        // depending on newEntry. Any failure inside shows a toast and keeps the dialog open.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    Intent intent4 = new Intent(activity, TrackerService.class);
                    activity.stopService(intent4);

                }catch(Exception ex){
                    Log.e("TrackerService",ex.toString());
                }
                try{

                    AutoCompleteOnPreferences.saveRecentEntry(activity,workIdField.getText().toString(),"Quarotec_Preference_for_keys","WORKID_KEYS");
                    AutoCompleteOnPreferences.saveRecentEntry(activity,costPlaceField.getText().toString(),"Quarotec_Preference_for_keys","COST_KEYS");
                    AutoCompleteOnPreferences.saveRecentEntry(activity,descField.getText().toString(),"Quarotec_Preference_for_keys","DESC_KEYS");
                }catch(Exception ignored){}
                String StartTimeString;
                String EndTimeString;
                try {
                    String newStartDateString = startDateText.getText().toString();
                    Calendar myCalendarX = DateUtil.parseDate(newStartDateString,false);
                    // Rebuilds year-month-day from the parsed label exactly as updateDuration
                    // does, so the saved strings match the ones used for the shown duration.
                    String newDateString = myCalendarX.get(Calendar.YEAR)+"-"+DateUtil.formatMonth(myCalendarX.get(Calendar.MONTH))+"-"+myCalendarX.get(Calendar.DAY_OF_MONTH);
                    StartTimeString=DateUtil.normalizeDate(newDateString)+" "+startTimeText.getText().toString();
                    new StringBuilder().append("NEW DATE:").append(StartTimeString);
                    myCalendarX = DateUtil.parseDate(endDateText.getText().toString(),false);
                    String newDateString2 = myCalendarX.get(Calendar.YEAR)+"-"+DateUtil.formatMonth(myCalendarX.get(Calendar.MONTH))+"-"+myCalendarX.get(Calendar.DAY_OF_MONTH);
                    EndTimeString=DateUtil.normalizeDate(newDateString2)+" "+endTimeText.getText().toString();
                    startTimeText.getText().toString();
                    endTimeText.getText().toString();
                    String taskid = workIdField.getText().toString();
                    String costPlace = costPlaceField.getText().toString();
                    // When the record has no Statics JSON, a zeroed Statics is written to the
                    // "shiftstatic" setting, while statics itself keeps the record's value.
                    String statics=current.getStaticjson();
                    if (statics==null){
                        Statics schedule_statics=new Statics(0F,0F,0F,0,0,0,0,0L);
                        Gson gson2 = new Gson();
                        settings2x.saveString("shiftstatic", gson2.toJson(schedule_statics));

                    }
                    int endOdo=0,startOdo=0;
                    try{
                        try {
                            endOdo=Integer.valueOf(endOdoField.getText().toString());
                        }catch (Exception ignored){}
                        try{
                            startOdo=Integer.valueOf(startOdoField.getText().toString());
                        }catch (Exception ignored){}
                        DateUtil.secondsBetween(StartTimeString, EndTimeString);

                        Float hoursFractions=0.000F;
                        Float aHours=0.000F;
                        Float aMinutes=0.000F;
                        Float bHours=0F;
                        Float bMinutes=0F;

                        try{
                            aHours=Float.valueOf(hour.getText().toString());
                            aMinutes=Float.valueOf(minute.getText().toString());
                        }catch (Exception ignored){}

                        try{
                            bHours=Float.valueOf(breakHour.getText().toString());
                            bMinutes=Float.valueOf(breakMinute.getText().toString());
                        }catch (Exception ignored){}


                        Date lastDate = new Date();
                        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatDate = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                        String rDate = formatDate.format(lastDate);

                        new StringBuilder().append("DATE NOW:").append(rDate);
                        String dayallowance="none";

                        switch(allowanceGroup.getCheckedRadioButtonId()) {
                            case R.id.full:
                                dayallowance = "full";
                                break;

                            case R.id.half:
                                dayallowance = "half";
                                break;

                            default:
                                dayallowance = "none";
                                break;

                        }
                        new StringBuilder().append("NEW ID:").append(taskid).append(" UNIQ:").append(current.getDbid());

                        String dbidx = current.getDbid();

                        // A stored id of four characters or fewer is replaced with a freshly
                        // generated one before saving.
                        if(current.getDbid().length()<=4)dbidx= AppUtils2.generateId();

                        new StringBuilder().append("Hours:").append(aHours).append("t ").append(aMinutes).append("m");

                        // Same conversion as the add dialog: 1 h 30 min gives 90/60 = 1.5 hours.
                        float hoursFraction=(aHours*60+aMinutes)/60;
                        hoursFractions=Float.valueOf(String.format(Locale.US,"%.2f",hoursFraction));



                        new StringBuilder().append("SAVE TIME_2:").append(hoursFraction);

                        Gson gson2 = new Gson();
                        Statics statx = gson2.fromJson(statics, Statics.class);
                        int breaksec=(int)(bHours*60+bMinutes)*60;

                        statx.setBreksec(breaksec);
                        statics = gson2.toJson(statx);

                        // Keeps the record's own id, so an update replaces that row; the driver
                        // name is the one passed in, not one read from settings.
                        ShiftRecord srecord=new ShiftRecord(current.getId(),taskid,rDate,StartTimeString,StartTimeString,EndTimeString,descField.getText().toString(),"",0.00f, (float) (hoursFractions),costPlace, drivernamex,startOdo,endOdo,dayallowance, dbidx,statics);
                        TripDatabase db = TripDatabase.getInstance(activity);
                        // newEntry inserts a new row; otherwise the row with current.getId() is
                        // updated.
                        if(newEntry) {
                            // The long row id is narrowed through its string form, so an id beyond
                            // the int range makes parseInt throw after the row has already been
                            // written, and the save-failed toast appears.
                            int last_item = Integer.parseInt(String.valueOf(db.saveWorkData(srecord)));
                            if (last_item != -1) {
                                // Clears the "shiftrun" flag only when the insert returned a real
                                // row id, not -1, and settings are present.
                                if(settings2x!=null)settings2x.setBooleanAsString("shiftrun", false);
                            }
                            try {
                                AppUtils2 utils = new AppUtils2(activity);
                                if (utils.isSyncEnabled()) {
                                    new StringBuilder().append("UPDATE REQUEST:").append(current.getDbid());
                                    Gson postGson = new Gson();
                                    String recordJson = postGson.toJson(srecord);
                                    JSONObject dataX = new JSONObject(recordJson);
                                    WorkPostTask task = new WorkPostTask(activity, dataX, last_item);
                                    task.execute();
                                }
                            } catch (Exception ignored) {

                            }
                        }else
                        {

                            db.updateWorkData(current.getId(),srecord);
                            try {
                                AppUtils2 utils2=new AppUtils2(activity);
                                if(utils2.isSyncEnabled()){
                                    new StringBuilder().append("UPDATE REQUEST:").append(current.getDbid());
                                    Gson postGson = new Gson();
                                    String recordJson = postGson.toJson(srecord);
                                    JSONObject dataX=new JSONObject(recordJson);
                                    // For updates the sync task gets the existing id, because
                                    // updateWorkData does not return one.
                                    WorkPostTask task=new WorkPostTask(activity, dataX, current.getId());
                                    task.execute();
                                }
                            }catch (Exception ignored)
                            {

                            }
                        }

                        // Both listeners are told here; the add dialog notifies only the data
                        // listener.
                        if(listener!=null)listener.onDataChanged();
                        if(refreshListener!=null)refreshListener.refresh();

                        dialog.cancel();
                    }catch (Exception ex)
                    {
                        showToast("SAVE FAILS! try again!");
                        Log.e("SAVEX",ex.toString());
                    }

                } catch (Exception e) {

                    showToast("SAVE FAILS! try again!");
                    Log.e("SAVEX",e.toString());
                }


            }
        });
        // In edit mode the text edit button saves and BSaveNew stays hidden.
        editButton.setVisibility(View.VISIBLE);
        ImageButton saveButton = (ImageButton) dialog.findViewById(R.id.BSaveNew);
        saveButton.setVisibility(View.GONE);
        ImageButton deleteButton = (ImageButton) dialog.findViewById(R.id.BDelItem);
        // Delete appears only for a record that already exists in the database, because a new
        // entry has no row to remove yet.
        if(newEntry)
        {
            deleteButton.setVisibility(View.GONE);
        }else
        {
            deleteButton.setVisibility(View.VISIBLE);
        }

        deleteButton.setEnabled(true);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Delete goes through the confirmation dialog, which removes the row and closes
                // this edit dialog.
                confirmDelete(current.getId());
            }
        });



        dialog.show();
    }

    /**
     * Deletes all work data after confirmation and notifies the listener; it builds on the
     * activity itself, so it works without an open work-time dialog.
     */
    public void confirmClearHistory() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        // set dialog message
        alertDialogBuilder.setTitle(R.string.delete_all_work_title);
        alertDialogBuilder.setMessage(R.string.delete_all_history_message);
        alertDialogBuilder.setPositiveButton(R.string.clear_history, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {

                    TripDatabase db = TripDatabase.getInstance(activity);
                    db.clearWorkData();
                    if(listener!=null)listener.onDataChanged();

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.cancel();

                } catch (Exception ex)
                {
                    // A failed clear is only logged, with no toast.
                    Log.e("HistoryDialog",ex.toString());
                }

            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.cancel();

                } catch (Exception ignored) {

                }
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Offers an exported spreadsheet named fileName: the positive button shares it with
     * ACTION_SEND, and the negative button opens it with ACTION_VIEW. Both handlers look for the
     * file in a folder named after the app, so it must have been written there.
     */
    public void showExportDialog(final String fileName) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        // set dialog message
        alertDialogBuilder.setTitle(R.string.xls_file_created);
        alertDialogBuilder.setMessage(R.string.xls_file_created_desc);
        alertDialogBuilder.setPositiveButton(R.string.sendxls, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    File pdfFolder=null;


                    // From API 29 (Q) the folder is under the app-specific external files
                    // directory; earlier versions use the external storage root. The writer must
                    // use the same rule.
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

                        pdfFolder = new File(activity.getExternalFilesDir(null) + "/" + activity.getString(R.string.app_name));

                    }else
                    {
                        pdfFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/" + activity.getString(R.string.app_name));

                    }


                    String filename4 = pdfFolder.getPath() + File.separator + fileName;
                    String fFiles="file://"+filename4;
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, fileName);
                    emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    StringPairHelper.handleFirst("HistoryFragment",("Filename:"+fFiles));
                    // FileProvider.getUriForFile needs this authority to match a provider declared
                    // by the app, and the folder must be covered by that provider's path
                    // configuration, or it throws IllegalArgumentException into the catch below.
                    Uri docUri = FileProvider.getUriForFile(activity,
                            "com.syrazo.trippi.quarotec.provider",
                            new File(pdfFolder, fileName));

                    Log.e("FILEURL",docUri.toString());
                    PackageManager pm=activity.getPackageManager();
                    // Each matching app is granted read access to the content URI, in addition to
                    // the grant flag set on the intent.
                    List<ResolveInfo> resInfoList=pm.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);

                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        activity.grantUriPermission(packageName, docUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    StringPairHelper.handleFirst("HistoryFragment","Filename 2:"+docUri.getPath());
                    emailIntent.putExtra(Intent.EXTRA_STREAM, docUri);
                    emailIntent.setType("application/vnd.ms-excel");




                    // Started without a chooser; if no app handles it, the exception falls into
                    // the catch below, which shows its text in a toast.
                    activity.startActivity(emailIntent);

                }catch (Exception ex)
                {
                    Log.e("HistoryFragmentSEND",ex.toString());
                    showToast(ex.toString());
                }

            }
        });
        alertDialogBuilder.setNegativeButton(R.string.openxls, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    File pdfFolder = null;


                    // Same folder rule as the send button, so both buttons point at the same file.
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

                        pdfFolder = new File(activity.getExternalFilesDir(null) + "/" + activity.getString(R.string.app_name));

                    } else {
                        pdfFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + activity.getString(R.string.app_name));

                    }


                    pdfFolder.getPath();

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // NEW_TASK lets the viewer start as its own task; the read grant lets it open
                    // the content URI.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


                    Uri docUri = FileProvider.getUriForFile(activity,
                            "com.syrazo.trippi.quarotec.provider",
                            new File(pdfFolder, fileName));

                    Log.e("FILEURL", docUri.toString());
                    intent.setDataAndType(docUri, "application/vnd.ms-excel");

                    // A missing viewer gets a readable toast; any other failure falls to the outer
                    // catch, which shows the raw exception text.
                    try {
                        activity.startActivity(intent);
                    }catch (ActivityNotFoundException ex)

                    {
                        Log.e("HistoryFragment", ex.toString());


                        showToast(activity.getString(R.string.no_suitable_app));
                    }
                } catch (Exception e) {
                    Log.e("HistoryFragment", e.toString());

                    showToast(e.toString());

                }

            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Lets the caller refresh its own view once an edit-dialog save has finished.
     */
    public interface RefreshListener{

        void refresh();
    }

    /**
     * Dialog fragment around TimePickerDialog. On a pick it writes HH:mm into its target field and
     * then recomputes the duration from the current texts of all four date and time fields. The
     * field references come only through the long constructor; the no-argument one, which
     * DialogFragment needs to recreate itself, leaves them null.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        private Calendar myCalendar;
        public boolean dialogShown=true;
        /**
         * Initial hour and minute shown by the picker; the hour comes from the constructor's type
         * argument.
         */
        public int hourValue,minuteValue;
        public final EditText targetEdit;
        public boolean updateStart;
        private TextView hours,minutes;
        /**
         * Only ever read by applyTime; onTimeSet overwrites them when this is the start picker.
         */
        private int startHour=0,startMinute=0;
        private EditText startEdit;
        private TextView startText;
        private EditText endEdit;
        private TextView endText;
        public TimePickerFragment() {
            targetEdit=null;
        }
        public TimePickerFragment(int type, int defMinutes, boolean isStart, EditText field, TextView hoursEdit, TextView minutesEdit, int currentStartHour, int currentStartMinutes, EditText startTimeEdit, EditText endTimeEdit, TextView startDateText, TextView endDateText) {
            startEdit=startTimeEdit;
            endEdit=endTimeEdit;
            startText=startDateText;
            endText=endDateText;

            minuteValue=defMinutes;
            hourValue=type;
            updateStart=isStart;
            targetEdit=field;
            hours=hoursEdit;
            minutes=minutesEdit;
            startHour=currentStartHour;
            startMinute=currentStartMinutes;
        }

        /**
         * The shown duration comes from the updateDuration call, which reads the field texts, not
         * the hour and minute arguments.
         */
        private void applyTime(int hour, int minute)
        {
            long timeNowInMillis = System.currentTimeMillis() ;
            myCalendar = Calendar.getInstance() ;
            myCalendar.setTimeInMillis(timeNowInMillis) ;
            myCalendar.set(Calendar.HOUR_OF_DAY,hour);
            myCalendar.set(Calendar.MINUTE,minute);
            // And you will like to set another time
            Calendar anotherTime = Calendar.getInstance();
            anotherTime.setTimeInMillis(timeNowInMillis);
            anotherTime.set(Calendar.HOUR_OF_DAY,startHour);
            anotherTime.set(Calendar.MINUTE,startMinute);

            new StringBuilder().append(myCalendar.getTimeInMillis()).append(":").append(anotherTime.getTimeInMillis());


            String diff=String.valueOf((myCalendar.getTimeInMillis()-anotherTime.getTimeInMillis()));

            WorkTimeDialogs.updateDuration(startText,endText,startEdit,endEdit,hours,minutes);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedIntanceState)
        {
            // The current time read here does not set the picker; it opens at
            // hourValue:minuteValue in 12- or 24-hour mode per the device setting.
            myCalendar = Calendar.getInstance();

            int hour = myCalendar.get(Calendar.HOUR_OF_DAY);
            int minute = myCalendar.get(Calendar.MINUTE);


            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, this.hourValue, this.minuteValue, DateFormat.is24HourFormat(getActivity()));
        }


        @Override
        public void onTimeSet(TimePicker view, int hour, int minute)
        {
            // A fragment recreated through the no-argument constructor has no target, so the
            // picked time is dropped.
            if(targetEdit==null)return;
            String hourString=String.valueOf(hour);
            String minuteString=String.valueOf(minute);

            // The start time is remembered only inside this fragment instance.
            if(updateStart==true)
            {
                startHour=hour;
                startMinute=minute;
            }

            // Pads to two digits, so 9:05 becomes "09:05" rather than "9:5".
            if (hour < 10) hourString = "0" + hour;
            if (minute < 10) minuteString = "0" + minute;


            // The target text has to change before applyTime, because updateDuration reads the
            // fields and not the picked values.
            targetEdit.setText(hourString+":"+minuteString);

            applyTime(hour,minute);


        }
    }

    /**
     * Dialog fragment around DatePickerDialog that writes the picked date into its target label in
     * formatDate's format and then recomputes the duration. As with the time picker, the field
     * references come only through the long constructor.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        private TextView dateText;
        private boolean onlyMonth;
        /**
         * Replaced in onCreateDialog by the localized long name of the current month.
         */
        private String monthname ="Jannuary";
        private EditText startEdit;
        private TextView startText;
        private EditText endEdit;
        private TextView endText;
        private TextView hours,minutes;
        public DatePickerFragment() {
        }
        public DatePickerFragment(TextView date, boolean onlyMonth, EditText startTimeEdit, EditText endTimeEdit, TextView startDateText, TextView endDateText, TextView hoursEdit, TextView minutesEdit) {
            this.onlyMonth=onlyMonth;
            this.dateText=date;
            startEdit=startTimeEdit;
            endEdit=endTimeEdit;
            startText=startDateText;
            endText=endDateText;
            hours=hoursEdit;
            minutes=minutesEdit;

        }

        /**
         * Maps DatePicker's zero-based month to 1 to 12: 0 gives 1 and 11 gives 12. Any value
         * outside 0 to 11 also gives 1.
         */
        public int adjustMonth(int month)
        {
            int userSelectedMonth=1;

            switch (month)
            {

                case 0:
                    userSelectedMonth=1;
                    break;
                case 1:
                    userSelectedMonth=2;
                    break;
                case 2:
                    userSelectedMonth=3;
                    break;
                case 3:
                    userSelectedMonth=4;
                    break;
                case 4:
                    userSelectedMonth=5;
                    break;
                case 5:
                    userSelectedMonth=6;
                    break;
                case 6:
                    userSelectedMonth=7;
                    break;
                case 7:
                    userSelectedMonth=8;
                    break;
                case 8:
                    userSelectedMonth=9;
                    break;
                case 9:
                    userSelectedMonth=10;
                    break;
                case 10:
                    userSelectedMonth=11;
                    break;
                case 11:
                    userSelectedMonth=12;
                    break;
                default:
                    userSelectedMonth=1;
                    break;
            }

            return userSelectedMonth;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);

            int day = c.get(Calendar.DAY_OF_MONTH);
            // Month name in the device locale, for the current month rather than the one the user
            // picks.
            monthname=c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());



            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            int userSelectedMonth=adjustMonth(month);

            // Two-digit fields build the dd.MM.yyyy text that parseDate takes: month index 1
            // becomes "02", and day 3 becomes "03".
            String selectedMonth=String.format("%02d",userSelectedMonth);
            String selectedDay=String.format("%02d",day);
            final Calendar c = Calendar.getInstance();

            if(dateText!=null && !onlyMonth)
            {
                // The text is parsed and re-rendered with formatDate, so the label matches the
                // format set when the dialog opened.
                Calendar myCalendar=DateUtil.parseDate(selectedDay+"."+selectedMonth+"."+year,false);
                String isoDate = DateUtil.formatDate(myCalendar);
                dateText.setText(isoDate);
            }else if(!onlyMonth & dateText!=null )
            {
                dateText.setText(monthname+" "+String.valueOf(year));
            }

            // Runs only when the date fields were passed in, and recomputes the hours and minutes
            // fields from the new label text.
            if(startText!=null)updateDuration(startText,endText,startEdit,endEdit,hours,minutes);

        }
    }
}
