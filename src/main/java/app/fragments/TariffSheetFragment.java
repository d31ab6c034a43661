/*
 * Builds a bottom sheet of taxi-meter controls from a one-time snapshot of QuarotecMainActivity's
 * state and stored settings, and turns each tap into a call back into that activity. onCreateView
 * copies the activity's flags into fields, inflates the layout, and then sets visibility, labels
 * and green, black or grey highlights for several groups: the drive buttons, tariffs T1 to T4,
 * extra fare slots E1 to E8 (through bindSlots), payment and mode buttons. Every click handler
 * ends with dismiss, which removes this fragment in a transaction and tells the activity through
 * hideSheet. refreshModeLabel and bindSlots look up views through rootView, so both must run after
 * inflation. The snapshot is not refreshed while the sheet stays open.
 */
package app.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.syrazo.trippi.quarotec.R;
import com.google.gson.Gson;

import app.util.StringPairHelper;

import syrazo.taximetter.QuarotecMainActivity;

import app.fare.FareSettings;
import app.prefs.Settings2;
import app.prefs.EventType;
import quanetro.tariff.TariffDisplay;

/**
 * Bottom sheet of meter actions that only works inside QuarotecMainActivity, because every step
 * casts getActivity() to that class. Each button forwards one request to the activity and then
 * removes the sheet.
 */
public class TariffSheetFragment extends Fragment {
    /**
     * Overwritten in onCreateView by refreshModeLabel with the stored taxipricemode, so the
     * initial 10 only holds before that call; the T1 and T3 handlers pass it to changeTariff as
     * the last argument.
     */
    public int tariffMode = 10;
    /**
     * Active flags for extra fare slots E1 to E8, copied from the activity once per view creation;
     * bindSlots paints a slot green when its flag is set, and the copies are not updated while the
     * sheet is open.
     */
    boolean e1Active = false;
    boolean e2Active = false;
    boolean e3Active = false;
    boolean e4Active = false;
    boolean e5Active = false;
    boolean e6Active = false;
    boolean e7Active = false;
    boolean e8Active = false;
    /**
     * Copied from the activity's isSoundOn; when set, the wait button is painted green and
     * relabelled with the continue text.
     */
    boolean waitActive = false;
    /**
     * Copied from airportMode; chooses green or black for the airport button.
     */
    boolean airportActive = false;
    /**
     * Copied from isTollRoad; when set, the pause button is painted green.
     */
    boolean pauseActive = false;
    /**
     * Copied from the activity's running flag; decides which one of the stop-here and
     * metered-start buttons is shown.
     */
    boolean meteredRunning = false;
    boolean tariffIs20 = false;
    /**
     * Set from the timeanddistance setting; the T1 to T4 handlers read it at click time to choose
     * between DISTANCE and TIMEANDDISTANCE.
     */
    boolean timeAndDistance = false;

    /**
     * The inflated sheet; bindSlots and refreshModeLabel find their buttons through it, so neither
     * may run before it is assigned.
     */
    private View rootView;

    /**
     * The activity's fareCalculator2 object, held by reference; the T buttons call changeTariff on
     * it.
     */
    private TariffDisplay tariffDisplay;

