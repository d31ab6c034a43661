/*
 * Builds a one-sheet legacy .xls workbook with Apache POI from a list of trip records, saves it in
 * a folder named after the app in external storage, and can also ask PdfReportWriter for a PDF of
 * the same trips. createExcelFile writes a styled header row and then one row per record. Each
 * text field becomes a number where it parses; otherwise the cell keeps the raw text or stays
 * empty. After the records it adds SUM formulas for the distance and fare columns, sets two column
 * widths and writes the file under a timestamped name. formatStopData and formatStageData turn
 * JSON arrays held in two record fields into single text cells. The method returns the .xls or
 * .pdf name, an empty string after a stream failure, or null when the folder cannot be made.
 */
package app.export;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.syrazo.trippi.quarotec.R;

import app.util.AppUtils2;
import app.util.StringPairHelper;
import app.prefs.TripRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility for exporting trip records to a spreadsheet.
 */
@SuppressWarnings("deprecation")
public class ExcelExporter {
    /**
     * where goes into the sheet name and, when ispdf is true, is passed to the PDF writer as its
     * car model; ispdf also decides which name is returned. Each cell value is set inside its own
     * try block, so a field that fails leaves that one cell as text or empty and the export goes
     * on.
     */
    public static String createExcelFile(Context cx, List<TripRecord> tripRecords, String where, boolean ispdf) {

        HSSFRow row;
        String fileName = "";
        String excelSheetName = "Quarotec - " + where;
        String pdfName = "";
        // create a new workbook

        HSSFWorkbook wb = new HSSFWorkbook();

        // Create a new sheet
        HSSFSheet sheet = wb.createSheet(excelSheetName);

        // One style is shared by all sixteen header cells: fine-dot fill and a double bottom
        // border.
        CellStyle style = wb.createCellStyle();
        style.setFillPattern(FillPatternType.FINE_DOTS);
        style.setBorderBottom(BorderStyle.DOUBLE);

        row = sheet.createRow((short)0);
        row.setHeightInPoints(30.0f);

        HSSFCell hcell = row.createCell(0);
        hcell.setCellValue(new HSSFRichTextString(cx.getString(R.string.his_date)));
        hcell.setCellStyle(style);

        hcell = row.createCell(1);
        hcell.setCellValue(new HSSFRichTextString(cx.getString(R.string.his_intime)));
        hcell.setCellStyle(style);


        hcell = row.createCell(2);
        hcell.setCellValue(new HSSFRichTextString(cx.getString(R.string.his_desc)));
        hcell.setCellStyle(style);


        hcell = row.createCell(3);
        hcell.setCellValue(new HSSFRichTextString(cx.getString(R.string.his_startodo)));
        hcell.setCellStyle(style);

        hcell = row.createCell(4);
        hcell.setCellValue(new HSSFRichTextString(cx.getString(R.string.his_endodo)));
        hcell.setCellStyle(style);

        hcell = row.createCell(5);
        hcell.setCellValue(new HSSFRichTextString(cx.getString(R.string.his_dis)));
        hcell.setCellStyle(style);

        hcell = row.createCell(6);
        hcell.setCellValue(new HSSFRichTextString(cx.getString(R.string.his_time)));
        hcell.setCellStyle(style);

        hcell = row.createCell(7);
        hcell.setCellValue(new HSSFRichTextString(cx.getString(R.string.his_avg)));
        hcell.setCellStyle(style);

        hcell = row.createCell(8);
        hcell.setCellValue(new HSSFRichTextString(cx.getString(R.string.his_mpg)));
        hcell.setCellStyle(style);

        hcell = row.createCell(9);
        hcell.setCellValue(new HSSFRichTextString(cx.getString(R.string.l_trip)));
        hcell.setCellStyle(style);

        hcell = row.createCell(10);
        hcell.setCellValue(new HSSFRichTextString(cx.getString(R.string.his_fare)));
        hcell.setCellStyle(style);

        hcell = row.createCell(11);
        hcell.setCellValue(new HSSFRichTextString(cx.getString(R.string.workdrive)));
        hcell.setCellStyle(style);

        hcell = row.createCell(12);
        hcell.setCellValue(new HSSFRichTextString(cx.getString(R.string.workid)));
        hcell.setCellStyle(style);

        // Column 13 has an empty header; each data row puts the formatStageData text there.
        hcell = row.createCell(13);
        hcell.setCellValue(new HSSFRichTextString(""));
        hcell.setCellStyle(style);

        hcell = row.createCell(14);
        hcell.setCellValue(new HSSFRichTextString(cx.getString(R.string.other_entries)));
        hcell.setCellStyle(style);

        hcell = row.createCell(15);
        hcell.setCellValue(new HSSFRichTextString(cx.getString(R.string.justdriver)));
        hcell.setCellStyle(style);


        List<HSSFRow> myrows = new ArrayList<>();
        List<HSSFCell> mycells = new ArrayList<>();

        // myrows[k] is always sheet row k+1. Each pass steps ii back one to the newest row, fills
        // it, then moves ii two ahead and creates the next row. With 3 records the data lands in
        // sheet rows 1 to 3, ii ends at 4, and myrows[3] is an empty row 4 kept for the totals.
        row = sheet.createRow(1);
        myrows.add(row);
        int ii = 1;

        int rows = tripRecords.size();
        for (TripRecord record : tripRecords) {
            ii = ii - 1;
            HSSFCell nc = myrows.get(ii).createCell(0);
            try {
                nc.setCellValue(new HSSFRichTextString(record.getUserId()));
            } catch (Exception e) {
                nc.setCellValue(new HSSFRichTextString(""));
            }
            nc = myrows.get(ii).createCell(1);
            try {
                nc.setCellValue(new HSSFRichTextString(record.getPlate()));
            } catch (Exception e) {
                nc.setCellValue(new HSSFRichTextString(""));
            }
            // An empty route is shown with the localized default trip name instead.
            String name_of_trip = record.getRoute();
            if (record.getRoute().length() == 0) {
                name_of_trip = cx.getString(R.string.name_of_trip);
            }

            nc = myrows.get(ii).createCell(2);
            try {
                nc.setCellValue(new HSSFRichTextString(name_of_trip));
            } catch (Exception e) {
                nc.setCellValue(new HSSFRichTextString("-"));
            }
            nc = myrows.get(ii).createCell(3);
            try {

                // Columns 3 and 4 become numbers only for whole values: Integer.valueOf rejects
                // "12.5", which falls back to the raw text.
                nc.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
                int wholeNumber = Integer.valueOf(record.getStartGps());
                nc.setCellValue(wholeNumber);
            } catch (Exception e) {
                try {
                    nc.setCellValue(new HSSFRichTextString(record.getStartGps()));
                } catch (Exception x) {
                    nc.setCellValue(new HSSFRichTextString(""));
                }
            }
            nc = myrows.get(ii).createCell(4);
            try {
                nc.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
                nc.setCellValue(Integer.valueOf(record.getStartOdo()));
            } catch (Exception e) {
                try {
                    nc.setCellValue(new HSSFRichTextString(record.getStartOdo()));
                } catch (Exception ee) {
                    nc.setCellValue(new HSSFRichTextString(""));
                }
            }
            nc = myrows.get(ii).createCell(5);

            String time_trip_tmp = "DISTANCE:" + record.getStartTime();

            String time_trip = "0.0";
            try {
                time_trip = record.getStartTime();
                time_trip_tmp = "DISTANCE PRE:" + time_trip;
                // A bare unit or an empty value counts as no distance
                if (record.getStartTime().equals("km"))
                    time_trip = "0.0";
                else if (record.getStartTime().equals("M"))
                    time_trip = "0.0";
                else if (record.getStartTime().length() <= 0)
                    time_trip = "0.0";
                else {
                    // Units are removed and a decimal comma becomes a point, so "12,5km" is stored
                    // as 12.5. replaceAll("M", "") drops every capital M in the value. Anything
                    // Double.valueOf still rejects is kept as the original text.
                    time_trip = record.getStartTime().replaceAll("km", "");
                    time_trip = time_trip.replaceAll("M", "");
                    time_trip = time_trip.replace(',', '.');
                }
                nc.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
                nc.setCellValue(Double.valueOf(time_trip));
            } catch (Exception ee) {
                nc.setCellValue(new HSSFRichTextString(record.getStartTime()));
            }
            try {
                float ttrip = Float.parseFloat(time_trip);
            } catch (Exception e) {

            }
            nc = myrows.get(ii).createCell(6);
            try {
                nc.setCellValue(new HSSFRichTextString(record.getEndTime()));
            } catch (Exception e) {
                nc.setCellValue(new HSSFRichTextString(""));
            }

            nc = myrows.get(ii).createCell(7);
            try {
                // The same cleanup for the average: "45,3km/h" is stored as 45.3; otherwise the
                // raw text.
                String average = record.getStartAddress().replaceAll("km/h", "");
                average = average.replaceAll("M/h", "");
                nc.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
                nc.setCellValue(Double.valueOf(average.replace(',', '.')));
            } catch (Exception e) {
                nc.setCellValue(new HSSFRichTextString(record.getStartAddress()));
            }

            // consumption stays "0.0" when the date field is "NaN", empty or throws; otherwise it
            // is the field as it is.
            String consumption = "0.0";
            try {
                if(!record.getDate().contentEquals("NaN"))
                if(record.getDate().length() != 0)
                consumption = record.getDate();
            } catch (Exception e) {

            }
            nc = myrows.get(ii).createCell(8);
            String mpg = "0.0";
            try {
                mpg = consumption.replace(',','.');
                nc.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
                nc.setCellValue(Double.valueOf(mpg));
            } catch (Exception e) {
                // A value that still does not parse shows as the text "0,0", not as a number.
                nc.setCellValue(new HSSFRichTextString("0,0"));
            }
            try {
                float mpf = Float.parseFloat(mpg);
            } catch (Exception e) {

            }
            String trip = "";
            try {
                // Column 9 is distance times consumption per 100 km: "120km" and "6,5" give 6.5 ×
                // (120 / 100) = 7.8. The date field is read directly here, so "NaN" parses to NaN
                // and is caught by the check below, while an empty field throws; both cases end as
                // "0,0".
                double trip_distance = Double.valueOf(record.getStartTime().replaceAll("km","").replaceAll("M","").replaceAll(",","."));
                double consum = Double.valueOf(record.getDate().replaceAll(",","."));
                // %.1f uses the default locale, so the text may carry a decimal comma; it is
                // turned into a point before parsing.
                trip = String.format("%.1f", consum * (trip_distance / 100.0d));
                if(trip.contentEquals("NaN"))
                trip="0,0";

            } catch (Exception e) {
                Log.e("MPG","CREATEXML:"+e.toString());
                trip="0,0";
            }
            nc = myrows.get(ii).createCell(9);
            try {
                trip = trip.replaceAll(",",".");
                nc.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
                nc.setCellValue(Double.valueOf(trip));
            } catch (Exception e) {
                nc.setCellValue(new HSSFRichTextString(trip));
            }

            nc = myrows.get(ii).createCell(10);
            try {
                // Fare is rounded to two places through a locale-formatted string, so "3.456" is
                // stored as 3.46. Input with a decimal comma makes Float.valueOf throw, and the
                // cell stays empty.
                float fare = Float.valueOf(record.getEndAddress());
                String ff = String.format("%.2f", fare);
                ff = ff.replaceAll(",", ".");
                nc.setCellValue(Double.valueOf(ff));
            } catch (Exception e) {
                nc.setCellValue(new HSSFRichTextString(""));
            }
            nc = myrows.get(ii).createCell(11);
            String workdrive = "-";
            try {
                // Only the exact strings "YES" and "NO" are translated; any other value, or null,
                // shows "-".
                if (record.getEndGps().compareTo("YES") == 0) workdrive = cx.getString(R.string.yes);
                else if (record.getEndGps().compareTo("NO") == 0) workdrive = cx.getString(R.string.no);
                nc.setCellValue(new HSSFRichTextString(workdrive));
            } catch (Exception e) {
                nc.setCellValue(new HSSFRichTextString(workdrive));
            }

            nc = myrows.get(ii).createCell(12);
            try {
                String wid = record.getFuelPrice();
                nc.setCellValue(new HSSFRichTextString(wid));
            } catch (Exception e) {
                nc.setCellValue(new HSSFRichTextString(""));
            }

            nc = myrows.get(ii).createCell(13);
            try {
                time_trip_tmp = "Stage_DATA:" + formatStageData(record.getWorkType());
                // Columns 13 and 14 hold the flattened stage and stop JSON; any exception leaves
                // the cell empty.
                nc.setCellValue(new HSSFRichTextString(formatStageData(record.getWorkType())));
            } catch (Exception e) {
                nc.setCellValue(new HSSFRichTextString(""));
            }
            nc = myrows.get(ii).createCell(14);
            try {
                time_trip_tmp = "JSON_DATA:" + formatStopData(record.getTripType());
                nc.setCellValue(new HSSFRichTextString(formatStopData(record.getTripType())));
            } catch (Exception e) {
                nc.setCellValue(new HSSFRichTextString(""));
            }

            nc = myrows.get(ii).createCell(15);
            try {
                time_trip_tmp = "EXEC:" + record.getNote();
                nc.setCellValue(new HSSFRichTextString(record.getNote()));
            } catch (Exception e) {
                nc.setCellValue(new HSSFRichTextString(""));
            }

            ii = ii + 2;
            row = sheet.createRow(ii);
            myrows.add(row);
            StringPairHelper.handleFirst("CreateXML", "Cells " + 0);


        }
            // With n records ii is n+1 here, so F2:F(n+1) and K2:K(n+1), counted the spreadsheet
            // way, cover exactly the data rows. The totals go into myrows[n], the empty row after
            // them. With no records the range is F2:F1 and the totals sit in row 1.
            try {
                String summaa = "SUM(F2:F" + ii + ")";
                ii = ii - 1;
                HSSFCell sum_cell = myrows.get(ii).createCell(5);
                sum_cell.setCellType(HSSFCell.CELL_TYPE_FORMULA);
                sum_cell.setCellFormula(summaa);

                HSSFCell nc = myrows.get(ii).createCell(10);  // Cost

                summaa = "SUM(K2:K" + (ii + 1) + ")";
                nc.setCellType(HSSFCell.CELL_TYPE_FORMULA);
                nc.setCellFormula(summaa);
                ii = ii + 2;
                row = sheet.createRow(ii);

            } catch (Exception e) {

            }

            try {
                // Widths are in 1/256 of a character, so columns 1 and 2 are about 9 and 27
                // characters wide.
                sheet.setColumnWidth(1, 2300);

                sheet.setColumnWidth(2, 7000);
            } catch (Exception e) {
                Log.e("CREATEXML", e.toString());
            }
        FileOutputStream fileOut = null;
        try {
            // The timestamp has one-second resolution: two exports in the same second get the same
            // name, and FileOutputStream then overwrites the earlier file.
            String timeLog = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
            File root;
            // From Android 10 the file goes to the app-specific external folder, which needs no
            // storage permission. Older versions write under the shared external storage root.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                root = new File(cx.getExternalFilesDir(null) + "/" + cx.getString(R.string.app_name));

            } else {
                root = new File(
                        Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + cx.getString(R.string.app_name)
                );
            }
            if (!root.exists()) {
                root.mkdirs();
            }
            StringPairHelper.handleFirst("HistoryFragment", "Create file path:" + root.getPath());
            // If the folder still does not exist after the first mkdirs, one more attempt is made.
            // If that fails, a toast is shown and the method returns null, not an empty string.
            if (!root.exists()) {
                if (!root.mkdirs()) {
                    StringPairHelper.handleFirst("CreateXML", "Can't create directory");
                    Toast.makeText(cx, "Can't create .xls file!" + fileName, Toast.LENGTH_LONG).show();
                    return null;
                }
            }

            String filePath = root.getPath() + File.separator + cx.getString(R.string.app_name) + "-" + timeLog + ".xls";
            File file = new File(filePath);

            fileOut = new FileOutputStream(file);
            // Both names are set only after the stream opens; pdfName is built even when no PDF is
            // asked for.
            fileName = cx.getString(R.string.app_name) + "-" + timeLog + ".xls";
            pdfName = cx.getString(R.string.app_name) + "-" + timeLog + ".pdf";
            wb.write(fileOut);
            // The PDF report is made from the same trips. A failed report is logged, and an empty
            // string is returned instead of the PDF name.
            if (ispdf) {
                try {
                    // The PDF writer sorts tripRecords in place by getUserId, so the caller's list
                    // is reordered after the spreadsheet has been written in the original order.
                    // The PDF is saved in the shared Documents folder, not beside the .xls.
                    PdfReportWriter.createPdfReport(cx, tripRecords, pdfName, where);
                } catch (Exception e) {
                    Log.e("PDF", e.toString());
                    pdfName = "";
                }
            }



        } catch (IOException e) {
            // Failures from the PDF writer never reach here, because the inner block catches them;
            // only IOException from opening or writing the .xls lands here.
            e.printStackTrace();
            fileName = "";
            pdfName = "";
        } finally {
            if (fileOut != null) {
                try {
                    fileOut.flush();
                    fileOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // If opening or writing the stream failed, both names are empty strings here.
        if (ispdf)
            return pdfName;
        return fileName;
    }

    /**
     * Joins the entries whose type contains "stopdata" as "time desc, addr ,". For example time
     * "10:00", desc "Fuel" and addr "Main St" give "10:00 Fuel, Main St ,". Returns "" when
     * AppUtils2.isValidJson rejects s.
     */
    public static String formatStopData(String s) {
        if (!AppUtils2.isValidJson(s)) {
            Log.e("EXEL", "NOT VALID JSON");
            return "";
        }
        String ss = "";
        String id;
        String addr;
        String desc;
        String time;
        String type;
        String lat;
        String lng;


        if (s.length() > 0) {
            try {

                JSONArray contacts = new JSONArray(s);
                for (int i = 0; i < contacts.length(); ++i) {
                    JSONObject rec = contacts.getJSONObject(i);
                    // Every entry must carry all seven keys, because getString throws on a missing
                    // key even when that key is not printed. The throw is caught below, and the
                    // text built up to that point is returned.
                    id = rec.getString("id");
                    addr = rec.getString("addr");
                    desc = rec.getString("desc");
                    time = rec.getString("time");
                    type = rec.getString("type");
                    lat = rec.getString("lat");
                    lng = rec.getString("lng");
                    if(type.contains("stopdata"))
                        ss = ss + time + " " + desc + ", " + addr + " ,";
                }
            }
            catch (Throwable t)
            {
                Log.e("XML", "Could not parse malformed JSON: \"" + s + "\"");
            }
        }
        else
        {
            Log.e("XML","JSON EMPTY");
            return "";
        }
        return ss;
    }

    /**
     * Joins entries as "addr (time) ". The input A/t1, A/t2, B/t2, C/t3 gives "A (t1) B (t2) C
     * (t3) ".
     */
    public static String formatStageData(String s) {
        if (!AppUtils2.isValidJson(s)) {
            Log.e("EXEL", "NOT VALID JSON");
            return "";
        }
        String ss = "";
        String addr;
        String time;
        String last_time = "";
        String last_addr = "";
        try {
                JSONArray contacts = new JSONArray(s);
                for (int i = 0; i < contacts.length(); ++i) {
                    JSONObject rec = contacts.getJSONObject(i);
                    addr = rec.getString("addr");
                    time = rec.getString("time");
                    // An entry is written only when both its addr and its time differ from the
                    // last written entry, so A/t1 followed by B/t1 drops B because the time
                    // repeats.
                    if((!addr.contentEquals(last_addr))&&(!time.contentEquals(last_time))) {
                        ss = ss + rec.getString("addr") + " (" + rec.getString("time") + ") ";
                        last_addr = rec.getString("addr");
                        last_time = rec.getString("time");
                    }

                }
        }
        catch (Throwable t)
        {
            // On malformed input the text built so far is returned, not an empty string.
            Log.e("XML", "Could not parse malformed JSON: \"" + s + "\"");
        }

        return ss;
    }

}
