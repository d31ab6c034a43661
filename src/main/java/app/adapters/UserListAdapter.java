/*
 * Lists user records with edit and delete buttons, plus an edit dialog that limits who may change
 * what. getView binds a row per record and gates its buttons on whether the signed-in user, held
 * in currentUser, is an admin according to UserDatabase. showEditDialog re-reads that name from
 * Settings2, decides which fields are editable, then writes the result back through
 * UserDatabase.updateUser. Save and delete outcomes go to the optional OnUserChangeListener. The
 * username "admin" is treated as a default account that cannot be deleted and whose username and
 * role box are locked in the dialog.
 */
package app.adapters;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrazo.trippi.quarotec.R;

import app.prefs.Settings2;

import users.UserDatabase;
import users.UserRecord;

import java.util.ArrayList;
import java.util.List;

public class UserListAdapter extends ArrayAdapter<UserRecord> {
    private OnUserChangeListener listener;
    private List<UserRecord> users = new ArrayList<>();
    private Context context;
    private String currentUser;
    private Settings2 settings;

    /**
     * The list goes both to the superclass and into users, so both refer to the same records;
     * resource 0 is unused because getView inflates user_item itself. currentUser starts as
     * appname until showEditDialog reloads it.
     */
    public UserListAdapter(@NonNull Context context, ArrayList<UserRecord> list, OnUserChangeListener listener, String appname, Settings2 settings) {
        super(context, 0, list);
        this.context = context;
        this.users = list;
        this.listener = listener;
        this.currentUser = appname;
        this.settings = settings;
    }

