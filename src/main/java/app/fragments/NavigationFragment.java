/*
 * Builds a destination form in code and, on a button press, turns the typed address and the
 * optional fixed price into a navigator query for the host activity. When a current position is
 * passed in, it also looks up a readable starting address on a worker thread. The host is bound in
 * onAttach and released in onDetach. The loading flag is shared between the worker's UI callback
 * and onDetach, so the host's wait screen is switched off only once.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.List;

import app.geo.NominatimClient;
import app.util.StringPairHelper;

import syrazo.taximetter.AutoCompleteOnPreferences;

/**
 * Navigation to an address. The driver types or picks a destination and starts the ride with an
 * outside navigator (Google Maps or Waze) or without one. In taxi mode a fixed price can be set,
 * also without any destination. The arguments are "taximode", "preset" (an address to start with),
 * "picup" and "location" (the current position, shown as the starting address).
 */
public class NavigationFragment extends Fragment {

    /**
     * Implemented by the host activity. location is the navigator's query, "q=" and the address,
     * or "NONAV" for a fixed price without navigation.
     */
    public interface NavigationListener {
        /**
         * fixedPrice is 0.0 whenever hasFixedPrice is false, because start only sets a price above
         * zero.
         */
        void startNavigation(boolean external, String location, boolean hasFixedPrice, double fixedPrice);

        /**
         * Called by Close and after every successful start, so it also serves to close this
         * screen.
         */
        void resetNavigation();

        /**
         * Set to true when the starting-address lookup begins, and set back to false exactly once,
         * by the lookup's callback or by onDetach.
         */
        void setLoading(boolean loading);
    }

