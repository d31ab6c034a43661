/*
 * Fetches the member list of the configured fleet from the server and mirrors it into the local
 * UserDatabase. doInBackground reads fleetid and fleeturl from the settings and queues a Volley
 * GET. When the array arrives, onResponse first hands it to the optional listener, then stores it
 * in members and runs syncMembers. syncMembers updates or adds each non-admin entry, then deletes
 * local in-cloud users whose names the reply no longer carries. doInBackground returns the members
 * field as it stands at that moment, which the new request has not yet set.
 */
package app.quarotec.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.prefs.RequestQueueHolder;
import app.prefs.Settings2;

import com.android.volley.RequestQueue;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonArrayRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import users.UserDatabase;
import users.UserRecord;

import org.json.JSONArray;
import org.json.JSONObject;

public class FleetMembersTask extends AsyncTask<String, Void, JSONArray> {

    String fleetId;
    private Context context;
    /**
     * Set only in onResponse; it stays null until a reply arrives on this instance.
     */
    JSONArray members;
    public interface OnMembersListener {
        void onMembersReceived(JSONArray members);
    }

    /**
     * Optional callback that the caller assigns before execute; it receives the raw reply before
     * the local database is changed.
     */
    public OnMembersListener listener = null;




    public FleetMembersTask(Context context) {
        this.context = context;
    }


    /**
     * Linear scan with exact, case-sensitive username equality; returns on the first match and
     * logs at error level when none matches.
     */
    private boolean containsUser(ArrayList<UserRecord> users,String username ) {
        for (UserRecord user: users) {
            new StringBuilder().append("FIND USER: ").append(username).append(" COMPARETO:").append(user.getUsername()).append(" ").append(user.getId());
            if (user.getUsername().equals(username) ) {
                new StringBuilder().append("FOUND " ).append(username);
                return true;
            }
        }
        Log.e("USER2","NOT FOUND " + username);
        return false;
    }