    private void showToast(String msg) {
        Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void showEditDialog(UserRecord user) {
        new StringBuilder().append("EDIT:").append(user.getRole()).append(" ").append(user.getUsername());

        Dialog d = new Dialog(getContext(), R.style.TaxiDialog);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.queryadduser);
        d.setCancelable(true);

        TextView txt = (TextView) d.findViewById(R.id.username);
        txt.setText(user.getUsername());
        TextView fullname = (TextView) d.findViewById(R.id.fullname);
        fullname.setText(user.getFullName());
        TextView indet = (TextView) d.findViewById(R.id.userindetnid);
        indet.setText(user.getIdentId());

        TextView txtpass = (TextView) d.findViewById(R.id.userpassword);
        txtpass.setText(user.getPin());

        final int id = user.getId();
        String role = user.getRole();
        // The checkbox starts hidden, but every branch below makes it visible again, so it always
        // ends up shown and only its checked and enabled state differ.
        final CheckBox cb = (CheckBox) d.findViewById(R.id.adminCheckbox);
        cb.setVisibility(View.GONE);
        final UserDatabase userstore = new UserDatabase(getContext());
        // currentUser is reloaded from the "taxidriver" setting on each edit, and the new value
        // also drives the later edit and delete checks in getView's listeners.
        currentUser = settings.getStringValue("taxidriver", false);
        new StringBuilder().append("CURRENT editor:").append(currentUser).append(" edit:").append(user.getUsername());
        boolean currentAdmin = userstore.isAdmin(currentUser);
        // For an admin record the box starts ticked; the "admin" account gets its name and box
        // locked whoever is editing it.
        if (role.equals(UserDatabase.ROLE_ADMIN)) {
            new StringBuilder().append("ADMIN:").append(user.getUsername()).append(" ROLE:").append(role);
            // Edited user is admin
            cb.setChecked(true);
            cb.setEnabled(true);
            txt.setEnabled(true);
            cb.setVisibility(View.VISIBLE);
            if (currentUser.equals("admin") && user.getUsername().equals("admin")) {
                // default admin keeps its name and role
                cb.setEnabled(false);
                txt.setEnabled(false);
            }
            if (!currentUser.equals("admin") && user.getUsername().equals("admin")) {
                // non admin can't change admin
                cb.setEnabled(false);
                txt.setEnabled(false);
            }
        } else {

            // user is not admin
            if (currentAdmin && !user.getUsername().equals("admin")) {
                cb.setEnabled(true);
                txt.setEnabled(true);
                cb.setVisibility(View.VISIBLE);
            } else {
                cb.setVisibility(View.VISIBLE);
                cb.setChecked(false);
                cb.setEnabled(false);
                txt.setEnabled(false);
            }

        }

        Button cancel = (Button) d.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                d.dismiss();
            }
        });
        Button saveuser = (Button) d.findViewById(R.id.saveuser);
        saveuser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserDatabase db = new UserDatabase(getContext());
                // The role is rebuilt from the checkbox alone: ticked means ROLE_ADMIN, anything
                // else ROLE_USER.
                String role = UserDatabase.ROLE_USER;
                if (cb.isChecked()) role = UserDatabase.ROLE_ADMIN;

                String name = fullname.getText().toString();
                // An empty full name falls back to the username; for example, username "driver1"
                // with a blank full name is saved as name "driver1".
                if (name.length() <= 0) {
                    name = txt.getText().toString();
                }
                UserRecord updated;
                // The record is rebuilt from the dialog fields under the same id; the two empty
                // strings and false are written as given rather than taken from the old record.
                updated = new UserRecord(id, txt.getText().toString(), "", txtpass.getText().toString(), "", role, name, false, indet.getText().toString());

                boolean ok = db.updateUser(id, updated);
                if (ok) {
                    showToast("User updated!");
                } else {
                    showToast("User NOT udpated!");
                }
                // The listener gets the update result whether it succeeded or not.
                if (listener != null) {
                    listener.onUserUpdated(ok);
                }
                d.dismiss();
            }
        });

        d.show();
    }


    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.user_item, parent, false);
        }
        final UserRecord user = users.get(position);

        // Set Name in TextView
        ((TextView) view.findViewById(R.id.textView_name)).setText(user.getUsername());
        // Setup Edit Button
        ImageButton editBtn = view.findViewById(R.id.editbutton);
        // Edit opens for admins on any row and for others only on their own row; anyone else gets
        // the onlyadmin toast.
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserDatabase udb = new UserDatabase(getContext());
                new StringBuilder().append("CHECKED USER:").append(currentUser);
                if (udb.isAdmin(currentUser)) {
                    showEditDialog(user);
                } else {
                    if (currentUser.equals(user.getUsername())) {
                        showEditDialog(user);
                    } else {
                        showToast(context.getString(R.string.onlyadmin));
                    }
                }
            }
        });

        // Setup Delete button
        final ImageButton removeBtn = view.findViewById(R.id.deletebutton);
        // INVISIBLE keeps the button's space in the row; because rows are recycled, the else
        // branch must make it visible again.
        if (user.getUsername().equals("admin")) {
            // admin user is not deletable
            removeBtn.setVisibility(View.INVISIBLE);
        } else {
            removeBtn.setVisibility(View.VISIBLE);
        }
        removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserDatabase udb = new UserDatabase(getContext());

                // The handler repeats the "admin" check, so deletion of that account is refused
                // even though the listener is attached to every row.
                if (user.getUsername().equals("admin")) {
                    showToast("default admin user can't delete");
                } else {
                    if (udb.isAdmin(currentUser)) {
                        // Only the database row is deleted; users is not changed here, so
                        // notifyDataSetChanged redraws the same list until the list passed to the
                        // constructor is changed.
                        udb.deleteUser(user.getId());
                        UserListAdapter.this.notifyDataSetChanged();
                        if (listener != null) {
                            listener.onUserDeleted();
                        }
                        showToast("USER DELETED!");
                    } else {
                        showToast(context.getString(R.string.onlyadmin));
                    }
                }
            }
        });

        // Show indicator if user exists in cloud account
        ImageView incloud = view.findViewById(R.id.incloud);
        ImageButton editb = view.findViewById(R.id.editbutton);

        // Cloud records hide both buttons and show the cloud icon. The else branch re-shows edit
        // and hides the icon for recycled rows, while delete keeps the visibility set above; editb
        // is the same view as editBtn.
        if (user.isInCloud()) {
            removeBtn.setVisibility(View.GONE);
            editb.setVisibility(View.GONE);
            incloud.setVisibility(View.VISIBLE);
        } else {
            editb.setVisibility(View.VISIBLE);
            incloud.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Receives the result of a save from the edit dialog and notice of a delete from the row
     * button.
     */
    public interface OnUserChangeListener {
        void onUserUpdated(boolean success);

        void onUserDeleted();
    }
}
