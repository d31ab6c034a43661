/*
 * Lets the user set a six-digit odometer reading with six digit pickers and save it through the
 * host activity. When the view is built, the stored "currentodometer" integer is read, padded with
 * leading zeros and spread across the pickers, least significant digit first. Each picker change
 * rebuilds the digit string in odometerValue, which the continue button parses, stores and hands
 * to the listener before removing the fragment. The back key also removes the fragment and calls
 * onClose without saving, and a checkbox writes the inverse of its checked state to "odoenable".
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.syrazo.trippi.quarotec.R;

import app.prefs.Settings2;
import app.util.StringPairHelper;

public class OdometerFragment extends Fragment {

    /**
     * Set in onAttach from the host activity and cleared in onDestroyView.
     */
    public OdometerListener listener;
    public View rootView;
    /**
     * Digit string shared by the picker listener and the continue button; it starts as the stored
     * integer's text and becomes zero-padded, for example "001234", once the pickers are set up.
     */
    public String odometerValue;

    public interface OdometerListener {
        void onClose();
        void onSaveOdometer(int odometerValue);
    }


    /**
     * Requires the host activity to implement OdometerListener; any other host makes the cast
     * fail, and the failure is rethrown as a ClassCastException with a message.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OdometerListener) (Activity) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement SellFragmentListener");
        }
    }

    @Override
    public void onDestroyView() {
        // Drops the view and listener references so the fragment holds neither once its view is
        // gone.
        super.onDestroyView();
        rootView = null;
        listener = null;
        System.gc();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates through a clone of the inflater bound to a transparent theme, so the layout
        // takes that theme whatever the host uses.
        final Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_Taxi_Transparent);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        rootView = localInflater.inflate(R.layout.setodo, container, false);

        setupViews();

        return rootView;
    }

    private void setupViews() {

        // The root view must be focusable and focused to get key events, including the back key
        // handled below.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                StringPairHelper.handleThird( "TaxiMEtter","keyCode: "+keyCode);
                // Back is consumed on both down and up so nothing else handles it, but the close
                // runs only on ACTION_DOWN, once per press.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    StringPairHelper.handleThird("TaxiMEtter","onKey Back listener is working!!!");
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        onLoggedIn();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });


        final Settings2 taxiSettings = new Settings2(getActivity().getApplicationContext(), "SyrazoQuarotec");
        final CheckBox ck = (CheckBox)rootView.findViewById(R.id.checkBoxQuery);
        boolean value;
        value = taxiSettings.getBooleanFromStore("odoenable");
        // The checkbox is inverted against the setting: a stored true shows unchecked, and
        // checking it writes false.
        if (value==true){
            ck.setChecked(false);
        }
        else{
            ck.setChecked(true);
        }

        ck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Settings2 taxiSettings = new Settings2(getActivity().getApplicationContext(), "SyrazoQuarotec");
                if (((CheckBox)v).isChecked()) {
                    taxiSettings.setBooleanAsString("odoenable", false);
                } else {
                    taxiSettings.setBooleanAsString("odoenable", true);
                }
            };
        });

        final Button continueButton = (Button)rootView.findViewById(R.id.cont_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Settings2 taxiSettings = new Settings2(getActivity().getApplicationContext(), "SyrazoQuarotec");
                // Integer.valueOf drops the leading zeros, so "001234" is stored and passed on as
                // 1234.
                taxiSettings.setIntPref("currentodometer", Integer.valueOf(odometerValue));
                saveOdometer(odometerValue);
                onLoggedIn();
            }
        });

        final Settings2 taxiSettings2 = new Settings2(getActivity().getApplicationContext(), "SyrazoQuarotec");
        int oldValue=taxiSettings2.getIntPref("currentodometer");
        String oldValueString=String.valueOf(oldValue);
        // Starting from the stored value lets continue save the same number when no picker was
        // touched.
        odometerValue=oldValueString;

        ((TextView)rootView.findViewById(R.id.textView)).setText(oldValueString);
        new StringBuilder().append("Current value:");
        new StringBuilder().append(oldValueString);
        // Whichever picker changed, the whole value is rebuilt from all six pickers.
        NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                try{

                    NumberPicker [] numbers =  new NumberPicker[6];
                    numbers[0] = (NumberPicker)rootView.findViewById(R.id.numberPicker1);
                    numbers[1] = (NumberPicker)rootView.findViewById(R.id.numberPicker2);
                    numbers[2] = (NumberPicker)rootView.findViewById(R.id.numberPicker3);
                    numbers[3] = (NumberPicker)rootView.findViewById(R.id.numberPicker4);
                    numbers[4] = (NumberPicker)rootView.findViewById(R.id.numberPicker5);
                    numbers[5] = (NumberPicker)rootView.findViewById(R.id.numberPicker6);

                    String value="";

                    for (int i = 0; i < 6; i++) {
                        numbers[i].getDisplayedValues().toString();
                        // Prepending puts numbers[0] last and numbers[5] first, so numberPicker1
                        // holds the ones digit.
                        value = numbers[i].getDisplayedValues()[numbers[i].getValue()]+value;
                    }
                    final TextView odometerValueTextView=(TextView)rootView.findViewById(R.id.textView);
                    odometerValue=value;
                    odometerValueTextView.setText(odometerValue);

                }
                catch (Exception e){
                    Log.e("Odometer", e.toString() );
                }
            }
        };

        NumberPicker [] numbers =  new NumberPicker[6];

        numbers[0] = (NumberPicker)rootView.findViewById(R.id.numberPicker1);
        numbers[1] = (NumberPicker)rootView.findViewById(R.id.numberPicker2);
        numbers[2] = (NumberPicker)rootView.findViewById(R.id.numberPicker3);
        numbers[3] = (NumberPicker)rootView.findViewById(R.id.numberPicker4);
        numbers[4] = (NumberPicker)rootView.findViewById(R.id.numberPicker5);
        numbers[5] = (NumberPicker)rootView.findViewById(R.id.numberPicker6);
        String[] nums = new String[10];

        // The labels "0" to "9" sit at the indices of the digits they show, so a picker's value
        // equals its digit.
        for(int i=0; i<nums.length; i++) nums[i] = Integer.toString(i);

        // Only values of six or fewer digits are padded; for example 1234 becomes "001234".
        int digitcount=6;

        // Pad the stored value with leading zeros to six digits
        for (int i=0;i<digitcount;i++){
            if (odometerValue.length()<digitcount){
                odometerValue="0"+odometerValue;
            }
        }

        // Convert string to char array.
        char[] chars = odometerValue.toCharArray();


        // The range 0 to 9 spans ten values, matching the ten labels in nums.
        for (int i = 0; i < 6; i++) {
            numbers[i].setMaxValue(9);
            numbers[i].setMinValue(0);
            numbers[i].setDisplayedValues(nums);
            numbers[i].setOnValueChangedListener(valueChangeListener);
        }

        int j=0;
        // Walks the string from its last character, so for "001234" chars[5] '4' goes to
        // numbers[0] and chars[0] '0' to numbers[5], matching the order used when rebuilding.
        for (int i=5;i>-1;i--){
            try{
                new StringBuilder().append("Place this:").append(i).append(" SET THIS:").append(chars[i]);

                String hsut=Character.toString(chars[i]);
                numbers[j].setValue(Integer.valueOf(hsut));
                j++;
            }
            catch (Exception e){
                // A character that does not parse as a digit is logged here and its picker is left
                // unchanged.
                StringPairHelper.handleFirst("Odometer","Error"+e.toString());
            }

        }

    }

    /**
     * The listener is told only after the removal is committed.
     */
    private void onLoggedIn() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction().remove(OdometerFragment.this).commit();
        listener.onClose();
    }

    /**
     * Parses the string argument to an int for the listener; the log line shows the field, which
     * the continue button passes in.
     */
    private void saveOdometer(String odometer) {
        StringPairHelper.handleFirst("Odometer","SAVED:"+odometerValue);
        listener.onSaveOdometer(Integer.valueOf(odometer));
    }
}