    /**
     * Local users are removed only if they are in cloud and not admin, so users without the
     * in-cloud flag are kept through a sync.
     */
    private void syncMembers(JSONArray array) {
        UserDatabase udb = new UserDatabase(context);

        udb.load();

        ArrayList<UserRecord> allUsers = udb.getUsers();

        ArrayList<UserRecord> newlist = new ArrayList<UserRecord>();
        List<String> orginaList = new ArrayList<String>();
        List<String> incomingList = new ArrayList<String>();

        for ( UserRecord ur: allUsers) {
            if (ur.isInCloud() && !ur.getUsername().equals("admin") ) {
                orginaList.add(ur.getUsername());
            } else {
                new StringBuilder().append("NOT IN CLOUD:").append(ur.getUsername());
            }
        }

        for (int i=0; i< array.length(); i++) {

            try {
                JSONObject info = array.getJSONObject(i);
                String username = info.getString("username");
                if (!username.equals("admin")) {
                    incomingList.add(username);
                }
            } catch  (Exception e) {
                // The first malformed entry stops this name collection; the second pass below
                // handles each entry on its own instead.
                break;
            }



        }

        Collections.sort(orginaList);
        Collections.sort(incomingList);

        new StringBuilder().append("ORGINA:").append(orginaList.toString());
        new StringBuilder().append("NEWLIST:").append(incomingList.toString());


        for (int i=0;i<array.length(); i++) {

            try {

                JSONObject info = array.getJSONObject(i);
                Date now = new Date();


                SimpleDateFormat format =
                        new SimpleDateFormat("dd.MM.yyyy HH:mm");
                // Each record built in this pass gets the current time, formatted as
                // day.month.year hours:minutes, as its created date.
                String createdDate = format.format(now);

                String fullname = "";
                String pin = "";
                // Each synced record is built with UserDatabase.ROLE_USER in this position,
                // whatever the entry contains.
                String uuid = UserDatabase.ROLE_USER;
                String ident = "";
                String username = info.getString("username");

                // An existing username is passed to updateUser with a freshly built record; a name
                // not yet stored goes to addUser in the else branch.
                if (udb.hasUser(info.getString("username")) && !username.equals("admin")) {
                    new StringBuilder().append("USERNAME EXIST:").append(info.getString("username")).append(" ").append(info.getString("ID")).append(" ").append(info.getString("identid"));
                    fullname = info.getString("first_name") + " " + info.getString("last_name");
                    ident = info.getString("identid");
                    pin = info.getString("pin");

                    UserRecord existUser = new UserRecord(0,username,createdDate,pin,"",uuid,fullname,true,ident);
                    udb.updateUser(info.getString("username"),existUser);

                } else {
                    // Admin entries reach this branch and are skipped, so this method neither
                    // writes nor removes the local admin account.
                    if (! info.getString("username").equals("admin")) {
                        new StringBuilder().append("USER NOTFOUND:").append(info.getString("username")).append(" ").append(info.getString("ID")).append(" ").append(info.getString("identid"));
                        fullname = info.getString("first_name") + " " + info.getString("last_name");
                        ident = info.getString("identid");
                        Log.e("USER","ID1:"+ident);
                        pin = info.getString("pin");

                        if (udb.addUser(new UserRecord(0,username,createdDate,pin,"",uuid,fullname,true,ident))) {
                            new StringBuilder().append("CREATED:").append(info.getString("username"));
                        }
                    }
                }

                // Values are read again because the branches above skip them for admin; an entry
                // that lacks any of these keys throws, is logged and never reaches newlist.
                fullname = info.getString("first_name") + " " + info.getString("last_name");
                ident = info.getString("identid");
                Log.e("USER","Ident:"+ident);
                pin = info.getString("pin");

                // newlist collects each entry that parsed fully, admin included, and it is the set
                // the deletion pass checks against.
                newlist.add(new UserRecord(0 ,username,createdDate,pin,"",uuid,fullname,true,ident));

            } catch (Exception e) {
                Log.e("USER",e.toString());
                continue;
            }

        }


        // Compares against the snapshot taken before this sync, so users added above are not
        // checked.
        for (UserRecord user: allUsers) {
            if (user.isInCloud() && !"admin".equals(user.getUsername())) {
                // For a local in-cloud user "u1" and a reply that holds only "u2", containsUser
                // returns false and the row of u1 is deleted by its id.
                boolean isOk = containsUser(newlist,user.getUsername());

                if (isOk) {
                    new StringBuilder().append("USER IS OK ").append(user.getUsername());
                    continue;
                } else {
                    Log.e("USER2","USER MAY OLD! "+user.getUsername());
                    // A server entry with a missing field is absent from newlist, so its matching
                    // local user is deleted here as well.
                    udb.deleteUser(user.getId());
                }
            }

        }


    }



    @Override
    protected JSONArray doInBackground(String... strings) {

        Settings2 settings = new Settings2(context, "SyrazoQuarotec");

        settings.getStringValue("taxikey",false);

        // The default "0" is not checked here; with no setting the request is sent with fleet=0.
        fleetId = settings.getStringOr("fleetid","0");

        String fleetUrl = settings.getStringOr("fleeturl","https://fleet-server.example/");


        try {
            RequestQueue TripPostManager = RequestQueueHolder.getInstance(context).getRequestQueue();
            // fleetId goes into the query unencoded, and fleetUrl needs a trailing slash because
            // the path is appended directly.
            JsonArrayRequest fleetObjectRequest = new JsonArrayRequest(Request.Method.GET, fleetUrl + "rest/get_fleet_members?fleet=" + fleetId, null,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {

                            new StringBuilder().append("REQUESTS:").append(response.toString());

                            if (listener != null) {
                                listener.onMembersReceived(response);
                            }

                            response.toString();

                            members = response;
                            // syncMembers runs inside the response listener after the listener
                            // callback, so database changes follow the notification.
                            syncMembers(members);



                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            try {
                                Log.e("TAXIREG", error.toString());
                            } catch  (Exception e) {

                            }

                        }

                    }) ;

            TripPostManager.add(fleetObjectRequest);

        } catch (Exception e) {
            // Only exceptions raised while building or queuing the request land here; network
            // failures go to onErrorResponse.
            Log.e("TAXIREG",e.toString());
        }



        // The GET is still pending here, so this returns whatever an earlier reply on this
        // instance stored, or null.
        return members;
    }

    @Override
    protected void onPostExecute(JSONArray result) {
    if (members!=null) {
            result.toString();

    }
    }

}
