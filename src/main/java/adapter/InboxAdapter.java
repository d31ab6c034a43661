package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.taxi.DriverInfo;

/**
 * Rows of inbox messages from the local database: the message text, and under it the time it
 * came. A message is held as a DriverInfo whose name is the text and whose label is the time.
 */
public class InboxAdapter extends ArrayAdapter<DriverInfo> {

    public InboxAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_2);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        DriverInfo message = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(message.getName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(message.getLabel());
        return row;
    }
}
