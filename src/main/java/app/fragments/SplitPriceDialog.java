/*
 * Builds a fare-split dialog with five buttons. Two buttons send a local broadcast with a "state"
 * extra to the OBD or GPS service action, depending on settings.isOdb(). "split" pays the fare
 * here. "spitbyvalue" also carries the typed amount and a payment description. The other three
 * buttons only notify the host activity through SplitDialogListener and then dismiss. The host
 * activity must implement that interface, or onAttach throws.
 */
package app.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrazo.trippi.quarotec.R;

import app.prefs.Settings2;

public class SplitPriceDialog extends DialogFragment {

    public interface SplitDialogListener {
        void onStopRequested();

        void onDialogClosed();
    }

    private SplitDialogListener listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The listener must be the activity itself; attaching to any other host fails at once with
        // a RuntimeException.
        if (context instanceof SplitDialogListener) {
            listener = (SplitDialogListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.TaxiDialog);
        final View view = requireActivity().getLayoutInflater().inflate(R.layout.splitprice, null);
        final Settings2 settings = new Settings2(getActivity().getBaseContext(), "SyrazoQuarotec");

        EditText value = view.findViewById(R.id.value);
        TextView.OnEditorActionListener hideKeyboard = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME actions can arrive with a null event, so the Enter-key test is guarded, and
                // DONE alone is enough to hide the keyboard.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        };
        value.setOnEditorActionListener(hideKeyboard);
        EditText descField = view.findViewById(R.id.editText5);
        if (descField != null) {
            descField.setOnEditorActionListener(hideKeyboard);
        }
        Button splitPayhere = view.findViewById(R.id.payhere);
        splitPayhere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The broadcast target is decided on each click from the current setting, not once
                // when the dialog is built.
                if (settings.isOdb()) {
                    intent.setAction("com.syrazo.taximetter.obdservice.quarotec");
                } else {
                    intent.setAction("com.syrazo.taximetter.gpsservice.quarotec");
                }
                intent.putExtra("state", "split");
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);

                dismiss();
            }
        });
        Button splitbyvalue = view.findViewById(R.id.splitgivevalue);
        splitbyvalue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                if (settings.isOdb()) {
                    intent.setAction("com.syrazo.taximetter.obdservice.quarotec");
                } else {
                    intent.setAction("com.syrazo.taximetter.gpsservice.quarotec");
                }
                intent.putExtra("state", "spitbyvalue");
                // An empty field or a lone "." sends "0.0" as a String extra; any other input is
                // sent as a Double.
                if (value.getText().toString().equals("") || value.getText().length() <= 0 || value.getText().toString().equals(".")) {
                    intent.putExtra("value", Double.valueOf("0.0").toString());
                } else {
                    try {
                        // Commas are treated as decimal points, so "12,50" is sent as 12.5. Text
                        // that still fails to parse, such as "1.2.3", returns before sending or
                        // dismissing, so the dialog stays open.
                        intent.putExtra("value", Double.valueOf(value.getText().toString().replace(",", ".")));
                    } catch (NumberFormatException e) {
                        return;
                    }
                }

                try {
                    // The description field may not exist in the layout. In that case the lookup
                    // gives null, the exception is swallowed, and the broadcast goes out without
                    // "paymentdesc".
                    EditText paymentDesc = view.findViewById(R.id.editText5);
                    intent.putExtra("paymentdesc", paymentDesc.getText().toString());
                } catch (Exception e) {
                }

                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);

                dismiss();
            }
        });
        Button close = view.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // "close" and "continue" both report onDialogClosed; only "stophere" reports
                    // onStopRequested.
                    listener.onDialogClosed();
                }
                dismiss();
            }
        });
        Button closeside = view.findViewById(R.id.stophere);
        closeside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onStopRequested();
                }
                dismiss();
            }
        });
        Button cont = view.findViewById(R.id.continueb);
        cont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDialogClosed();
                }
                dismiss();
            }
        });
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
