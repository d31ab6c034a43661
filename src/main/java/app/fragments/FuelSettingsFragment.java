/*
 * Shows and stores the fuel options: fuel type, engine litres, the warning sensitivity and the MPG
 * flags, all kept in one Settings2 store. onCreateView inflates the layout and calls setupViews,
 * which fills every widget from the stored values and wires the listeners. saveSettings reads the
 * widgets back through the inflated view. The back key and the toolbar home arrow both lead to
 * close, which saves and then tells the host activity through FuelSettingsListener. The host
 * activity must implement that interface and be an AppCompatActivity, because onAttach,
 * onCreateView and onResume cast it.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.syrazo.trippi.quarotec.R;

import app.prefs.FuelType;
import app.prefs.Settings2;

import app.util.StringPairHelper;

/**
 * Fuel type, engine litres and MPG options, stored in Settings2 under "SyrazoQuarotec". Most values
 * are written when the screen closes, but the warning slider and the MPG checkboxes write at once.
 */
public class FuelSettingsFragment extends Fragment  {

    /**
     * Created in setupViews and shared by every widget listener and by saveSettings, so setupViews
     * must run before any of them.
     */
    private Settings2 settings;
    private View view;
    /**
     * Host activity cast in onAttach; close calls its onClose2.
     */
    private FuelSettingsListener listener;


    /**
     * Saves first, then hands control to the host; this fragment does not remove itself, so that
     * is left to onClose2.
     */
    private void close() {
        StringPairHelper.handleFirst("FUEL", "CLOSE FUEL DIALOG");
        saveSettings();
        listener.onClose2();
    }

    private void setupViews() {
        settings = new Settings2(getActivity().getApplicationContext(), "SyrazoQuarotec");

        // The root view must hold focus for the key listener below to receive the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                StringPairHelper.handleThird("FUEL", "keyCode: " + keyCode);

                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    // Only ACTION_DOWN saves and closes, but true is returned for the matching
                    // ACTION_UP too, so the host never handles that back press. close saves again,
                    // so this path writes the same values twice.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        StringPairHelper.handleThird("FUEL", "onKey Back listener is working!!!");
                        saveSettings();
                        close();
                    }

