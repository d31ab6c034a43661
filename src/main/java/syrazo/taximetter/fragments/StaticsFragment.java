/*
 * Shows trip statistics for one selected month and its year in three MPAndroidChart views: a year
 * chart with per-month distance bars and a fare line, a day chart with the same per day, and a pie
 * of trip types. onCreateView sets the selection to the current month, then loadYearData fills the
 * twelve monthly sums and builds the year chart. After that, refreshData sums the month totals,
 * calls loadMonthData for the per-day sums and type counts, and then rebuilds the pie from those
 * counts. The previous and next buttons move the selection through changeMonth, which reloads the
 * year series only when the year changes. Every load queries TripDatabase.getTrips with the flag
 * held in userId and the driver name stored under "taxidriver".
 */
package syrazo.taximetter.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syrazo.trippi.quarotec.R;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.MPPointF;

import app.prefs.Settings2;
import app.prefs.TripDatabase;
import app.prefs.TripRecord;
import app.util.DateUtil;

import users.UserDatabase;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StaticsFragment extends Fragment {

    // --- Colors ---
    public static final int[] PIE_COLORS = { Color.rgb(31, 108, 150), Color.rgb(30, 126, 166), Color.rgb(3, 180, 232) };

    // --- Views ---
    private View rootView;
    /**
     * Year chart (chart1), rebuilt by initMonthChart at the end of each loadYearData call.
     */
    private CombinedChart monthChart;
    /**
     * Trip type pie (chart2), configured and filled again by initPieChart on each refreshData.
     */
    private PieChart driveTypePie;
    /**
     * Day chart (chart3), rebuilt by initDayChart at the end of each loadMonthData call.
     */
    private CombinedChart dayChart;

    /**
     * Fetched again through TripDatabase.getInstance at the start of each load method, so it is
     * set before any query runs.
     */
    private TripDatabase dataStore;
    /**
     * Number of monthly entries loadYearData makes, one per month slot at x = 0.5 to 11.5.
     */
    private final int MONTH_COUNT = 12;

    /**
     * Index i holds day i + 1 of the selected month; loadMonthData replaces the list on each call
     * and always fills it to the month length.
     */
    List<Double> dailyDistances;
    List<Double> dailyFares;
    /**
     * Index i holds month i + 1 of selectedYear (January at 0). Stays null until the first
     * loadYearData, and the year builders check for that.
     */
    List<Double> monthlyDistances;
    List<Double> monthlyFares;
    /**
     * Trip type counts for the selected month only. loadMonthData fills them and loadPieData reads
     * them; changeMonth and loadMonthData zero them.
     */
    private int workCount = 0;
    private int hobbyCount = 0;
    private int taxiCount = 0;
    /**
     * Holds 1 to 12; it is given to Calendar as selectedMonth - 1. onCreateView replaces both
     * starting values with the current date.
     */
    public int selectedMonth = 1;
    public int selectedYear = 2000;
    /**
     * Month sums shown in monthdrive and monthcost. refreshData adds to them without zeroing, so a
     * caller zeroes them first, as changeMonth and onCreateView do.
     */
    public double totalDistance = 0;
    public double totalCost = 0;
    /**
     * Holds the boolean result of isAdmin. It is passed to every getTrips query, so it must be
     * set before any load method runs.
     */
    private boolean userId = false;

    // =============================================================================================
    private void initMonthChart() {
        // Reads monthlyDistances and monthlyFares through the two builders, so loadYearData must
        // fill them before this runs.
        monthChart = rootView.findViewById(R.id.chart1);
        monthChart.getDescription().setEnabled(false);
        monthChart.setBackgroundColor(Color.WHITE);
        monthChart.setDrawGridBackground(false);
        monthChart.setDrawBarShadow(false);
        monthChart.setHighlightFullBarEnabled(false);

        // Bars are drawn first so the fare line stays visible on top of them.
        CombinedChart.DrawOrder[] chartOrder = { CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE };

        monthChart.setDrawOrder(chartOrder);

        AxisBase rightAxis = monthChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setAxisMinimum(0f);

        AxisBase leftAxis = monthChart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setAxisMinimum(0f);

        XAxis xAxis = monthChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
        xAxis.setAxisMinimum(0f);
        // A granularity of 1 keeps one axis step per month slot, which the label formatter below
        // relies on.
        xAxis.setGranularity(1f);

        CombinedData data = new CombinedData();
        // buildYearDistanceBars returns null while monthlyDistances is null; buildYearFareLine
        // then returns an empty LineData.
        data.setData(buildYearDistanceBars());
        data.setData(buildYearFareLine());

        // Centred labels are drawn half a step right of their value, so label 0 sits at 0.5 under
        // the first bar, matching the i + 0.5 entry positions.
        monthChart.getXAxis().setCenterAxisLabels(true);

        String[] months = getResources().getStringArray(R.array.month_array);
        monthChart.getXAxis().setLabelCount(months.length);

        monthChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(months));
        // With twelve months the last entry is at 11.5, so the axis ends at 11.75, just past that
        // bar's right edge at 11.725 (half of the 0.45 width is 0.225).
        xAxis.setAxisMaximum(data.getXMax() + 0.25f);
        // Starts zoomed to at least twice the width on x, so about half the months show at once
        // and the rest are reached by scrolling.
        monthChart.setScaleMinima(2f, 1f);
        // Removes the previous data set before the new one is attached, so stale series from the
        // last load are not kept.
        monthChart.clear();
        monthChart.setData(data);

        monthChart.invalidate();
    }

    // =============================================================================================
    private void changeMonth(boolean bDec, TextView dateTextView) {
        // The totals and counts are zeroed because refreshData and loadMonthData add to them for
        // the new month.
        totalDistance = 0;
        totalCost = 0;
        workCount = 0;
        hobbyCount = 0;
        taxiCount = 0;

        // Stepping back from month 1 gives 0, which wraps to 12 of the previous year. Only a year
        // change reloads the year series, because it always spans the whole of selectedYear.
        if (bDec) {
            selectedMonth -= 1;
            if (selectedMonth <= 0) {
                selectedMonth = 12;
                selectedYear -= 1;
                loadYearData();
            }
        }
        // Stepping forward from 12 gives 13, which wraps to 1 of the next year. For example, 12 of
        // year Y becomes 1 of Y + 1 and reloads the year chart.
        if (!bDec) {
            selectedMonth += 1;
            if (selectedMonth >= 13) {
                selectedMonth = 1;
                selectedYear += 1;
                loadYearData();
            }
        }

        // refreshData, called right after, writes dateText again as the month name and year
        // without the bracketed number.
        String sLabel = DateUtil.getMonthName(selectedMonth, Locale.getDefault());
        dateTextView.setText(
                sLabel + "(" + (selectedMonth) + ") " + selectedYear
        );

        refreshData();
    }

    // =============================================================================================
    private BarData buildYearDistanceBars() {

        // Puts month i at x = i + 0.5 as a bar. For example, index 3 with 120.0 gives
        // BarEntry(3.5, 120). A null element turns into the text "null", fails to parse and is
        // drawn as 0.
        ArrayList<BarEntry> values = new ArrayList<BarEntry>();

        int ind = 0;
        if (monthlyDistances != null) {
            for (Double val : monthlyDistances) {
                new StringBuilder().append("append to entry1:").append(ind).append(" ").append(val);
                try {
                    values.add(new BarEntry(0 + ind + 0.5f, (float) Float.valueOf(String.valueOf(val))));
                } catch (Exception e) {
                    values.add(new BarEntry(0 + ind + 0.5f, 0f));
                }
                ind++;
            }

            BarDataSet set1 = new BarDataSet(values, getString(R.string.txt_distance));

            set1.setColor(Color.rgb(60, 220, 78));
            set1.setValueTextColor(Color.rgb(60, 220, 78));
            set1.setValueTextSize(10f);
            set1.setDrawValues(true);

            BarData barData = new BarData(set1);
            // A width of 0.45 puts bar i between i + 0.275 and i + 0.725, inside its one-unit
            // slot.
            barData.setBarWidth(0.45f);

            return barData;
        }
        // Returned while the year series has not been loaded yet.
        return null;
    }

    // =============================================================================================
    public static String[] buildDayLabels(int daysInMonth, int month1to12, int year) {
        // Returns daysInMonth labels, each a day number padded to two digits. For example, 30
        // gives "01" to "30"; zero or less gives an empty array.
        List<String> labels = new ArrayList<>();
        for (int day = 1; day <= daysInMonth; day++) {
            String d1 = String.format("%02d", day);        // 01, 02, ... 31
            String m2 = String.format("%02d", month1to12);
            String y4 = String.format("%04d", year);
            labels.add(d1);
        }
        return labels.toArray(new String[0]);
    }

    // =============================================================================================
    private LineData buildYearFareLine() {

        // Returns an empty LineData while monthlyFares is null. Otherwise each point uses the same
        // x as the matching bar, so it sits over the bar centre.
        LineData d = new LineData();

        if (monthlyFares != null) {
            ArrayList<Entry> entries = new ArrayList<Entry>();

            int ind = 0;
            for (Double val : monthlyFares) {
                try {
                    entries.add(new Entry(0 + ind + 0.5f, (float) Float.valueOf(String.valueOf(val))));
                } catch (Exception e) {
                    entries.add(new Entry(0 + ind + 0.5f, 0f));
                }
                ind++;
            }

            LineDataSet set = new LineDataSet(entries, getString(R.string.txt_fare));

            set.setColor(Color.rgb(240, 238, 70));
            set.setLineWidth(2.5f);
            set.setCircleColor(Color.rgb(240, 238, 70));
            set.setCircleRadius(5f);
            set.setFillColor(Color.rgb(240, 238, 70));
            set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            set.setDrawValues(true);
            set.setValueTextSize(10f);
            set.setValueTextColor(Color.rgb(240, 238, 70));
            // Bar sets also default to the left axis, so distance and fare share one scale.
            set.setAxisDependency(YAxis.AxisDependency.LEFT);

            d.addDataSet(set);
        }
        return d;
    }

    // =============================================================================================
    private BarData buildMonthDistanceBars() {

        // Has no null check, unlike the year builder. dailyDistances must already be filled, which
        // loadMonthData does just before it calls initDayChart.
        ArrayList<BarEntry> values = new ArrayList<BarEntry>();

        int ind = 0;
        for (Double val : dailyDistances) {
            new StringBuilder().append("append to entry1:").append(ind).append(" ").append(val);
            try {
                values.add(new BarEntry(0 + ind + 0.5f, (float) Float.valueOf(String.valueOf(val))));
            } catch (Exception e) {
                values.add(new BarEntry(0 + ind + 0.5f, 0f));
            }
            ind++;
        }

        BarDataSet set1 = new BarDataSet(values, getString(R.string.txt_distance));

        set1.setColor(Color.rgb(60, 220, 78));
        set1.setValueTextColor(Color.rgb(60, 220, 78));
        set1.setValueTextSize(10f);
        set1.setDrawValues(true);

        BarData barData = new BarData(set1);
        barData.setBarWidth(0.45f);

        return barData;
    }

    // =============================================================================================
    private LineData buildMonthFareLine() {

        // Same layout as buildYearFareLine, one point per day at x = i + 0.5, empty when
        // dailyFares is null.
        LineData d = new LineData();

        if (dailyFares != null) {

            ArrayList<Entry> entries = new ArrayList<Entry>();

            int ind = 0;
            for (Double val : dailyFares) {
                try {
                    entries.add(new Entry(0 + ind + 0.5f, (float) Float.valueOf(String.valueOf(val))));
                } catch (Exception e) {
                    entries.add(new Entry(0 + ind + 0.5f, 0f));
                }
                ind++;
            }

            LineDataSet set = new LineDataSet(entries, getString(R.string.txt_fare));

            set.setColor(Color.rgb(240, 238, 70));
            set.setLineWidth(2.5f);
            set.setCircleColor(Color.rgb(240, 238, 70));
            set.setCircleRadius(5f);
            set.setFillColor(Color.rgb(240, 238, 70));
            set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            set.setDrawValues(true);
            set.setValueTextSize(10f);
            set.setValueTextColor(Color.rgb(240, 238, 70));
            set.setAxisDependency(YAxis.AxisDependency.LEFT);

            d.addDataSet(set);
        }
        return d;
    }

    // =============================================================================================
    private void initDayChart(int daysInMonth) {
        // Same layout as the year chart, for the days of the selected month. For 30 days the last
        // entry is at 29.5 and the axis ends at 29.75.
        dayChart = rootView.findViewById(R.id.chart3);
        dayChart.getDescription().setEnabled(false);
        dayChart.setBackgroundColor(Color.WHITE);
        dayChart.setDrawGridBackground(false);
        dayChart.setDrawBarShadow(false);
        dayChart.setHighlightFullBarEnabled(false);

        CombinedChart.DrawOrder[] chartOrder = { CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE };

        dayChart.setDrawOrder(chartOrder);

        AxisBase rightAxis = dayChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setAxisMinimum(0f);

        AxisBase leftAxis = dayChart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setAxisMinimum(0f);

        XAxis xAxis = dayChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
        xAxis.setAxisMinimum(0f);
        xAxis.setGranularity(1f);

        CombinedData data = new CombinedData();
        data.setData(buildMonthDistanceBars());
        data.setData(buildMonthFareLine());

        dayChart.getXAxis().setCenterAxisLabels(true);

        // daysInMonth is the entry count loadMonthData produced, so each bar gets exactly one
        // label.
        String[] days = buildDayLabels(daysInMonth, selectedMonth, selectedYear);
        dayChart.getXAxis().setLabelCount(days.length);

        dayChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(days));
        xAxis.setAxisMaximum(data.getXMax() + 0.25f);
        dayChart.setScaleMinima(2f, 1f);
        dayChart.clear();
        dayChart.setData(data);

        dayChart.invalidate();
    }

    // =============================================================================================
    private void initPieChart() {

        // Called on every refreshData; it sets the same options again and then refills the data
        // from the current counts.
        driveTypePie = rootView.findViewById(R.id.chart2);

        // Slices show each count's share of the total. For example, work 2, hobby 1 and taxi 1
        // give 50 %, 25 % and 25 %.
        driveTypePie.setUsePercentValues(true);
        driveTypePie.getDescription().setEnabled(false);
        driveTypePie.setExtraOffsets(5, 10, 5, 5);

        driveTypePie.setDragDecelerationFrictionCoef(0.95f);

        driveTypePie.setDrawHoleEnabled(true);
        driveTypePie.setHoleColor(Color.WHITE);

        driveTypePie.setTransparentCircleColor(Color.WHITE);
        driveTypePie.setTransparentCircleAlpha(110);

        // The transparent circle at 61 % is drawn as a 3 % ring around the 58 % hole.
        driveTypePie.setHoleRadius(58f);
        driveTypePie.setTransparentCircleRadius(61f);

        driveTypePie.setDrawCenterText(true);

        driveTypePie.setRotationAngle(0);
        driveTypePie.setRotationEnabled(true);
        driveTypePie.setHighlightPerTapEnabled(true);

        driveTypePie.animateY(1400, Easing.EaseInOutQuad);

        driveTypePie.setEntryLabelColor(Color.WHITE);
        driveTypePie.setEntryLabelTextSize(12f);

        // Reads workCount, hobbyCount and taxiCount, so it must follow loadMonthData, as it does
        // in refreshData.
        loadPieData(3, 11.4f);
    }

    // =============================================================================================
    private void loadPieData(int randomCount, float range) {
        // Adds a slice only for a count above zero, so a month without trips gives an empty data
        // set.
        ArrayList<PieEntry> entries = new ArrayList<>();

        String[] parties = getResources().getStringArray(R.array.drive_types);

        if (workCount > 0)
            entries.add(new PieEntry(workCount, parties[1 % parties.length]));
        if (hobbyCount > 0)
            entries.add(new PieEntry(hobbyCount, parties[0 % parties.length]));
        if (taxiCount > 0)
            entries.add(new PieEntry(taxiCount, parties[2 % parties.length]));

        new StringBuilder().append("PIE ENTRYS: work:").append(workCount).append(" hobby:").append(hobbyCount).append(" taxi:").append(taxiCount);

        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setDrawIcons(false);
        dataSet.setSliceSpace(3f);
        dataSet.setIconsOffset(new MPPointF(0f, 40f));
        dataSet.setSelectionShift(5f);

        ArrayList<Integer> colors = new ArrayList<Integer>();
        // Colours go to slices by position, not by type. If there are no work trips, hobby gets
        // the first colour.
        for (int c : PIE_COLORS) colors.add(c);
        dataSet.setColors(colors);

        PieData d = new PieData(dataSet);
        // Formats the values as percentages of the pie total, matching setUsePercentValues.
        d.setValueFormatter(new PercentFormatter(driveTypePie));
        d.setValueTextSize(11f);
        d.setValueTextColor(Color.WHITE);

        // Drops the previous data set before the new one is attached.
        driveTypePie.clear();
        driveTypePie.setData(d);
        // Clears any slice selected from the previous month.
        driveTypePie.highlightValues(null);
        driveTypePie.invalidate();
        driveTypePie.animateXY(0,0);
    }

    // =============================================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Builds the view and then loads in a fixed order: admin flag, buttons, current month,
        // year series, then month data.
        rootView = inflater.inflate(R.layout.histort_charts_view, container, false);

        // Preferences store read for the driver name under "taxidriver", falling back to "admin".
        Settings2 settings2 = new Settings2(getActivity().getApplicationContext(), "SyrazoQuarotec");
        try {
            // If isAdmin throws here, userId stays false. refreshData calls it again without a
            // catch.
            userId = new UserDatabase(getActivity()).isAdmin(settings2.getStringOr("taxidriver", "admin"));
        } catch (Exception e) {}

        // --- Muut nappi- ja säätselyt ---
        TextView dateTextView = rootView.findViewById(R.id.dateText);
        // Steps one month back.
        Button dateDeClick = rootView.findViewById(R.id.decdate);
        dateDeClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(true, dateTextView);
            }
        });

        // Steps one month forward.
        Button dateIncClick = rootView.findViewById(R.id.incdate);
        dateIncClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(false, dateTextView);
            }
        });

        // Calendar.MONTH counts from 0, so it is converted before being stored in selectedMonth,
        // which holds 1 to 12.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        new StringBuilder().append("MONTH:").append(month).append(" DAY:").append(day).append(" ").append(year);
        selectedMonth = DateUtil.toMonthNumber(month);
        selectedYear = year;
        totalDistance = 0;
        totalCost = 0;

        // selectedYear and selectedMonth must be set before this call, because the year loop
        // queries selectedYear. The year chart is built here and again when the year changes.
        loadYearData();
        refreshData();

        return rootView;
    }

    /**
     * Returns the first locale of the current configuration; Configuration.getLocales needs API
     * level 24 or later.
     */
    Locale resolveLocale(Context ctx) {
        return ctx.getResources().getConfiguration().getLocales().get(0);
    }

    // =============================================================================================
    public void refreshData() {
        // Sums the selected month into totalDistance and totalCost and shows them. It then
        // rebuilds the day chart through loadMonthData and the pie through initPieChart.
        dataStore = TripDatabase.getInstance(getContext());
        Calendar calendar = java.util.Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date date1 = new Date();
        try {
            date1 = sdf.parse(selectedMonth + "/" + selectedMonth + "/" + selectedYear);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        new StringBuilder().append("MONTH:").append(month).append(" DAY:").append(day).append(" ").append(year);
        String sLabel = DateUtil.getMonthName(selectedMonth, Locale.getDefault());

        TextView dateTextView = rootView.findViewById(R.id.dateText);
        // Puts the month name and year in the date header.
        dateTextView.setText(sLabel + " " + selectedYear);

        month = DateUtil.toMonthNumber(month);
        // The query range starts on day 1 of the selected month and ends on maxDays, which is
        // the length of the selected month.
        calendar.set(selectedYear, selectedMonth - 1, 1);
        maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Builds the range from day 1 to the last day before DateUtil.normalizeDate. For example,
        // month 4 gives "1.4.Y" and "30.4.Y".
        String sDateFrom = DateUtil.normalizeDate("1." + selectedMonth + "." + selectedYear);
        String sDateTo = DateUtil.normalizeDate(maxDays + "." + selectedMonth + "." + selectedYear);
        Settings2 settings2 = new Settings2(getActivity().getApplicationContext(), "SyrazoQuarotec");
        // Queried again on each refresh. If isAdmin throws here, refreshData throws too, because
        // there is no catch.
        userId = new UserDatabase(getActivity()).isAdmin(settings2.getStringOr("taxidriver", "admin"));

        List<TripRecord> infomodels = new ArrayList<TripRecord>();
        new StringBuilder().append("Get by date:").append(sDateFrom).append(" ").append(sDateTo);
        // Trips from sDateFrom to sDateTo, filtered by the admin flag and the stored driver name.
        infomodels = dataStore.getTrips(sDateFrom, sDateTo, userId, settings2.getStringOr("taxidriver", "admin"));
        ArrayList<char[]> drive_type = new ArrayList<>();

        double distance = 0;
        // Distance comes from getStartTime and cost from getEndAddress; text that cannot be read
        // counts as 0.
        for (TripRecord r : infomodels) {

            try {
                // Strips "km" and "M" and turns commas into dots. For example, "12,5km" becomes
                // 12.5. A parse failure sets distance to 0 so an earlier trip's value is not added
                // again.
                distance = Double.valueOf(r.getStartTime().replaceAll("km", "").replaceAll("M", "").replaceAll(",", "."));
            } catch (Exception e) {
                distance = 0;
            }

            try {
                // Commas become dots, so "8,40" adds 8.4. NaN is skipped and text that does not
                // parse is ignored.
                double val = Double.valueOf(r.getEndAddress().replaceAll(",", "."));
                if (!Double.isNaN(val))
                    totalCost += val;

            } catch (Exception e) {
            }

            totalDistance += distance;

        }

        try {

            TextView monthDrive = rootView.findViewById(R.id.monthdrive);
            // A NaN total formats as "NaN", which is shown as "0.0". Other values use the default
            // locale, so 12.46 shows as 12.5 or 12,5.
            String monthsDriveEntry = String.format("%.1f", totalDistance);
            monthDrive.setText(monthsDriveEntry.contentEquals("NaN") ? "0.0" : monthsDriveEntry);
        } catch (Exception e) {
            Log.e("HISTORY", e.toString());
        }

        try {
            TextView monthCost = rootView.findViewById(R.id.monthcost);
            String monthscostEntry = String.format("%.1f", totalCost);
            monthCost.setText(monthscostEntry.contentEquals("NaN") ? "0.0" :  monthscostEntry);
        } catch (Exception e) {
            Log.e("HISTORY", e.toString());
        }

        // loadMonthData must run first because it fills the counts the pie reads.
        loadMonthData();
        initPieChart();
    }

    // =============================================================================================
    public void loadMonthData() {

        // New lists on each call, so days from a previous month never remain.
        dailyFares = new ArrayList<Double>();
        dailyDistances = new ArrayList<Double>();

        TextView thisWeekHeader = rootView.findViewById(R.id.this_week_header);

        dataStore = TripDatabase.getInstance(getContext());
        Calendar calendar = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        // Day first, so that a month shorter than today's day does not roll over
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, selectedYear);
        calendar.set(Calendar.MONTH, selectedMonth - 1);
        // Length of the selected month, for example 29 for February in a leap year; it sets the
        // number of days queried and charted.
        int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        SimpleDateFormat sdff = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
        String startofMonth = sdff.format(calendar.getTime());
        String endofMonth = sdff.format(calendar.getTime());


        Settings2 settings2 = new Settings2(getActivity().getApplicationContext(), "SyrazoQuarotec");
        TextView thisYearHeader = rootView.findViewById(R.id.this_year_header);

        TextView monthNameText = rootView.findViewById(R.id.selected_month_name);
        // Year header and month title; the title uses the first configuration locale instead of
        // Locale.getDefault.
        thisYearHeader.setText(String.valueOf(selectedYear));
        monthNameText.setText(
                DateUtil.getMonthName(selectedMonth, resolveLocale(getContext())) + " " + String.valueOf(selectedYear)
        );
        calendar2.set(Calendar.YEAR, selectedYear);
        calendar2.set(Calendar.MONTH, selectedMonth - 1);
        calendar2.set(Calendar.DAY_OF_MONTH, maxDays);

        // Shows the month range from day 1 to day maxDays, both formatted by DateUtil.formatDate.
        thisWeekHeader.setText(
                DateUtil.formatDate(calendar) + " - " + DateUtil.formatDate(calendar2)
        );


        // Zeroed here because the loop below adds one count per readable trip.
        workCount = 0;
        hobbyCount = 0;
        taxiCount = 0;

        // One getTrips call per day, so a 31-day month makes 31 queries. Day dd goes to list index
        // dd - 1, drawn at x = dd - 0.5.
        for (int i = 0; i < maxDays; ++i) {

            int dd = i + 1;

            new StringBuilder().append(dd).append(".").append(selectedMonth);

            List<TripRecord> infomodels = new ArrayList<TripRecord>();
            String sMonthDate = DateUtil.normalizeDate(dd + "." + selectedMonth + "." + selectedYear);
            String sMonthDateStop = DateUtil.normalizeDate(dd + "." + selectedMonth + "." + selectedYear);

            new StringBuilder().append("GET FRESH MM DATA:").append(sMonthDate).append(" - ").append(sMonthDateStop);
            // Queries with the day's date as the first argument and "0" as the second, using the
            // same flag and driver name as refreshData.
            infomodels = dataStore.getTrips(sMonthDate, "0", userId, settings2.getStringOr("taxidriver", "admin"));
            double monthlyDistance = 0;
            double monthlyCost = 0;
            if (infomodels.size() > 0) {
                for (TripRecord trip : infomodels) {
                    String sDate = trip.getUserId();
                    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    Date date1;
                    try {
                        // The trip's time comes from getUserId in yyyy-MM-dd HH:mm form. If it
                        // does not parse, the outer catch skips the trip: it is neither counted
                        // nor summed.
                        date1 = sdf.parse(sDate);
                        Calendar calendar3 = Calendar.getInstance();
                        calendar3.setTime(date1);
                        int tripYear = calendar3.get(Calendar.YEAR);
                        int tripMonth = calendar3.get(Calendar.MONTH);

                        // A "TAXI" mark in getFuelPrice wins over work. getEndGps equal to "YES"
                        // counts as work, and anything else, including null, counts as hobby. A
                        // null getFuelPrice throws into the outer catch and skips the trip.
                        if (trip.getFuelPrice().contains("TAXI"))
                            ++taxiCount;
                        else if ("YES".equals(trip.getEndGps()))
                            ++workCount;
                        else
                            ++hobbyCount;

                        try {
                            String const_text = trip.getEndAddress().replaceAll(",", ".");
                            // Empty text and "NaN" add 0; text that does not parse is dropped, and
                            // the day's cost keeps its earlier sum.
                            monthlyCost += (const_text.length() > 0 && !const_text.contentEquals("NaN") ? Double.valueOf(const_text) : 0);
                        } catch (Exception e) {
                            new StringBuilder().append("VIRHE 1:").append(e.toString());
                        }

                        try {
                            // Same clean-up as refreshData: "7km" adds 7.0. Empty text or "NaN"
                            // adds nothing, and a parse error is logged.
                            String dista = trip.getStartTime().replaceAll("km", "").replaceAll("M", "").replaceAll(",", ".");
                            if(dista.length() > 0 && !dista.contentEquals("NaN"))
                                monthlyDistance += Double.valueOf(dista);
                            else
                                monthlyDistance += 0;
                        } catch (Exception e) {
                            Log.e("STATIC_MM", "2:" +  e.toString());
                        }
                    } catch (Exception e) {
                        Log.e("STATIC_MM", e.toString());
                    }
                }
                new StringBuilder().append("append  Distance:").append(String.valueOf(monthlyDistance)).append(" Const:").append(monthlyCost);
                // A day with trips adds its sums even when every trip was skipped, which gives 0.
                dailyDistances.add(monthlyDistance);
                dailyFares.add(monthlyCost);

            } else {
                // A day without trips still adds zeros, so both lists always have maxDays entries
                // that line up with the day labels.
                dailyDistances.add(0d);
                dailyFares.add(0d);
            }
        }

        // Passes the entry count so initDayChart makes one label per bar.
        initDayChart(maxDays);
    }

    // =============================================================================================
    public void loadYearData() {

        // New lists on each call; the loop below always adds exactly MONTH_COUNT entries to each.
        monthlyDistances = new ArrayList<Double>();
        monthlyFares = new ArrayList<Double>();

        dataStore = TripDatabase.getInstance(getContext());
        Settings2 settings2 = new Settings2(getActivity().getApplicationContext(), "SyrazoQuarotec");
        List<TripRecord> infomodels = new ArrayList<TripRecord>();

        // Month i is queried over its full length. For example, i = 1 in a non-leap year goes from
        // "1.2.Y" to "28.2.Y" before DateUtil.normalizeDate.
        for (int i = 0; i < MONTH_COUNT; ++i) {
            new StringBuilder().append("LOOP ").append(i + 1).append(" ").append(selectedYear);
            Calendar calendar2 = Calendar.getInstance();
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, selectedYear);
            calendar.set(Calendar.MONTH, selectedMonth - 1);

            // Day first, so that a month shorter than today's day does not roll over
            calendar2.set(Calendar.DAY_OF_MONTH, 1);
            calendar2.set(Calendar.YEAR, selectedYear);
            calendar2.set(Calendar.MONTH, i);
            // Month length for month i of selectedYear, taken after the day has been set to 1.
            int maxDays = calendar2.getActualMaximum(Calendar.DAY_OF_MONTH);
            calendar2.set(Calendar.DAY_OF_MONTH, 1);

            String month_from = DateUtil.normalizeDate("1." + (i + 1) + "." + selectedYear);
            String month_to = DateUtil.normalizeDate(maxDays + "." + (i + 1) + "." + selectedYear);

            new StringBuilder().append(month_from).append(" / ").append(month_to);

            // Uses the userId already set; onCreateView sets it before this first runs.
            List<TripRecord> monthModels = dataStore.getTrips(month_from, month_to, userId, settings2.getStringOr("taxidriver", "admin"));

            // Only cost and distance are summed here; trip types are counted by loadMonthData
            // alone.
            if (monthModels.size() > 0) {
                double monthlyDistance = 0;
                double monthlyCost = 0;
                for (TripRecord trip2 : monthModels) {

                    String sDate = trip2.getUserId();
                    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    Date date1;
                    try {
                        // Trips whose getUserId does not parse as yyyy-MM-dd HH:mm are logged and
                        // left out of both sums.
                        date1 = sdf.parse(sDate);
                        Calendar calendar3 = Calendar.getInstance();
                        calendar3.setTime(date1);
                        int year1 = calendar3.get(Calendar.YEAR);
                        int month1 = calendar3.get(Calendar.MONTH);

                        try {
                            String const_text = trip2.getEndAddress().replaceAll(",", ".");
                            // Empty text and "NaN" add 0; parse errors are dropped and the month
                            // sum is kept.
                            monthlyCost += (const_text.length() > 0 && !const_text.contentEquals("NaN") ? Double.valueOf(const_text) : 0);
                        } catch (Exception e) {
                            new StringBuilder().append("VIRHE 1:").append(e.toString());
                        }

                        try {
                            String dista = trip2.getStartTime().replaceAll("km", "").replaceAll("M", "").replaceAll(",", ".");
                            // Empty text and "NaN" become "0.0" before parsing, so they add
                            // nothing.
                            if (dista.length() <= 0 || dista.contentEquals("NaN"))
                                dista = "0.0";
                            monthlyDistance += Double.valueOf(dista);
                        } catch (Exception e) {
                            new StringBuilder().append(" VIRHE 2:").append(e.toString());
                        }
                    } catch (Exception e) {
                        Log.e("STATICS", e.toString());
                    }
                }
                new StringBuilder().append("APPEND:").append(i + 1).append("/").append(selectedYear).append(" DIS:").append(monthlyDistance).append(" const:").append(monthlyCost);
                // Index i of each list is month i + 1, the position initMonthChart labels with
                // month_array.
                monthlyDistances.add(monthlyDistance);
                monthlyFares.add(monthlyCost);
            } else {
                // Empty months still get zeros, so bars stay under their month labels.
                Log.e("STATICS", "NOTHING ON THIS MONT " + (i +1) + "/" +  selectedYear);
                monthlyDistances.add(0d);
                monthlyFares.add(0d);
            }
        }

        // Both monthly lists are complete at this point, which initMonthChart needs.
        initMonthChart();
    }

}
