/*
 * Shows the saved drives from TripDatabase in a list and turns the driver's choices into calls on
 * the host activity, which must be a DriveEventListener. trips and rows are filled together in
 * loadTrips, one row per trip in the same order, so a list position is also an index into trips. A
 * row tap opens an action menu whose entries depend on whether the drive has a stored receipt;
 * deleting reloads both lists. Export writes the whole list through ExcelExporter and shares the
 * file through a FileProvider.
 */
package app.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.syrazo.trippi.quarotec.R;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.export.ExcelExporter;
import app.fare.TaxiReceipt;
import app.prefs.HistoryAdapter;
import app.prefs.Settings2;
import app.prefs.TripDatabase;
import app.prefs.TripRecord;

import storage.DebugPrefs;

import syrazo.taximetter.fragments.StaticsFragment;

import users.UserDatabase;

/**
 * The list of saved drives. A drive can be shown on the map, its stops edited, its taxi receipt
 * opened again, or it can be deleted. The whole list exports to Excel, or to PDF, which needs a
 * subscription or an unlimited licence ("issubs", "unlimit" in the arguments). Administrators and
 * drives outside taxi mode see every driver's drives; other taxi drivers see their own.
 */
public class HistoryFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; every map, stop and receipt action goes through it.
     */
    private DatePickers.DriveEventListener listener;
    private Settings2 settings;
    /**
     * Kept in step with rows: index i of each describes the same drive.
     */
    private List<TripRecord> trips = new ArrayList<>();
    /**
     * The same list object is given to the adapter, so loadTrips refills it in place and only has
     * to notify.
     */
    private final ArrayList<HashMap<String, String>> rows = new ArrayList<>();
    private HistoryAdapter adapter;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof DatePickers.DriveEventListener) {
            listener = (DatePickers.DriveEventListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement DriveEventListener");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        settings = new Settings2(context, "SyrazoQuarotec");
        // Without arguments an empty Bundle is used, so every flag below reads as false.
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // Either flag is enough; only the PDF export checks it.
        final boolean licensed = args.getBoolean("issubs", false) || args.getBoolean("unlimit", false);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        // The list covers the map, so taps must not fall through to it.
        root.setClickable(true);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.addView(button(context, "Excel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                export(licensed, false);
            }
        }));
        buttons.addView(button(context, "PDF", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                export(licensed, true);
            }
        }));
        buttons.addView(button(context, "Statistics", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getView();
                if (view != null && view.getParent() instanceof ViewGroup) {
                    // Replaces whatever fills the container holding this list, and the back stack
                    // entry lets Back return to the list.
                    getParentFragmentManager().beginTransaction()
                            .replace(((ViewGroup) view.getParent()).getId(), new StaticsFragment(), "STATICS")
                            .addToBackStack(null)
                            .commit();
                }
            }
        }));
        root.addView(buttons);

        ListView list = new ListView(context);
        adapter = new HistoryAdapter(context, rows);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // rows was built from trips in the same order, so the position picks the drive
                // that was tapped.
                showActions(trips.get(position));
            }
        });
        // Height 0 with weight 1 gives the list all the height the button row leaves.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        loadTrips(args.getBoolean("taximode", false));
        return root;
    }

    private static Button button(Context context, String text, View.OnClickListener onClick) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(onClick);
        return button;
    }

    private void loadTrips(boolean taxiMode) {
        // With no driver stored, the name "admin" is used.
        String driver = settings.getStringOr("taxidriver", "admin");
        // Outside taxi mode every drive is listed, and the user database is not read at all; in
        // taxi mode only administrators get every drive.
        boolean all = !taxiMode || new UserDatabase(requireContext()).isAdmin(driver);
        trips = TripDatabase.getInstance(requireContext()).getTrips("0", "0", all, driver);
        rows.clear();
        // TripRecord keeps the columns under the names getTrips gives them: getUserId is the start
        // date, getStartTime the distance, getEndAddress the fare and so on.
        for (TripRecord trip : trips) {
            HashMap<String, String> row = new HashMap<>();
            row.put("date", text(trip.getUserId()));
            row.put("time", text(trip.getEndTime()));
            row.put("title", text(trip.getRoute()));
            row.put("avgspeed", text(trip.getStartAddress()));
            row.put("fare", text(trip.getEndAddress()));
            row.put("distance", text(trip.getStartTime()));
            row.put("tbetween", text(trip.getPlate()));
            row.put("id", trip.getCount());
            row.put("avgmpg", text(trip.getDate()));
            row.put("workid", text(trip.getFuelPrice()));
            row.put("workdrive", text(trip.getEndGps()));
            row.put("driver", trip.getNote());
            row.put("duid", text(trip.getEndOdo()));
            row.put("startingodo", text(trip.getStartGps()));
            row.put("endingodo", text(trip.getStartOdo()));
            rows.add(row);
        }
        // rows has been cleared and refilled, so the adapter must redraw it.
        adapter.notifyDataSetChanged();
    }

    /**
     * Null columns show as empty text instead of "null".
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }

    private void showActions(final TripRecord trip) {
        // A receipt counts only if its text is longer than three characters: null becomes "" and
        // "{}" has two, so neither counts.
        final boolean hasReceipt = text(trip.getToken()).length() > 3;
        // Without a receipt, Delete moves from index 3 to index 2; the else branch below covers
        // both.
        String[] actions = hasReceipt
                ? new String[]{"Show on map", "Edit stops", "Receipt", "Delete"}
                : new String[]{"Show on map", "Edit stops", "Delete"};
        new AlertDialog.Builder(requireContext())
                .setTitle(text(trip.getRoute()))
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            showOnMap(trip);
                        } else if (which == 1) {
                            // The stops are read from the trip type column, with "[]" when it is
                            // short or null.
                            listener.editPoint(jsonOrEmpty(trip.getTripType()), trip.getCount());
                        } else if (hasReceipt && which == 2) {
                            openReceipt(trip);
                        } else {
                            confirmDelete(trip);
                        }
                    }
                })
                .show();
    }

    // The recorded route is the "fullroute" column, a JSON array of lat, lng and sp points.
    private void showOnMap(TripRecord trip) {
        try {
            // A missing route becomes "[]" and is passed on as an empty array; only text that is
            // not a JSON array reaches the toast.
            listener.onRoutePointsLoaded(new JSONArray(jsonOrEmpty(trip.getDriver())), true);
        } catch (Exception e) {
            Toast.makeText(requireContext(), "No route recorded for this drive", Toast.LENGTH_SHORT).show();
        }
    }

    private static String jsonOrEmpty(String json) {
        // Null, "" and one-character text all become "[]".
        return json == null || json.length() < 2 ? "[]" : json;
    }

    // The receipt dialog shows the stored receipt of the trip saved under "tempdbid".
    private void openReceipt(TripRecord trip) {
        try {
            // Any failure below, from parsing the receipt or the trip id, ends in the toast and
            // the receipt is not shown.
            TaxiReceipt receipt = new Gson().fromJson(trip.getToken(), TaxiReceipt.class);
            DebugPrefs store = new DebugPrefs(requireContext().getApplicationContext());
            store.saveReceipt(receipt);
            // The trip id goes to the store as a number, so an id that is not one throws
            // NumberFormatException here.
            store.setLong("tempdbid", Long.parseLong(trip.getCount()));
            store.putDouble("temp_fare", receipt.totalPriceIncludeAll);
            listener.showReceipt(false, true);
        } catch (Exception e) {
            Toast.makeText(requireContext(), getString(R.string.lasttripnok), Toast.LENGTH_SHORT).show();
        }
    }

    private void confirmDelete(final TripRecord trip) {
        new AlertDialog.Builder(requireContext())
                .setMessage("Delete this drive?")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TripDatabase.getInstance(requireContext()).deleteTrip(trip.getCount());
                        // Reloads with the same taxi mode flag the list was opened with, so the
                        // filter stays the same.
                        loadTrips(getArguments() != null && getArguments().getBoolean("taximode", false));
                    }
                })
                .show();
    }

    private void export(boolean licensed, boolean pdf) {
        // Only PDF is gated; Excel export works without a licence.
        if (pdf && !licensed) {
            Toast.makeText(requireContext(), "Export needs a subscription", Toast.LENGTH_LONG).show();
            return;
        }
        if (trips.isEmpty()) {
            Toast.makeText(requireContext(), getString(R.string.lasttripnok), Toast.LENGTH_SHORT).show();
            return;
        }
        Context context = requireContext();
        // A copy of the list is passed, so the exporter does not work on this fragment's list.
        String name = ExcelExporter.createExcelFile(context, new ArrayList<>(trips), "History", pdf);
        // Null or empty means no file was written, so there is nothing to share.
        if (name == null || name.isEmpty()) {
            Toast.makeText(context, "Unable to create the file", Toast.LENGTH_LONG).show();
            return;
        }
        share(pdf ? pdfFile(name) : excelFile(context, name), pdf ? "application/pdf" : "application/vnd.ms-excel");
    }

    // The places ExcelExporter and PdfReportWriter write to.
    private static File excelFile(Context context, String name) {
        String folder = context.getString(R.string.app_name);
        // From Android 10 (API 29) the Excel file is in the app's own external files folder;
        // before that, in a folder named after the app at the top of shared storage.
        File root = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new File(context.getExternalFilesDir(null), folder)
                : new File(Environment.getExternalStorageDirectory(), folder);
        return new File(root, name);
    }

    private static File pdfFile(String name) {
        // PDF files go to the shared Documents folder.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), name);
    }

    private void share(File file, String type) {
        try {
            // The authority must match the provider the app declares, and getUriForFile throws
            // when the file lies outside its configured paths; either failure ends in the toast.
            Uri uri = FileProvider.getUriForFile(requireContext(), "com.syrazo.trippi.quarotec.provider", file);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(type);
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving app read the file behind the content URI.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, getString(R.string.sendxls)));
        } catch (Exception e) {
            Toast.makeText(requireContext(), "Unable to share " + file.getName(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the detached fragment keeps no reference to the activity.
        listener = null;
    }
}
