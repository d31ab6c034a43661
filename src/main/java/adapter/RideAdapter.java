package adapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.fare.RideInfo;
import app.prefs.Settings2;

import ridedetail.AcceptedRideFragment;

import syrazo.taximetter.QuarotecMainActivity;

import java.util.List;

/**
 * Rows of fleet rides: pickup and drop address on the first line, time, fare and status on the
 * second. Tapping a row opens the ride's details (AcceptedRideFragment) in the main activity.
 */
public class RideAdapter extends ArrayAdapter<RideInfo> {
    private final Activity activity;

    public RideAdapter(Activity activity, List<RideInfo> rides) {
        super(activity, android.R.layout.simple_list_item_2, rides);
        this.activity = activity;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        final RideInfo ride = getItem(position);
        TextView route = row.findViewById(android.R.id.text1);
        TextView details = row.findViewById(android.R.id.text2);
        // The currency is the one the ride details show, "EUR" when none is set.
        String currency = new Settings2(activity, "SyrazoQuarotec").getStringOr("taxicurrency", "EUR");
        route.setText(ride.getPickupAddress() + " - " + ride.getDropAddress());
        details.setText(ride.getTime() + "  " + ride.getAmount() + " " + currency + "  " + ride.getStatus());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", ride);
                AcceptedRideFragment fragment = new AcceptedRideFragment();
                fragment.setArguments(bundle);
                ((QuarotecMainActivity) activity).openAbout(fragment, "Passenger Information");
            }
        });
        return row;
    }
}