                    return true;

                } else {

                    return false; // pass on to be processed as normal

                }
            }
        });


        SeekBar warnbar = (SeekBar) view.findViewById(R.id.warnsensitive);
        // The progress is set before the change listener is attached, so filling the bar at setup
        // writes nothing back.
        warnbar.setProgress(settings.getWarnSend());
        int sense = settings.getWarnSend();
        final TextView sensBox = (TextView) view.findViewById(R.id.sensbox);
        sensBox.setText(sense + "");


        warnbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sensBox.setText(progress + "");
                // Every slider move is written to the store at once, not only in saveSettings.
                settings.setWarnSend(progress);
            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        RadioGroup mRadioGroup = (RadioGroup) view.findViewById(R.id.fuel_unit_selection);

        if (mRadioGroup != null) {

            // The type is stored as an enum ordinal; any stored ordinal other than BENSINE's
            // checks the diesel button.
            if (settings.getFuelType() == FuelType.BENSINE.ordinal()) {
                mRadioGroup.check(R.id.bensine_select);
            } else {
                mRadioGroup.check(R.id.diesel_select);
            }

        }

        final EditText litres = (EditText) view
                .findViewById(R.id.editTextLitres);

        // The stored float is shown as text, for example 1.6f becomes "1.6"; saveSettings parses
        // this text back.
        litres.setText(settings.getEngineLitre() + "");

        // The litres field is editable only while the legacy MPG flag is stored as on.
        if (settings.isMpgLegacy()) {

            litres.setEnabled(true);
            litres.setTextColor(Color.BLACK);

        } else {
            litres.setEnabled(false);
            litres.setTextColor(Color.GRAY);

        }

        final CheckBox legacy = (CheckBox) view
                .findViewById(R.id.legacyMPG);

        final CheckBox mpgOn = (CheckBox) view.findViewById(R.id.mpgCheckBox);

        if (mpgOn != null) {

            mpgOn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Is the view now checked?
                    boolean checked = ((CheckBox) v).isChecked();


                    // Turning MPG on re-enables the litres field only if legacy is already
                    // checked. Turning it off locks both litres and the legacy box, and the legacy
                    // box's checked state is left as it is.
                    if (checked) {
                        StringPairHelper.handleFirst("TaxiMEtter",
                                "MPG ENABLED");
                        settings.setMpgMode(true);

                        if (legacy.isChecked()) {
                            litres.setEnabled(true);
                            litres.setTextColor(Color.BLACK);
                        }

                        legacy.setEnabled(true);

                    } else {
                        settings.setMpgMode(false);
                        litres.setEnabled(false);
                        litres.setTextColor(Color.GRAY);

                        legacy.setEnabled(false);
                        StringPairHelper.handleFirst("TaxiMEtter",
                                "MPG DISABLED");

                    }

                }
            });

        }

        if (legacy != null) {

            if (settings.isMpgLegacy()) {

                legacy.setChecked(true);

            } else {

                legacy.setChecked(false);

            }


        }

        // A legacy click writes the MPG mode flag, not the legacy flag. The legacy flag itself is
        // stored only by saveSettings.
        legacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Is the view now checked?
                boolean checked = ((CheckBox) v).isChecked();

                StringPairHelper.handleFirst("TaxiMEtter",
                        "Legacy MGP click");

                if (checked) {
                    StringPairHelper.handleThird("TaxiMEtter",
                            "Legacy MGP click CHECKED, enable EDIT");

                    litres.setEnabled(true);
                    litres.setTextColor(Color.BLACK);
                    settings.setMpgMode(true);

                } else {
                    StringPairHelper.handleThird("TaxiMEtter",
                            "Legacy MGP NOT, DISALBE edit");
                    litres.setEnabled(false);
                    litres.setTextColor(Color.GRAY);
                    settings.setMpgMode(false);


                }

                //Also keep values safe


                if (litres.getText().toString().equals("")
                        || litres.getText().length() <= 0
                        || litres.getText().toString().equals(".")) {

                    // An empty field or a lone "." cannot be parsed, so 1.6 is stored instead.
                    settings.setEngineLitre(1.6f);


                } else {

                    // Text such as ".5" parses to 0.5. Text that Float.valueOf rejects throws
                    // NumberFormatException, which nothing here catches.
                    settings.setEngineLitre(Float.valueOf(litres.getText()
                            .toString()));
                }

            }
        });


        if (mpgOn != null) {

            if (settings.isMpgMode()) {

                mpgOn.setChecked(true);

            } else {
                mpgOn.setChecked(false);
            }

        }

        CheckBox mpgWarn = (CheckBox) view.findViewById(R.id.mpgWarnBox);

        if (mpgWarn != null) {

            if (settings.isMpgWarn()) {

                mpgWarn.setChecked(true);

            } else {

                mpgWarn.setChecked(false);

            }

        }


    }

    /**
     * Reads every widget through view, so it must run before onDestroyView sets view to null.
     */
    private void saveSettings() {

        StringPairHelper.handleFirst("FUEL", "SAVE FUEL SETTINGS");

        RadioGroup mRadioGroup = (RadioGroup) view.findViewById(R.id.fuel_unit_selection);

        // Any id other than the bensine button, including -1 when nothing is checked, stores
        // DIESEL.
        switch (mRadioGroup.getCheckedRadioButtonId()) {
            case R.id.bensine_select:
                settings.setFuelType(FuelType.BENSINE);
                break;

            default:
                settings.setFuelType(FuelType.DIESEL);
                break;


        }


        final EditText litres = (EditText) view
                .findViewById(R.id.editTextLitres);


        // Uses the same fallback as the legacy click handler: "" or "." stores 1.6, and any other
        // text goes to Float.valueOf.
        if (litres.getText().toString().equals("")
                || litres.getText().length() <= 0
                || litres.getText().toString().equals(".")) {


            StringPairHelper.handleFirst("FULE", "SAVE Litres default");
            settings.setEngineLitre(1.6f);


        } else {

            StringPairHelper.handleFirst("FUEL", "SAVE Litres string:" + litres.getText().toString());

            settings.setEngineLitre(Float.valueOf(litres.getText()
                    .toString()));

        }


        CheckBox mpgWarn = (CheckBox) view.findViewById(R.id.mpgWarnBox);

        if (mpgWarn.isChecked()) {

            settings.setMpgWarn(true);

        } else {

            settings.setMpgWarn(false);

        }

        final CheckBox legacy = (CheckBox) view
                .findViewById(R.id.legacyMPG);


        // Only the checked case also calls setBooleanAndClear on "ECODisp". Unchecking legacy
        // leaves that key untouched.
        if (legacy.isChecked()) {

            settings.setMpgLegacy(true);
            settings.setBooleanAndClear("ECODisp", true);

        } else {

            settings.setMpgLegacy(false);

        }

        // Re-reads the flag just stored, so the field's state matches what was saved.
        if (settings.isMpgLegacy()) {

            litres.setEnabled(true);
            litres.setTextColor(Color.BLACK);

        } else {

            litres.setEnabled(false);
            litres.setTextColor(Color.GRAY);

        }


    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        try {
            // The context is cast to Activity and then to the listener; a host without the
            // interface fails here, at attach time.
            listener = (FuelSettingsListener) (Activity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement SellFragmentListener");
        }
    }

    // Container Activity must implement this interface
    public interface FuelSettingsListener {
        void onClose2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.settings_fuel, container, false);



        Toolbar toolbar = (Toolbar) view
                .findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);


        setupViews();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, saveSettings and close must not run, since both go through view.
        view = null;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        StringPairHelper.handleFirst("FUEL", "OptionItem click" + item.getItemId());


        switch (item.getItemId()) {

            case android.R.id.home:


                // close saves as well, so the home arrow also writes the settings twice.
                saveSettings();

                close();

                return true;


            default:

                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Expects all five items to exist in the host's menu; if findItem returns null, setVisible
        // throws.
        MenuItem item = menu.findItem(R.id.action_locateme);
        item.setVisible(false);

        item = menu.findItem(R.id.action_gpsobd);
        item.setVisible(false);

        item = menu.findItem(R.id.action_dasboard);
        item.setVisible(false);

        item = menu.findItem(R.id.action_2d_map);
        item.setVisible(false);

        item = menu.findItem(R.id.action_mapoffon);
        item.setVisible(false);

        super.onPrepareOptionsMenu(menu);

    }

    @Override
    public void onResume() {

        super.onResume();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionbar = ((AppCompatActivity) getActivity())
                .getSupportActionBar();
        actionbar.setTitle(getString(R.string.fuel_settings));
        // With home-as-up enabled, the toolbar arrow arrives in onOptionsItemSelected as
        // android.R.id.home.
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeButtonEnabled(true);

        // Required for onOptionsItemSelected and onPrepareOptionsMenu to be called on this
        // fragment.
        setHasOptionsMenu(true);

    }


}