    /**
     * Builds the whole sheet in one pass: snapshot activity state, hook the back key, set the mode
     * label, then configure each button group; rootView must exist before any lookup.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.tarif_sheet, container, false);


        // Each of these casts assumes the host is QuarotecMainActivity; any other host makes the
        // cast throw ClassCastException.
        e1Active = ((QuarotecMainActivity)getActivity()).e1Enabled;
        e2Active = ((QuarotecMainActivity)getActivity()).e2Enabled;
        e3Active = ((QuarotecMainActivity)getActivity()).e3Enabled;
        e4Active = ((QuarotecMainActivity)getActivity()).e4Enabled;
        e5Active = ((QuarotecMainActivity)getActivity()).e5Enabled;
        e6Active = ((QuarotecMainActivity)getActivity()).e6Enabled;
        e7Active = ((QuarotecMainActivity)getActivity()).e7Enabled;
        e8Active = ((QuarotecMainActivity)getActivity()).e8Enabled;
        waitActive =  ((QuarotecMainActivity)getActivity()).isSoundOn;

        airportActive = ((QuarotecMainActivity)getActivity()).airportMode;
        pauseActive = ((QuarotecMainActivity)getActivity()).isTollRoad;
        tariffDisplay = ((QuarotecMainActivity)getActivity()).fareCalculator2;
        meteredRunning = ((QuarotecMainActivity)getActivity()).running;
        tariffIs20 = ((QuarotecMainActivity)getActivity()).priceMode == 20;

        // The view must be focusable and hold focus to receive key events, otherwise the back-key
        // listener below never fires.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                StringPairHelper.handleThird("TaxiMetter", "keyCode: " + keyCode);
                // Back is consumed on both its down and up events so the activity never handles
                // it, but dismiss runs only on ACTION_DOWN, so one press closes the sheet once
                // rather than twice.
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    StringPairHelper.handleThird("TaxiMetter", "onKey Back listener is working!!!");
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        dismiss();
                    }
                    return true;
                }
                else {
                    // Other keys are returned unhandled so normal dispatch continues.
                    return false;
                }
            }
        });

        // Loads taxipricemode into tariffMode and sets the night button label before any click
        // handler can read tariffMode.
        refreshModeLabel();
        // A separate Settings2 instance over the same store name; bindSlots and refreshModeLabel
        // each open their own as well.
        Settings2 prefs = new Settings2(getActivity().getApplicationContext(), "SyrazoQuarotec");
        timeAndDistance = prefs.hasTrueValue("timeanddistance");

        View stopHereBtn = rootView.findViewById(R.id.stophere);
        View meteredStartBtn = rootView.findViewById(R.id.mettered_start);

        // Only one of the two buttons is visible, chosen from the running snapshot; both make the
        // same toggleDrive(true, false) call, so the label differs but the request does not.
        if(meteredRunning) {
            stopHereBtn.setVisibility(View.VISIBLE);
            meteredStartBtn.setVisibility(View.GONE);
        }
        else {
            stopHereBtn.setVisibility(View.GONE);
            meteredStartBtn.setVisibility(View.VISIBLE);
        }

        stopHereBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((QuarotecMainActivity)getActivity()).toggleDrive(true,false);
                dismiss();
            }
        });

        meteredStartBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((QuarotecMainActivity)getActivity()).toggleDrive(true,false);
                dismiss();
            }
        });


        View t1Button = rootView.findViewById(R.id.t1);
        // Hidden only when isTrueDefault reports showt1 as not true; the highlight below is still
        // applied to the hidden button.
        if(!prefs.isTrueDefault("showt1")) {
            t1Button.setVisibility(View.GONE);
        }
        // Green marks the current rate only while custom fees are off; with customFeesOnUse set,
        // all of T1 to T4 stay black, since each checks it the same way.
        if(((QuarotecMainActivity)getActivity()).activeRateNum == 1 && !((QuarotecMainActivity) getActivity()).customFeesOnUse) {
            t1Button.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.staticGreen));
        }
        else {
            t1Button.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Black));
        }

        t1Button.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                ((QuarotecMainActivity)getActivity()).fixedPrice = false;
                // The last argument is the tariffMode field, read from taxipricemode when the
                // sheet was built.
                tariffDisplay.changeTariff(true, 1,false, tariffMode);
                // With timeanddistance set the mode becomes TIMEANDDISTANCE with the last flag
                // true, otherwise DISTANCE with it false; with the setting on, tapping T1 calls
                // changeTaxiDriveMode(TIMEANDDISTANCE, false, 1, false, true).
                if(!timeAndDistance) {
                    ((QuarotecMainActivity) getActivity()).changeTaxiDriveMode(EventType.DISTANCE, false, 1, false, false);
                }
                else {
                    ((QuarotecMainActivity) getActivity()).changeTaxiDriveMode(EventType.TIMEANDDISTANCE, false, 1, false, true);
                }
                dismiss();
            }
        });

        // T2 follows the T1 steps with rate number 2 and the showt2 setting.
        View t2Button = rootView.findViewById(R.id.t2);
        if(!prefs.isTrueDefault("showt2")) {
            t2Button.setVisibility(View.GONE);
        }
        // Green only when rate 2 is active and custom fees are not in use.
        if(((QuarotecMainActivity)getActivity()).activeRateNum == 2 && !((QuarotecMainActivity) getActivity()).customFeesOnUse) {
            t2Button.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.staticGreen));
        }
        else {
            t2Button.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Black));
        }
        t2Button.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                ((QuarotecMainActivity)getActivity()).fixedPrice = false;
                // Here the last argument is read from the activity's priceMode at click time.
                tariffDisplay.changeTariff(true, 2,false, ((QuarotecMainActivity)getActivity()).priceMode);
                if(!timeAndDistance) {
                    ((QuarotecMainActivity) getActivity()).changeTaxiDriveMode(EventType.DISTANCE, false, 2, false, false);
                }
                else {
                    ((QuarotecMainActivity) getActivity()).changeTaxiDriveMode(EventType.TIMEANDDISTANCE, false, 2, false, true);
                }
                dismiss();
            }
        });

        // T3 follows the T1 steps with rate number 3, including passing the tariffMode field.
        View t3Button = rootView.findViewById(R.id.t3);
        if(!prefs.isTrueDefault("showt3")) {
            t3Button.setVisibility(View.GONE);
        }
        if(((QuarotecMainActivity)getActivity()).activeRateNum == 3 && !((QuarotecMainActivity) getActivity()).customFeesOnUse) {
            t3Button.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.staticGreen));
        }
        else {
            t3Button.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Black));
        }
        t3Button.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                ((QuarotecMainActivity)getActivity()).fixedPrice = false;
                tariffDisplay.changeTariff(true, 3,false, tariffMode);
                if(!timeAndDistance) {
                    ((QuarotecMainActivity) getActivity()).changeTaxiDriveMode(EventType.DISTANCE, false, 3, false, false);
                }
                else {
                    ((QuarotecMainActivity) getActivity()).changeTaxiDriveMode(EventType.TIMEANDDISTANCE, false, 3, false, true);
                }
                dismiss();
            }
        });

        // T4 follows the T2 steps with rate number 4, reading priceMode from the activity at click
        // time.
        View t4Button = rootView.findViewById(R.id.t4);
        if(!prefs.isTrueDefault("showt4")) {
            t4Button.setVisibility(View.GONE);
        }
        if(((QuarotecMainActivity)getActivity()).activeRateNum == 4 && !((QuarotecMainActivity) getActivity()).customFeesOnUse) {
            t4Button.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.staticGreen));
        }
        else {
            t4Button.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Black));
        }
        t4Button.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                ((QuarotecMainActivity)getActivity()).fixedPrice = false;
                tariffDisplay.changeTariff(true, 4,false,((QuarotecMainActivity)getActivity()).priceMode);
                if(!timeAndDistance) {
                    ((QuarotecMainActivity) getActivity()).changeTaxiDriveMode(EventType.DISTANCE, false, 4, false, false);
                }
                else {
                    ((QuarotecMainActivity) getActivity()).changeTaxiDriveMode(EventType.TIMEANDDISTANCE, false, 4, false, true);
                }
                dismiss();
            }
        });

        Button nightBut = rootView.findViewById(R.id.nb);
        nightBut.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {

                ((QuarotecMainActivity)getActivity()).toggleNbMode();
                // Runs after toggleNbMode so the label and tariffMode reflect whatever
                // taxipricemode holds after the toggle, though dismiss removes the sheet right
                // afterwards.
                refreshModeLabel();

                dismiss();
            }
        });

        // The three calculation buttons always pass rate number 1, whatever T button is
        // highlighted; they differ in event type and in the last flag, which is true for
        // TIMEANDDISTANCE and TIME and false for DISTANCE.
        Button calcDistAndTimeButton = rootView.findViewById(R.id.calcDistAndTime);
        calcDistAndTimeButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                ((QuarotecMainActivity)getActivity()).changeTaxiDriveMode(EventType.TIMEANDDISTANCE, false,1, false, true);

                dismiss();
            }
        });

        Button calcDistButton = rootView.findViewById(R.id.calcDist);
        calcDistButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                ((QuarotecMainActivity)getActivity()).changeTaxiDriveMode(EventType.DISTANCE, false,1,false,false);
                dismiss();
            }
        });

        Button byTimeCalcButton = rootView.findViewById(R.id.byTime);
        byTimeCalcButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                ((QuarotecMainActivity)getActivity()).changeTaxiDriveMode(EventType.TIME, false,1, false, true);

                dismiss();
            }
        });

        // The fixed and btfixed buttons make the same chooseNextScreen call.
        Button fixedButton = rootView.findViewById(R.id.fixed);
        fixedButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                ((QuarotecMainActivity)getActivity()).chooseNextScreen();
                dismiss();
            }
        });


        // Tapping the sheet's own container, outside any button, closes it with no other action.
        LinearLayout bsLayout = rootView.findViewById(R.id.bottom_sheet);
        bsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        // Configures E1 to E8 after the T buttons; it relies on rootView and on the e1Active to
        // e8Active snapshot taken above.
        bindSlots();

        // This and each following button forwards one call to the activity and closes the sheet;
        // none of their handlers reads snapshot state at click time.
        Button btzeroButton = rootView.findViewById(R.id.btzerometter);
        btzeroButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                ((QuarotecMainActivity)getActivity()).resetMeterDisplay(false);
                dismiss();
            }
        });

        Button btpaymentButton = rootView.findViewById(R.id.btpayment);
        btpaymentButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                ((QuarotecMainActivity)getActivity()).showReceipt(false, false);
                dismiss();
            }
        });

        Button btspayment2Button = rootView.findViewById(R.id.btpspitayment);
        btspayment2Button.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                ((QuarotecMainActivity)getActivity()).showSplitPaymentDialog();
                dismiss();
            }
        });

        // Only the active state is styled here; when waitActive is false the layout's own
        // background and text are kept.
        Button waitButton = rootView.findViewById(R.id.bigwait);
        if(waitActive) {
            waitButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.staticGreen));
            waitButton.setText(getString(R.string.txt_continue));
        }
        waitButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                ((QuarotecMainActivity)getActivity()).sendWaiting();
                dismiss();
            }
        });

        // Like the wait button, the pause button is recoloured only when active, and its label is
        // left unchanged.
        Button pauseButton = rootView.findViewById(R.id.bigpause);
        if(pauseActive) {
            pauseButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.staticGreen));
        }
        pauseButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                ((QuarotecMainActivity)getActivity()).togglePause();
                dismiss();
            }
        });

        Button btCorrectButton = rootView.findViewById(R.id.btcorrect);
        btCorrectButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                ((QuarotecMainActivity)getActivity()).showCorrectionDialog();
                dismiss();
            }
        });

        Button btFixedButton = rootView.findViewById(R.id.btfixed);
        btFixedButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                ((QuarotecMainActivity)getActivity()).chooseNextScreen();
                dismiss();
            }
        });

        Button zerorunButton = rootView.findViewById(R.id.zerorun);
        zerorunButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                ((QuarotecMainActivity)getActivity()).startDrive();
                dismiss();
            }
        });

        boolean canUseGoogleNav =  prefs.hasTrueValue("googlenav");
        ImageButton googleNavButton = (ImageButton)rootView.findViewById(R.id.googlemaps);
        // show the button only if Google navigation is switched on
        if(canUseGoogleNav) {
            googleNavButton.setEnabled(true);
            googleNavButton.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the button's space in the layout, and disabling it
            // also blocks clicks even though the listener is still attached.
            googleNavButton.setEnabled(false);
            googleNavButton.setVisibility(View.INVISIBLE);
        }
        googleNavButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                ((QuarotecMainActivity)getActivity()).toggleHeadDisplay();
                dismiss();
            }
        });

        Button btAirportButton = rootView.findViewById(R.id.btairport);
        // Unlike wait and pause, the airport button is coloured explicitly both ways: green when
        // airportMode was on, black otherwise.
        if(!airportActive) {
            btAirportButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Black));
        }
        else {
            btAirportButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.staticGreen));
        }
        btAirportButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                ((QuarotecMainActivity)getActivity()).toggleAirportMode();
                dismiss();
            }
        });

        // Returned to the fragment manager, which attaches it to the container.
        return rootView;
    }

    /**
     * Removes this fragment and then asks the activity to hide its sheet; commit only schedules
     * the removal, so the fragment is still attached and getActivity() still returns the host when
     * hideSheet is called.
     */
    private void dismiss() {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.remove(this).commit();
        ((QuarotecMainActivity)getActivity()).hideSheet();
    }

