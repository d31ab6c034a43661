/*
 * Lists the stop entries of one trip and lets the user append or delete entries. The trip's JSON
 * array and its uid come in as fragment arguments; LoadPointsTask parses the array off the main
 * thread and builds list rows from entries whose type contains "stopdata". Adding goes through a
 * dialog built in showAddStopDialog and opened by the floating button; deleting goes through a
 * button in each row. Either change writes the whole array to TripDatabase under uid, removes this
 * fragment, and hands the new JSON to the host through PointListListener. The host activity must
 * implement that interface and be an AppCompatActivity.
 */
package app.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.syrazo.trippi.quarotec.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.export.TextHelper;
import app.prefs.TripDatabase;
import app.util.AppUtils2;
import app.util.StringPairHelper;

import syrazo.taximetter.AutoCompleteOnPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointListFragment extends Fragment {
    /**
     * Stays null until LoadPointsTask.onPostExecute assigns it; the save handler appends to it.
     */
    JSONArray points = null;
    private View rootView;
    private PointListListener listener;
    /**
     * Backing rows for the SimpleAdapter, one map per shown stop entry.
     */
    ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

    ListView pointList;
    FloatingActionButton addButton;
    private Dialog dialog;

    /**
     * Read from the "uid" argument; it is the key passed to TripDatabase.updateJsonData on every
     * change.
     */
    public String uid;

    public interface PointListListener {
        void onPointsSaved(String NewJson, String uid);
        void showHistory();

    }


    /**
     * Removes this fragment with a transaction whose commit is carried out later by the fragment
     * manager, then asks the host to show the history.
     */
    private void close() {

        FragmentTransaction ft = getActivity().getSupportFragmentManager()
                .beginTransaction();
        ft.remove(this).commit();
        listener.showHistory();

    }

    private void loadPoints(String json) {


        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {


                StringPairHelper.handleThird("TaxiMEtter", "keyCode: " + keyCode);

                // Consumes back on both down and up, and closes only on ACTION_DOWN, so one press
                // closes once.
                if( keyCode == KeyEvent.KEYCODE_BACK ) {

                    StringPairHelper.handleThird("TaxiMEtter", "onKey Back listener is working!!!");
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        close();
                    }

                    return true;

                } else {

                    return false; // pass on to be processed as normal

                }
            }
        });


        // The dialog is built right after execute, before parsing has finished, so points may
        // still be null when the dialog is first shown.
        LoadPointsTask m = new LoadPointsTask();

        StringPairHelper.handleFirst("JSON","DATA:"+json);
        m.execute(json);
        showAddStopDialog();

    }


    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        try {

            listener = (PointListListener) (Activity) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement SellFragmentListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears every item the host added, leaving only the toolbar's home arrow.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.point_view, container, false);
        try {
            // If arguments are missing, the failure is only logged and uid stays null.
            uid = getArguments().getString("uid");
            StringPairHelper.handleFirst("JSON","REVEICED ID " + uid);
        } catch (Exception e) {
            Log.e("JSON", e.toString());
        }


        Toolbar toolbar = (Toolbar) rootView
                .findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        setHasOptionsMenu(true);

        // A fresh list each time the view is created, so rows from an earlier view are not
        // repeated.
        items = new ArrayList<HashMap<String, String>>();



        loadPoints(getArguments().getString("json"));


        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown again, the toolbar is looked up through the activity's view tree and
        // installed again as the action bar.
        if (!hidden) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            Toolbar toolbar = (Toolbar) activity
                    .findViewById(R.id.toolbar);
            activity.setSupportActionBar(toolbar);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        StringPairHelper.handleFirst("TaxiMetter", "History OptionItem click" + item.getItemId());


        switch (item.getItemId()) {

            case android.R.id.home:
                close();
                return true;

            default:

                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // After the clear in onCreateOptionsMenu, these lookups can return null; the catch keeps a
        // null item from stopping menu preparation.
        try {
            menu.findItem(R.id.action_locateme).setVisible(false);
            menu.findItem(R.id.action_gpsobd).setVisible(false);
            menu.findItem(R.id.action_dasboard).setVisible(false);
            menu.findItem(R.id.action_2d_map).setVisible(false);
            menu.findItem(R.id.action_mapoffon).setVisible(false);

        } catch (Exception e) {
            // menu items may be missing; ignore
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {

        super.onResume();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionbar = ((AppCompatActivity) getActivity())
                .getSupportActionBar();
        actionbar.setTitle(getString(R.string.other_entries));
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeButtonEnabled(true);
        // Required for onOptionsItemSelected to receive the home arrow.
        setHasOptionsMenu(true);



    }

    /**
     * Builds the dialog once per view and keeps it in the dialog field; the floating button only
     * shows it.
     */
    public void showAddStopDialog() {
        dialog = new Dialog(rootView.getContext(), R.style.TaxiDialog);

        dialog.setContentView(R.layout.addstopdesc);

        // Supplies the time picker's starting hour and minute.
        final Calendar calendar = AppUtils2.parseDate("2016-01-01 00:00");

        final EditText timeField = (EditText) dialog.findViewById(R.id.editTime);
        // Disabled, so it cannot be typed into; it is handed to the time picker fragment below.
        timeField.setEnabled(false);

        final AutoCompleteOnPreferences addressField = (AutoCompleteOnPreferences) dialog.findViewById(R.id.editText);
        final AutoCompleteOnPreferences descField = (AutoCompleteOnPreferences) dialog.findViewById(R.id.stopDescribeEdit);

        // These storage names and keys must match the ones passed to saveRecentEntry in the save
        // handler, so that saved text comes back as suggestions.
        addressField.setStorage("Quarotec_Preference_for_keys", "LOCATIONS_KEYS");
        descField.setStorage("Quarotec_Preference_for_keys", "DESC_KEYS");


        LinearLayout timeLayout = (LinearLayout) dialog.findViewById(R.id.timeLayout);
        timeLayout.setVisibility(View.VISIBLE);

        ImageButton imageButton = (ImageButton) dialog.findViewById(R.id.imageButton);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickers.TimePickerFragment newFragment = new DatePickers.TimePickerFragment(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true, timeField);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                newFragment.show(fragmentManager, "timePicker");
            }
        });


        Button cancel_desc = (Button) dialog.findViewById(R.id.cancel_desc);
        cancel_desc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.cancel();
            }
        });


        // save new entry
        Button save_as = (Button) dialog.findViewById(R.id.save_as);
        save_as.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Recording suggestions has its own try, so a failure there does not stop the
                // entry from being saved.
                try {
                    AutoCompleteOnPreferences.saveRecentEntry(dialog.getContext(), addressField.getText().toString(), "Quarotec_Preference_for_keys", "LOCATIONS_KEYS");
                    AutoCompleteOnPreferences.saveRecentEntry(dialog.getContext(), descField.getText().toString(), "Quarotec_Preference_for_keys", "DESC_KEYS");

                } catch (Exception e) {}

                try {

                    // Carries all seven string keys that LoadPointsTask reads with getString, and
                    // the type "stopdata" so the entry passes its filter. Coordinates are stored
                    // as the string "0".
                    JSONObject jsonobject = new JSONObject();
                    jsonobject.put("id", AppUtils2.generateId());
                    jsonobject.put("type", "stopdata");
                    jsonobject.put("lat", "0");
                    jsonobject.put("lng", "0");
                    jsonobject.put("desc", descField.getText().toString());
                    jsonobject.put("time", timeField.getText().toString());
                    jsonobject.put("addr", addressField.getText().toString());

                    // If points is still null here, put throws and the catch below only logs it;
                    // nothing is saved and the dialog stays open.
                    points.put(jsonobject);
                    TripDatabase tripDatabase = TripDatabase.getInstance(getContext());

                    tripDatabase.updateJsonData(uid,points.toString());


                    if(dialog!=null&&dialog.isShowing()) {

                        dialog.cancel();

                    }

                    // The fragment is removed before the host gets the new JSON.
                    close();
                    listener.onPointsSaved(points.toString(), uid);


                } catch (Exception e) {
                    Log.e("JSON",e.toString());
                }







            }
        });


        // The button only shows the prepared dialog; saving happens in its save handler.
        addButton = (FloatingActionButton) rootView.findViewById(R.id.appendpoint);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();

            }
        });

    }


    /**
     * Parses the argument string in the background and builds the list on the main thread.
     */
    private class LoadPointsTask extends AsyncTask<String, String, JSONArray> {

        @Override
        protected JSONArray doInBackground(String... table) {

            JSONArray json = null;

            try {
                // Malformed JSON yields null instead of throwing.
                json = new JSONArray(table[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return json;
        }

        protected void onPostExecute(final JSONArray json) {

            // points falls back to an empty array so later saves can append to it.
            points = json;

            if (points == null) {
                points = new JSONArray();
            }

            // any failure stops reading the remaining entries
            try {
                // The loop reads json, not points; when parsing failed json is null, and the
                // exception lands in the generic catch below, which leaves the list empty.
                for (int i = 0; i < json.length(); i++) {

                    StringPairHelper.handleFirst("JSON", "ID " + json.getJSONObject(i).getString("id"));

                    JSONObject c = json.getJSONObject(i);

                    // Storing each json item in variable
                    String id = c.getString("id");
                    String addr = c.getString("addr");

                    String desc = c.getString("desc");

                    String time = c.getString("time");
                    String type = c.getString("type");
                    String lat = c.getString("lat");
                    String lng = c.getString("lng");

                    // A substring match: any type text containing "stopdata" is listed, and other
                    // entries stay in the array but get no row.
                    if (type.contains("stopdata")) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        // normalize time
                        try {
                            // If normalizing fails, the raw time text is shown.
                            time = TextHelper.normalizeTime(time);
                        } catch (Exception e) {
                        }
                        // adding each child node to HashMap key => value

                        map.put("id", id);
                        map.put("addr", addr);
                        map.put("desc", desc);
                        map.put("time", time);
                        map.put("type", type);
                        map.put("lat", lat);
                        map.put("lng", lng);

                        items.add(map);

                        // The adapter is rebuilt and set again for each listed entry; the last one
                        // set covers all rows, because they share items.
                        pointList = (ListView) rootView.findViewById(R.id.pointList);

                        // Keys map to views by position: addr, desc, time into title_date, and id
                        // into both R.id.id and R.id.idtext.
                        SimpleAdapter adapter = new SimpleAdapter(
                                rootView.getContext(), items,
                                R.layout.list_v, new String[]{"addr",
                                "desc", "time", "id",
                                "id"}, new int[]{
                                R.id.addr, R.id.desc, R.id.title_date, R.id.id, R.id.idtext}) {

                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View v = super.getView(position, convertView,
                                        parent);


                                Button buttonDelete = (Button) v
                                        .findViewById(R.id.delete);


                                final TextView view = (TextView) v
                                        .findViewById(R.id.id);


                                buttonDelete
                                        .setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                // The id is read back from the row's hidden id view
                                                // and searched for in the full parsed array,
                                                // unlisted entries included, so the index refers to
                                                // that array.
                                                int index = AppUtils2.findIndex(json, view.getText().toString());

                                                StringPairHelper.handleFirst("BUTTON",
                                                        "DELETE!"
                                                                + view.getText()
                                                                + ":"
                                                                + index);

                                                // A result of 999999 from findIndex leaves
                                                // everything unchanged; any other index is removed.
                                                if (index == 999999) {
                                                    StringPairHelper.handleFirst("BUTTON",
                                                            "NOT DELETED");
                                                } else {
                                                    StringPairHelper.handleFirst("BUTTON",
                                                            "CALL DELETED");
                                                    // The array without that entry is written under uid,
                                                    // then the fragment closes and the host gets the
                                                    // same JSON.
                                                    JSONArray remaining = AppUtils2.removeEntry(index, json);

                                                    TripDatabase tripDatabase = TripDatabase.getInstance(getContext());

                                                    try {
                                                        tripDatabase.updateJsonData(uid, remaining.toString());


                                                    } catch (Exception e) {
                                                        Log.e("JSON", e.toString());
                                                    }

                                                    close();

                                                    listener.onPointsSaved(remaining.toString(), uid);

                                                }

                                            }
                                        });

                                return v;
                            }

                        };

                        // updating listview
                        pointList.setAdapter(adapter);

                        // Row taps do nothing; only the delete button acts.
                        pointList
                                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(
                                            AdapterView<?> parent,
                                            View view, int position,
                                            long id) {


                                    }
                                });

                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {

                Log.e("JSON", "SAVE TRY:" + e.toString());
            }

        }

    }

}
