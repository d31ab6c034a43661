/*
 * Builds a stop form in code, hands the finished stop to the host activity and removes itself from
 * the back stack. onAttach requires the host to be a StopListener. onCreateView starts a reverse
 * lookup of the last position the main screen stored; a background thread may later fill the
 * address field if it is still empty. On save, the texts are recorded as recent entries, the stop
 * goes to the host first as JSON and then as location and texts, and the fragment closes. Cancel
 * only closes.
 */
package app.fragments;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.geo.NominatimClient;
import app.prefs.Settings2;
import app.util.AppUtils2;
import app.util.StringPairHelper;

import syrazo.taximetter.AutoCompleteOnPreferences;

/**
 * Adds a stop to the ride in progress: an address, prefilled from the last position when it can be
 * looked up, and a description. Saving hands the stop to the host as the JSON the meter services
 * record (id, type, lat, lng, desc, time, addr) and as a marker for the map.
 */
public class AddStopDescFragment extends Fragment {

    /**
     * Implemented by the host activity.
     */
    public interface StopListener {
        /**
         * Gets the stop for the map: the position at save time, the address as name, the
         * description and the "HH:mm" time.
         */
        void onStopSaved(Location location, String name, String desc, String timeString);

        /**
         * Gets the stop as the JSON record; it is called before onStopSaved.
         */
        void onStopSent(JSONObject object);
    }

    /**
     * Set in onAttach to the host activity and cleared in onDetach.
     */
    private StopListener listener;
    private AutoCompleteOnPreferences addressField;
    private AutoCompleteOnPreferences descField;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement StopListener, or attaching fails at once rather than on save.
        if (context instanceof StopListener) {
            listener = (StopListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement StopListener");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels: at density 2.0 the padding is 32 px on every side.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(0xFFFFFFFF);
        // The stop screen covers the map, so taps must not fall through to it.
        root.setClickable(true);

        TextView title = new TextView(context);
        title.setText("Stop");
        title.setTextSize(20);
        root.addView(title);

        addressField = new AutoCompleteOnPreferences(context, null);
        addressField.setHint("Address");
        addressField.setInputType(InputType.TYPE_CLASS_TEXT);
        // The field offers and stores recent entries under this preference file and key; the
        // description field below uses its own key.
        addressField.setStorage("Quarotec_Preference_for_keys", "LOCATIONS_KEYS");
        root.addView(addressField);

        descField = new AutoCompleteOnPreferences(context, null);
        descField.setHint("Description");
        descField.setInputType(InputType.TYPE_CLASS_TEXT);
        descField.setStorage("Quarotec_Preference_for_keys", "DESC_KEYS");
        root.addView(descField);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        Button save = new Button(context);
        save.setText("Save");
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveStop();
            }
        });
        buttons.addView(cancel);
        buttons.addView(save);
        root.addView(buttons);

        // The lookup runs in the background, so the view is returned before any address arrives.
        lookUpAddress(lastLocation());
        return root;
    }

    // The last position the main screen stored.
    private Location lastLocation() {
        Settings2 settings = new Settings2(requireContext(), "SyrazoQuarotec");
        Location location = new Location("settings");
        location.setLatitude(settings.getDoublePref("lastlat"));
        location.setLongitude(settings.getDoublePref("lastlong"));
        return location;
    }

    // The lookup blocks on the network, so it runs on its own thread and fills the field only if
    // the driver has not typed an address yet.
    private void lookUpAddress(final Location location) {
        // The application context is taken now, as requireContext can throw once the thread runs
        // and the fragment has gone.
        final Context context = requireContext().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    NominatimClient client = new NominatimClient(context, "com.syrazo.trippi.quarotec");
                    List<Address> addresses = client.reverseLookup(location.getLatitude(), location.getLongitude(), 1);
                    // getMaxAddressLineIndex is -1 when the answer has no address lines, so there
                    // is nothing to show.
                    if (addresses.isEmpty() || addresses.get(0).getMaxAddressLineIndex() < 0) {
                        return;
                    }
                    final String line = addressLine(addresses.get(0));
                    // getActivity is null once the fragment has detached, and there is then no UI
                    // thread to post to.
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked on the UI thread at the moment of writing, so text the
                            // driver typed while waiting is kept.
                            if (addressField != null && addressField.getText().length() == 0) {
                                addressField.setText(line);
                            }
                        }
                    });
                } catch (Exception e) {
                    StringPairHelper.handleFirst("StopQuery", "No address: " + e);
                }
            }
        }).start();
    }

    // Street, house number and town: the first three lines of the answer.
    private static String addressLine(Address address) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i <= Math.min(2, address.getMaxAddressLineIndex()); i++) {
            if (line.length() > 0) {
                line.append(", ");
            }
            line.append(address.getAddressLine(i));
        }
        return line.toString();
    }

    private void saveStop() {
        String addr = addressField.getText().toString();
        String desc = descField.getText().toString();
        // Locale.US keeps the digits ASCII whatever the device language.
        String time = new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
        // Read again from the settings, so the stop takes the latest stored position, not the one
        // the lookup used.
        Location location = lastLocation();
        AutoCompleteOnPreferences.saveRecentEntry(requireContext(), addr, "Quarotec_Preference_for_keys", "LOCATIONS_KEYS");
        AutoCompleteOnPreferences.saveRecentEntry(requireContext(), desc, "Quarotec_Preference_for_keys", "DESC_KEYS");
        try {
            // Every value is a string, as the services and the exporter read them with getString.
            JSONObject stop = new JSONObject();
            stop.put("id", AppUtils2.generateId());
            stop.put("type", "stopdata");
            stop.put("lat", String.valueOf(location.getLatitude()));
            stop.put("lng", String.valueOf(location.getLongitude()));
            stop.put("desc", desc);
            stop.put("time", time);
            stop.put("addr", addr);
            // Both calls use the same addr, desc and time; if building the JSON throws, neither is
            // made.
            listener.onStopSent(stop);
            listener.onStopSaved(location, addr, desc, time);
        } catch (JSONException e) {
            StringPairHelper.handleFirst("StopQuery", e.toString());
        }
        // Reached also after a JSON error, so the form closes in every case.
        close();
    }

    private void close() {
        // getParentFragmentManager throws when the fragment is not attached, so closing is skipped
        // then.
        if (isAdded()) {
            getParentFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the detached fragment keeps no reference to the activity.
        listener = null;
    }
}