    /**
     * Sets up the eight extra fare buttons from FareSettings JSON stored under keys E1 to E8, each
     * with the same steps: green if its active flag is set, hidden unless the stored text is at
     * least 10 characters, labelled with the fare name, greyed when a fee is custom, and finally
     * hidden when its show setting is not true. Later steps override earlier ones, so an active
     * custom slot shows DarkGrey, not green, and a hidden slot stays hidden whatever its colour.
     */
    private void bindSlots() {

        Settings2 prefs = new Settings2(getActivity().getApplicationContext(), "SyrazoQuarotec");

        String e1json = prefs.getStringOr("E1","");

        Button e1but = rootView.findViewById(R.id.e1);
        if(e1Active) {
            e1but.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.staticGreen));
        }

        // The length check is the only test applied: text under 10 characters, including a missing
        // entry, hides the button; longer text is parsed as it is, and Gson throws on malformed
        // JSON, which would escape bindSlots and onCreateView.
        if(e1json.length() >= 10){
            e1but.setVisibility(View.VISIBLE);
            Gson gson = new Gson();
            // Parsed once while the sheet is built and captured by the click handler, so a fare
            // saved afterwards is not seen until the sheet is recreated.
            final FareSettings fare = gson.fromJson(e1json, FareSettings.class);
            e1but.setText(fare.name);
            // DarkGrey replaces any green set above when either the start fee or the time fee is
            // CUSTOM.
            if (fare.startFeeType == FareSettings.StartFeeType.CUSTOM || fare.timeFeeType == FareSettings.TimeFeeType.CUSTOM) {
                e1but.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.DarkGrey));
            }

            e1but.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    // Maps timeFeeType to two flags: CUSTOM gives custom=true and normal=true,
                    // NORMAL gives only normal=true, and any other value leaves both false; a fare
                    // with a NORMAL time fee sends changeTaxiDriveMode(E1, onlyStartFee, 0, false,
                    // true).
                    boolean custom = false;
                    boolean normal = false;
                    if(fare.timeFeeType == FareSettings.TimeFeeType.CUSTOM) {
                        custom = true;
                        normal = true;
                    }
                    else if(fare.timeFeeType == FareSettings.TimeFeeType.NORMAL) {
                        normal = true;
                    }

                    ((QuarotecMainActivity)getActivity()).changeTaxiDriveMode(EventType.E1, fare.onlyStartFee, 0,custom,normal);

                    dismiss();
                }
            });
        }
        else {
            e1but.setVisibility(View.GONE);
        }
        // Applied last so the show setting hides the button even when a valid fare was stored.
        if(!prefs.isTrueDefault("showe1")) {
            e1but.setVisibility(View.GONE);
        }

        // E2 to E8 repeat the E1 steps, each with its own key, button, active flag, event type and
        // show setting.
        String e2json = prefs.getStringOr("E2","");

        Button e2but = rootView.findViewById(R.id.e2);
        if(e2Active) {
            e2but.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.staticGreen));
        }

        if(e2json.length() >= 10){
            e2but.setVisibility(View.VISIBLE);
            Gson gson = new Gson();
            final FareSettings fare = gson.fromJson(e2json, FareSettings.class);
            e2but.setText(fare.name);
            if (fare.startFeeType == FareSettings.StartFeeType.CUSTOM || fare.timeFeeType == FareSettings.TimeFeeType.CUSTOM) {
                e2but.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.DarkGrey));
            }

            e2but.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    boolean custom = false;
                    boolean normal = false;
                    if(fare.timeFeeType == FareSettings.TimeFeeType.CUSTOM) {
                        custom = true;
                        normal = true;
                    }
                    else if(fare.timeFeeType == FareSettings.TimeFeeType.NORMAL) {
                        normal = true;
                    }

                    ((QuarotecMainActivity)getActivity()).changeTaxiDriveMode(EventType.E2, fare.onlyStartFee, 0, custom, normal);

                    dismiss();
                }
            });
        }
        else {
            e2but.setVisibility(View.GONE);
        }
        if(!prefs.isTrueDefault("showe2")) {
            e2but.setVisibility(View.GONE);
        }

        String e3json = prefs.getStringOr("E3","");

        Button e3but = rootView.findViewById(R.id.e3);
        if(e3Active) {
            e3but.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.staticGreen));
        }

        if(e3json.length() >= 10){
            e3but.setVisibility(View.VISIBLE);
            Gson gson = new Gson();
            final FareSettings fare = gson.fromJson(e3json, FareSettings.class);
            e3but.setText(fare.name);
            if (fare.startFeeType == FareSettings.StartFeeType.CUSTOM || fare.timeFeeType == FareSettings.TimeFeeType.CUSTOM) {
                e3but.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.DarkGrey));
            }

            e3but.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    boolean custom = false;
                    boolean normal = false;
                    if(fare.timeFeeType == FareSettings.TimeFeeType.CUSTOM) {
                        custom = true;
                        normal = true;
                    }
                    else if(fare.timeFeeType == FareSettings.TimeFeeType.NORMAL) {
                        normal = true;
                    }

                    ((QuarotecMainActivity)getActivity()).changeTaxiDriveMode(EventType.E3, fare.onlyStartFee, 0, custom, normal);

                    dismiss();
                }
            });
        }
        else {
            e3but.setVisibility(View.GONE);
        }
        if(!prefs.isTrueDefault("showe3")) {
            e3but.setVisibility(View.GONE);
        }

        String e4json = prefs.getStringOr("E4","");

        Button e4but = rootView.findViewById(R.id.e4);
        if(e4Active) {
            e4but.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.staticGreen));
        }

        if(e4json.length() >= 10){
            e4but.setVisibility(View.VISIBLE);
            Gson gson = new Gson();
            final FareSettings fare = gson.fromJson(e4json, FareSettings.class);

            e4but.setText(fare.name);
            StringBuilder builder = new StringBuilder()
                    .append("SET E4:")
                    .append(fare.name)
                    .append(" ")
                    .append(fare.startFeeType)
                    .append(" ")
                    .append(fare.timeFeeType);

            if (fare.startFeeType == FareSettings.StartFeeType.CUSTOM || fare.timeFeeType == FareSettings.TimeFeeType.CUSTOM) {
                e4but.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.DarkGrey));
            }

            e4but.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    boolean custom = false;
                    boolean normal = false;

                    if(fare.timeFeeType == FareSettings.TimeFeeType.CUSTOM) {
                        custom = true;
                        normal = true;
                    }
                    else if(fare.timeFeeType == FareSettings.TimeFeeType.NORMAL) {
                        normal = true;
                    }

                    ((QuarotecMainActivity)getActivity()).changeTaxiDriveMode(EventType.E4, fare.onlyStartFee, 0, custom, normal);

                    dismiss();
                }
            });
        }
        else {
            e4but.setVisibility(View.GONE);
        }
        if(!prefs.isTrueDefault("showe4")) {
            e4but.setVisibility(View.GONE);
        }

        // e5  -------------------------
        String e5json = prefs.getStringOr("E5","");

        Button e5but = rootView.findViewById(R.id.e5) ;
        if(e5Active) {
            e5but.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.staticGreen));
        }

        if(e5json.length() >= 10){
            e5but.setVisibility(View.VISIBLE);
            Gson gson = new Gson();
            final FareSettings fare = gson.fromJson(e5json, FareSettings.class);

            e5but.setText(fare.name);
            StringBuilder builder = new StringBuilder()
                    .append("SET E5:")
                    .append(fare.name)
                    .append(" ")
                    .append(fare.startFeeType)
                    .append(" ")
                    .append(fare.timeFeeType);

            if (fare.startFeeType == FareSettings.StartFeeType.CUSTOM || fare.timeFeeType == FareSettings.TimeFeeType.CUSTOM) {
                  e5but.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.DarkGrey));
            }

            e5but.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    boolean custom = false;
                    boolean normal = false;
                    if(fare.timeFeeType == FareSettings.TimeFeeType.CUSTOM) {
                        custom = true;
                        normal = true;
                    }
                    else if(fare.timeFeeType == FareSettings.TimeFeeType.NORMAL) {
                        normal = true;
                    }

                    ((QuarotecMainActivity)getActivity()).changeTaxiDriveMode(EventType.E5, fare.onlyStartFee, 0,custom, normal);
                    dismiss();
                }
            });
        }
        else {
            e5but.setVisibility(View.GONE);
        }
        if(!prefs.isTrueDefault("showe5")) {
            e5but.setVisibility(View.GONE);
        }

        // e6  -------------------------
        String e6json = prefs.getStringOr("E6","");

        Button e6but = rootView.findViewById(R.id.e6);
        if(e6Active) {
            e6but.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.staticGreen));
        }

        if(e6json.length() >= 10){
            e6but.setVisibility(View.VISIBLE);
            Gson gson = new Gson();
            final FareSettings fare = gson.fromJson(e6json, FareSettings.class);

            e6but.setText(fare.name);

            StringBuilder builder = new StringBuilder()
                    .append("SET E6:")
                    .append(fare.name)
                    .append(" ")
                    .append(fare.startFeeType)
                    .append(" ")
                    .append(fare.timeFeeType);

            if (fare.startFeeType == FareSettings.StartFeeType.CUSTOM || fare.timeFeeType == FareSettings.TimeFeeType.CUSTOM) {
                e6but.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.DarkGrey));
            }

            e6but.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    boolean custom = false;
                    boolean normal = false;
                    if(fare.timeFeeType == FareSettings.TimeFeeType.CUSTOM) {
                        custom = true;
                        normal = true;
                    }
                    else if(fare.timeFeeType == FareSettings.TimeFeeType.NORMAL) {
                        normal = true;
                    }

                    ((QuarotecMainActivity)getActivity()).changeTaxiDriveMode(EventType.E6, fare.onlyStartFee, 0, custom, normal);
                    dismiss();
                }
            });
        }
        else {
            e6but.setVisibility(View.GONE);
        }
        if(!prefs.isTrueDefault("showe6")) {
            e6but.setVisibility(View.GONE);
        }

        // e7  -------------------------
        String e7json = prefs.getStringOr("E7","");

        Button e7but = rootView.findViewById(R.id.e7);
        if(e7Active) {
            e7but.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.staticGreen));
        }

        if(e7json.length() >= 10){
            e7but.setVisibility(View.VISIBLE);
            Gson gson = new Gson();
            final FareSettings fare = gson.fromJson(e7json, FareSettings.class);

            e7but.setText(fare.name);

            StringBuilder builder = new StringBuilder()
                    .append("SET E7:")
                    .append(fare.name)
                    .append(" ")
                    .append(fare.startFeeType)
                    .append(" ")
                    .append(fare.timeFeeType);

            if (fare.startFeeType == FareSettings.StartFeeType.CUSTOM || fare.timeFeeType == FareSettings.TimeFeeType.CUSTOM) {
                e7but.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.DarkGrey));
            }

            e7but.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    boolean custom = false;
                    boolean normal = false;
                    if(fare.timeFeeType == FareSettings.TimeFeeType.CUSTOM) {
                        custom = true;
                        normal = true;
                    }
                    else if(fare.timeFeeType == FareSettings.TimeFeeType.NORMAL) {
                        normal = true;
                    }

                    ((QuarotecMainActivity)getActivity()).changeTaxiDriveMode(EventType.E7, fare.onlyStartFee, 0, custom, normal);
                    dismiss();
                }
            });
        }
        else {
            e7but.setVisibility(View.GONE);
        }
        if(!prefs.isTrueDefault("showe7")) {
            e7but.setVisibility(View.GONE);
        }

        // e8  -------------------------
        String e8json = prefs.getStringOr("E8","");

        Button e8but = rootView.findViewById(R.id.e8);
        if(e8Active) {
            e8but.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.staticGreen));
        }

        if(e8json.length() >= 10){
            e8but.setVisibility(View.VISIBLE);
            Gson gson = new Gson();
            final FareSettings fare = gson.fromJson(e8json, FareSettings.class);

            e8but.setText(fare.name);

            StringBuilder builder = new StringBuilder()
                    .append("SET E8:")
                    .append(fare.name)
                    .append(" ")
                    .append(fare.startFeeType)
                    .append(" ")
                    .append(fare.timeFeeType);

            if (fare.startFeeType == FareSettings.StartFeeType.CUSTOM || fare.timeFeeType == FareSettings.TimeFeeType.CUSTOM) {
                e8but.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.DarkGrey));
            }

            e8but.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    boolean custom = false;
                    boolean normal = false;
                    if(fare.timeFeeType == FareSettings.TimeFeeType.CUSTOM) {
                        custom = true;
                        normal = true;
                    }
                    else if(fare.timeFeeType == FareSettings.TimeFeeType.NORMAL) {
                        normal = true;
                    }

                    ((QuarotecMainActivity)getActivity()).changeTaxiDriveMode(EventType.E8, fare.onlyStartFee, 0, custom, normal);
                    dismiss();
                }
            });
        }
        else {
            e8but.setVisibility(View.GONE);
        }
        if(!prefs.isTrueDefault("showe8")) {
            e8but.setVisibility(View.GONE);
        }
    }

    /**
     * Stores taxipricemode in tariffMode and names the night button after it: 10 shows the night
     * text, 30 the other text, and 20 or any other value the day text, so a stored 40 also gives
     * the day label.
     */
    private void refreshModeLabel() {
        // Uses the fragment context rather than the application context used elsewhere, with the
        // same store name.
        Settings2 prefs = new Settings2(getContext(), "SyrazoQuarotec");
        tariffMode = prefs.getIntPref("taxipricemode");

        Button nightBut = rootView.findViewById(R.id.nb);
        switch (tariffMode) {
            case 10:
                nightBut.setText(getString(R.string.night_long));
                break;
            case 20:
                nightBut.setText(getString(R.string.day_long));
                break;
            case 30:
                nightBut.setText(getString(R.string.other));
                break;
            default:
                nightBut.setText(getString(R.string.day_long));
                break;
        }
    }
}
