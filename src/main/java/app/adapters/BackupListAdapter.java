/*
 * Shows one row per AuthToken in a backup list and opens a restore, cancel and delete dialog when
 * a row is tapped. getView fills each row from the item's getters, using formatSize to turn
 * getExpiresAt into a size label. It captures getAccessToken for the dialog buttons, which pass it
 * to restoreFile or deleteDriveFile on the hosting BackupActivity. The constructor's context is
 * kept both for building the dialog and for those casts, so it has to be that activity.
 */
package app.adapters;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.syrazo.trippi.quarotec.R;

import app.fare.AuthToken;
import app.util.ContextHolder;

import syrazo.activitys.BackupActivity;

import java.util.List;

public class BackupListAdapter extends ArrayAdapter<AuthToken> {

    private Context context;
    private ContextHolder store;

    public BackupListAdapter(Context context, int resource, List<AuthToken> objects) {
        super(context, resource, objects);
        this.context = context;
        store = new ContextHolder(context);
    }

    /**
     * Scales a byte count to one decimal place: exp is the largest power of unit not above v, and
     * the prefix is taken at index exp-1. With si true, 1536 gives exp 1 and "1.5 kB"; with si
     * false it gives "1.5 KiB". Values below unit, including zero and negatives, are printed as
     * plain bytes, e.g. "999 B".
     */
    private static String formatSize(long v, boolean si) {
        int unit = si ? 1000 : 1024;
        if (v < unit) return v + " B";
        int exp = (int) (Math.log(v) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", v / Math.pow(unit, exp), pre);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as it is, and only its texts and click listener are replaced
        // below, so every field the row shows must be set on each call.
        View backupView = convertView;
        /*
        *  Create view from xml for one item (backup file)
        * */
        if (backupView == null) {
            backupView = LayoutInflater.from(getContext()).inflate(R.layout.drive_restore_item, null);
        }

        // The row's values are read once here and captured as finals, so a tap always acts on the
        // item this row was last bound to.
        final AuthToken backup = getItem(position);

        final String accessToken = backup.getAccessToken();
        final String backupSize = formatSize(backup.getExpiresAt(), true);
        final String backupName = backup.getRefreshToken();

        TextView backupTimeTextView = (TextView) backupView.findViewById(R.id.item_history_time);
        TextView backupSizeTextView = (TextView) backupView.findViewById(R.id.item_history_type);
        TextView backupNameTextView = (TextView) backupView.findViewById(R.id.item_filename);

        backupNameTextView.setText(backupName);
        backupTimeTextView.setText("0");
        backupSizeTextView.setText(backupSize);

        backupView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // A fresh dialog is built on every tap; cancel and delete dismiss it, while the
                // restore button leaves it open.
                final Dialog dialog = new Dialog(context);
                dialog.setContentView(R.layout.dialog_backup_restore);

                TextView restore_dialog_created = (TextView) dialog.findViewById(R.id.dialog_backup_restore_created);
                TextView restore_dialog_size = (TextView) dialog.findViewById(R.id.dialog_backup_restore_size);
                Button restore_dialog_button_restore = (Button) dialog.findViewById(R.id.dialog_backup_restore_button_restore);
                Button restore_dialog_button_cancel = (Button) dialog.findViewById(R.id.dialog_backup_restore_button_cancel);
                Button restore_dialog_button_delete = (Button) dialog.findViewById(R.id.dialog_backup_restore_button_delete);

                restore_dialog_created.setText("0");
                restore_dialog_size.setText(backupSize);

                restore_dialog_button_restore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The cast needs the constructor's context to be a BackupActivity; any
                        // other context throws ClassCastException here.
                        BackupActivity activity = (BackupActivity) context;
                        activity.restoreFile(accessToken);
                    }
                });
                restore_dialog_button_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                restore_dialog_button_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BackupActivity activity = (BackupActivity) context;
                        activity.deleteDriveFile(accessToken);
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        return backupView;
    }
}
