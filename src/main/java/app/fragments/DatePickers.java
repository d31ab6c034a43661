package app.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import app.util.DateUtil;

import org.json.JSONArray;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date and time pickers that write the picked value straight into a text field: dates as
 * "yyyy-MM-dd" (DateUtil.formatDate), or "<month name> <year>" for a month-only picker, and times
 * as "HH:mm".
 */
public class DatePickers {

    /**
     * Implemented by the host activity: hears when a calendar picker opens (true) and closes
     * (false), and takes the actions on a saved drive chosen in the history list: its route shown
     * on the map, its stops edited, its receipt shown again.
     */
    public interface DriveEventListener {
        void calendarGUI(boolean value);

        void onRoutePointsLoaded(JSONArray points, boolean animate);

        void editPoint(String pointId, String dbID);

        void showReceipt(boolean isLan, boolean closeHistory);
    }

    /**
     * Date picker for one field. It opens at today's date. With onlyMonth the field gets the month
     * name and year instead of the full date.
     */
    public static class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        private final TextView dateText;
        private final boolean onlyMonth;

        public DatePickerDialogFragment() {
            this(null, false);
        }

        public DatePickerDialogFragment(TextView dateText, boolean onlyMonth) {
            this.dateText = dateText;
            this.onlyMonth = onlyMonth;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            notifyHost(true);
            return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                    c.get(Calendar.DAY_OF_MONTH));
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (dateText == null) {
                return;
            }
            Calendar picked = Calendar.getInstance();
            picked.clear();
            // DatePicker months are zero-based, as Calendar's are.
            picked.set(year, month, day);
            if (onlyMonth) {
                String monthName = picked.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                dateText.setText(monthName + " " + year);
            } else {
                dateText.setText(DateUtil.formatDate(picked));
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            notifyHost(false);
        }

        private void notifyHost(boolean open) {
            if (getActivity() instanceof DriveEventListener) {
                ((DriveEventListener) getActivity()).calendarGUI(open);
            }
        }
    }

    /**
     * Time picker that opens at hour:minute and writes the picked time into field as "HH:mm".
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        private final int hour;
        private final int minute;
        private final boolean is24Hour;
        private final EditText field;

        public TimePickerFragment() {
            this(0, 0, true, null);
        }

        public TimePickerFragment(int hour, int minute, boolean is24Hour, EditText field) {
            this.hour = hour;
            this.minute = minute;
            this.is24Hour = is24Hour;
            this.field = field;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new TimePickerDialog(getActivity(), this, hour, minute, is24Hour);
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
            if (field != null) {
                field.setText(String.format(Locale.US, "%02d:%02d", hourOfDay, minuteOfHour));
            }
        }
    }
}