    /**
     * Set in onAttach and null after onDetach; the lookup's UI callback checks for null because it
     * can arrive after detach.
     */
    private NavigationListener listener;
    private AutoCompleteOnPreferences addressField;
    private EditText priceField;
    private CheckBox noNavigation;
    private TextView fromText;
    /**
     * Only touched on the main thread: lookUpStart sets it, and the runOnUiThread callback or
     * onDetach clears it, whichever comes first.
     */
    private boolean loading;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The click handlers call listener without a null check, so a host that does not implement
        // the interface is rejected here.
        if (context instanceof NavigationListener) {
            listener = (NavigationListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement NavigationListener");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        // Missing arguments become an empty bundle, so every key below falls back to its default.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        boolean taxiMode = args.getBoolean("taximode", false);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels; at density 2.0 the padding is 32 px.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(0xFFFFFFFF);
        // The screen covers the map, so taps must not fall through to it.
        root.setClickable(true);

        fromText = new TextView(context);
        root.addView(fromText);

        // Suggestions come from the same storage names that start saves recent destinations under,
        // so used addresses are offered again.
        addressField = new AutoCompleteOnPreferences(context, null);
        addressField.setHint("Destination address");
        addressField.setInputType(InputType.TYPE_CLASS_TEXT);
        addressField.setStorage("Quarotec_Preference_for_keys", "LOCATIONS_KEYS");
        // With the "" default, an absent key gives an empty field rather than null.
        String preset = args.getString("preset", "");
        if (preset != null) {
            addressField.setText(preset);
        }
        root.addView(addressField);

        // The price field and checkbox are always created, because start reads them. Outside taxi
        // mode they are never shown, so the price stays 0 and the checkbox stays unchecked.
        priceField = new EditText(context);
        priceField.setHint("Fixed price");
        priceField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        noNavigation = new CheckBox(context);
        noNavigation.setText("Fixed price without navigation");
        // Fixed prices belong to the taxi meter.
        if (taxiMode) {
            root.addView(priceField);
            root.addView(noNavigation);
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.addView(button(context, "Close", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.resetNavigation();
            }
        }));
        buttons.addView(button(context, "Start", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false starts the ride without an outside navigator.
                start(false);
            }
        }));
        buttons.addView(button(context, "Navigate", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true hands the query to an outside navigator.
                start(true);
            }
        }));
        root.addView(buttons);

        // Without a location argument no lookup runs and the "From" text stays empty.
        Location location = args.getParcelable("location");
        if (location != null) {
            lookUpStart(location);
        }
        return root;
    }

    private static Button button(Context context, String text, View.OnClickListener onClick) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(onClick);
        return button;
    }

    /**
     * Rules in order: a fixed price with the checkbox ticked gives "NONAV"; otherwise an address
     * gives a query; otherwise a price alone gives "NONAV"; otherwise a toast is shown and nothing
     * starts.
     */
    private void start(boolean external) {
        String address = addressField.getText().toString().trim();
        double price = 0.0;
        // Commas become dots, so "12,50" parses as 12.5. Empty text and a lone "." are skipped,
        // and any other unparseable text leaves the price at 0.
        String priceText = priceField.getText().toString().replace(",", ".");
        if (priceText.length() > 0 && !priceText.equals(".")) {
            try {
                price = Double.parseDouble(priceText);
            } catch (NumberFormatException e) {
                price = 0.0;
            }
        }
        // A price of zero counts as no fixed price.
        boolean hasFixedPrice = price > 0.0;
        String location;
        // The ticked checkbox wins over a typed address, so no query is built.
        if (hasFixedPrice && noNavigation.isChecked()) {
            location = "NONAV";
        } else if (address.length() > 0) {
            // Only addresses actually used for a ride are saved as recent entries.
            AutoCompleteOnPreferences.saveRecentEntry(requireContext(), address, "Quarotec_Preference_for_keys", "LOCATIONS_KEYS");
            // "Main Street 5" becomes "q=Main%20Street%205".
            location = "q=" + Uri.encode(address);
        } else if (hasFixedPrice) {
            // A fixed price needs no destination.
            location = "NONAV";
        } else {
            Toast.makeText(requireContext(), "Give a destination address", Toast.LENGTH_SHORT).show();
            return;
        }
        listener.startNavigation(external, location, hasFixedPrice, price);
        // Runs after startNavigation, so the form closes once the ride is started.
        listener.resetNavigation();
    }

    // Shows the starting address; the lookup blocks on the network, so it runs on its own thread
    // while the host shows its wait screen.
    private void lookUpStart(final Location location) {
        // Taken on the main thread before the thread starts, because requireContext throws once
        // the fragment is detached, while the application context stays valid for the worker.
        final Context context = requireContext().getApplicationContext();
        loading = true;
        listener.setLoading(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The coordinates are the fallback text, for example "48.1, 11.5", kept when the
                // lookup fails or finds nothing.
                String line = location.getLatitude() + ", " + location.getLongitude();
                try {
                    NominatimClient client = new NominatimClient(context, "com.syrazo.trippi.quarotec");
                    List<Address> addresses = client.reverseLookup(location.getLatitude(), location.getLongitude(), 1);
                    // An address whose display name was empty has no lines (max index -1) and is
                    // skipped.
                    if (!addresses.isEmpty() && addresses.get(0).getMaxAddressLineIndex() >= 0) {
                        Address address = addresses.get(0);
                        line = address.getAddressLine(0);
                        if (address.getMaxAddressLineIndex() >= 1) {
                            // The first two parts are joined, for example "5, Main Street".
                            line = line + ", " + address.getAddressLine(1);
                        }
                    }
                } catch (Exception e) {
                    // Any failure, network or parsing, is only logged and the coordinates are
                    // shown.
                    StringPairHelper.handleFirst("NAVIGATION", "No address: " + e);
                }
                final String from = line;
                final Activity activity = getActivity();
                // A detached fragment has no activity; onDetach has then already cleared the wait
                // screen.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped when onDetach already sent setLoading(false) or the host is
                        // gone.
                        if (listener != null && loading) {
                            loading = false;
                            listener.setLoading(false);
                        }
                        if (fromText != null) {
                            fromText.setText("From: " + from);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A lookup still running must not leave the host's wait screen up.
        if (loading) {
            loading = false;
            listener.setLoading(false);
        }
        listener = null;
    }
}
