/*
 * Binds a list of string-keyed maps to inflated list_row views, one map per row. Each getView call
 * looks up every child view, reads that row's map by fixed keys and writes display text, falling
 * back to defaults like "0.0", "-" or an empty string where a value is missing, "NaN" or fails to
 * parse. It also derives a per-row litre figure from the distance and average consumption strings.
 * A drive-type label is chosen from the workid text first and the workdrive flag second. The
 * inflater is a static field that the constructor replaces, so every adapter instance uses the one
 * from the newest context.
 */
package app.prefs;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrazo.trippi.quarotec.R;

import app.util.DateUtil;
import app.util.StringPairHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Each map is one row keyed by strings such as "date", "fare", "distance", "workid" and
     * "workdrive"; the adapter only reads it.
     */
    private final ArrayList<HashMap<String, String>> list;
private static LayoutInflater inflater = null;
    /**
     * Holds the "id" of the row bound most recently; getView uses it for its debug line.
     */
    private String currentId;

    public HistoryAdapter(Context context, ArrayList<HashMap<String, String>> list) {
        this.context = context;
        this.list = list;
        inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the row map, so callers that need the data must index the list
        // they passed in.
        return position;
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; otherwise list_row is inflated without being attached to
        // parent.
        View vi=convertView;

        if(convertView==null)
            vi = inflater.inflate(R.layout.list_row, null);

        TextView date = vi.findViewById(R.id.title_date);
        // This id comes from the androidx.media resource class, so list_row must contain a view
        // with that id or time is null and setText throws.
        TextView time = vi.findViewById(androidx.media.R.id.time);
        TextView descripe = vi.findViewById(R.id.descripe);
        TextView avgSpeed = vi.findViewById(R.id.avg_speed);
        TextView fare = (TextView) vi.findViewById(R.id.fare);
        TextView avgmpg = (TextView) vi.findViewById(R.id.avg_mpg);
        TextView length = vi.findViewById(R.id.length);
        TextView timebet = (TextView) vi.findViewById(R.id.timeb);

        TextView dbId = (TextView) vi.findViewById(R.id.dbid);
        TextView driveMode = (TextView) vi.findViewById(R.id.drivemode);
        TextView ltrip = (TextView) vi.findViewById(R.id.ltrip);
        TextView odometer = (TextView)vi.findViewById(R.id.odometer);
        ImageView uploadIcon = (ImageView)vi.findViewById(R.id.uploadedIcon);

        TextView duid = vi.findViewById(R.id.duid);
        TextView texview = vi.findViewById(R.id.textViewWorkid);
        TextView textdriver = vi.findViewById(R.id.driver);

        TextView typeText = vi.findViewById(R.id.typetext);
        HashMap<String, String> drivinfo = new HashMap<String, String>();

        drivinfo = list.get(position);
        date.setText(DateUtil.formatDate(DateUtil.parseDate(drivinfo.get("date"), false)));
        time.setText(drivinfo.get("time"));
        descripe.setText(drivinfo.get("title"));
        avgSpeed.setText(drivinfo.get("avgspeed"));
        String fareString = ("FARE") + drivinfo.get("fare");
        try {
            // Shows the fare with two decimals in the default locale, e.g. "7.5" becomes "7.50"; a
            // null or non-numeric fare throws and the raw map value is shown instead.
            fareString = String.format("%.2f", Float.valueOf(drivinfo.get("fare")));
            fare.setText(fareString);
        }catch (Exception  e){
            fare.setText(drivinfo.get("fare"));
        }

        String distance = drivinfo.get("distance");
        // A missing or empty distance, or one that is only the unit text "km" or "M", displays as
        // "0.0".
        if (distance == null || distance.equals("km") || distance.equals("M") ||distance.length()==0)
        {
            distance = "0.0";
        }
        length.setText(distance);
        timebet.setText(drivinfo.get("tbetween"));
        dbId.setText(drivinfo.get("id"));
        avgmpg.setText(drivinfo.get("avgmpg"));
        currentId = drivinfo.get("id");
        texview.setText(drivinfo.get("workid"));

        // The workid text decides first: containing "AUTO" or "TAXI" sets that label; otherwise
        // the workdrive flag picks the work or private string and anything else keeps "-". A null
        // workid throws here outside any try, so each row map needs one.
        if (drivinfo.get("workid").contains("AUTO"))
        {
            typeText.setText("AUTO");
        } else if (drivinfo.get("workid").contains("TAXI"))
        {
            typeText.setText("TAXI");
        }else {


        typeText.setText("-");
        String workflag = drivinfo.get("workdrive");
            try {

            if (workflag.compareTo("YES")==0)
            {
                typeText.setText(context.getString(R.string.workdrive_w));
            }else if (workflag.compareTo("NO")==0)
            {
                typeText.setText(context.getString(R.string.privatedrive_p));
            }
        }catch (Exception  e){

                // Reached when workdrive is null; driveMode is set again from the same flag
                // further down in any case.
                driveMode.setText("-");
        }}

      try {
            textdriver.setText(drivinfo.get("driver"));
        }catch (Exception  e){
            textdriver.setText("");
        }


        StringPairHelper.handleFirst("HISTORYADAPTER", "DB:"+ currentId);
        try {
            // The duid is only logged; the upload icon is hidden either way, and the duid view
            // gets "0" only if the log call throws.
            StringPairHelper.handleFirst("HISTORYADAPTER", "DUID:" + drivinfo.get("duid"));
            uploadIcon.setVisibility(View.INVISIBLE);

        }catch (Exception e)
        {
            Log.e("TaxiMetter", e.toString());
            duid.setText("0");
            uploadIcon.setVisibility(View.INVISIBLE);
        }

        // The odometer column shows "start - end" with missing or "NaN" sides blank, e.g. start
        // "1200" and end null give "1200 - ".
        String startingOdoString = drivinfo.get("startingodo");
        try {
        if (startingOdoString.contentEquals("NaN"))
        {
            startingOdoString = "";
        }}catch (Exception e)
        {
            startingOdoString = "";
        }
        String endingOdoString = drivinfo.get("endingodo");
        try {
        if (endingOdoString.contentEquals("NaN"))
        {
            endingOdoString = "";
        }}catch (Exception e)
        {
            endingOdoString= "";
        }
        odometer.setText(startingOdoString+ " - "+endingOdoString);

        // Litres for the row are distance over 100 times consumption, e.g. distance "150km" and
        // avgmpg "6,4" give 1.5 × 6.4 = "9.6" (default-locale format). A value containing "-"
        // counts as 0, and any parse failure or null leaves "-".
        String lfrequency = ("-");
        try{
            String distanceString  = drivinfo.get("distance").replaceAll("km", "").replaceAll("M","").replaceAll(",", ".");

            double d = 0.0;
            if(distanceString.contains("-"))
            {
                d= 0.0;
            }else{
                 d = Double.valueOf(distanceString);
            }

            String mpg = drivinfo.get("avgmpg").replaceAll(",", ".");

            if(mpg.contains("-"))
            {
                 mpg = ("0.0");
            }

            double dmpg = Double.valueOf(mpg);
            double k10 = d/100;
            double dd = (dmpg) * (k10);
            lfrequency = String.format("%.1f", dd);

            // String.format renders NaN as "NaN", e.g. when avgmpg is the text "NaN"; that case is
            // shown as "0.0".
            if (lfrequency.contentEquals("NaN"))
            {
                lfrequency = "0.0";
            }

        }catch (Exception e)
        {
            Log.e("MPG",e.toString());
        }

        ltrip.setText(lfrequency);



        // Drive-mode column: "YES" shows the work string, "NO" the private string, anything else
        // "-"; a null flag throws inside the try and also shows "-".
        String workflag = drivinfo.get("workdrive");
        try {

            if (workflag.compareTo("YES")==0)
            {
                driveMode.setText(context.getString(R.string.workdrive_w));
            }else if (workflag.compareTo("NO")==0)
            {
                driveMode.setText(context.getString(R.string.privatedrive_p));
            }else {
                driveMode.setText("-");
            }
        }catch (Exception  e){

            driveMode.setText("-");
        }


        return vi;

    }
}
