/*
 * Turns a list of shift records into an Excel .xls workbook and saves it, returning the saved
 * file's name. exportHistory drives the work: createHeaderSheet makes the sheet with a styled
 * header on row 0, the loop writes one row per shift across 14 columns, and saveWorkbook writes
 * the workbook to external storage. The column indexes used in the loop must match the header
 * order in createHeaderSheet. Each cell is written inside its own try/catch, so a bad field gives
 * an empty or "-" cell instead of stopping the export.
 */
package app.export;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.syrazo.trippi.quarotec.R;
import com.google.gson.Gson;

import app.shift.ShiftRecord;
import app.util.DateUtil;

import syrazo.worktime.models.Statics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;

public class WorkHistoryExporter {
    /**
     * Rows are created one ahead. rows.get(r - 1) is sheet row r, and after each shift the next
     * empty row is added. The sheet therefore always ends with one blank row, and an empty shift
     * list gives a header plus one blank row.
     */
    public static String exportHistory(Context c, ArrayList<ShiftRecord> shifts) {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = createHeaderSheet(c, wb);
        ArrayList<HSSFRow> rows = new ArrayList<>();
        rows.add(sheet.createRow(1));
        int r = 1;
        for (ShiftRecord s : shifts) {
            long breakseconds = 0;
            int brekseconds = 0;
            String breakhours = "";
            try {
                // Break seconds come from the record's JSON statistics. If parsing fails or the
                // object is null, the exception is caught, breakhours stays empty and breakseconds
                // stays 0, so working time equals the full hours.
                Statics statics = new Gson().fromJson(s.getStaticjson(), Statics.class);
                breakseconds = (long)statics.getBreksec();
                // Integer division does the rounding down. For example, 5400 s gives 5400/3600 = 1
                // hour and (5400/60) % 60 = 30 minutes, shown as "1" + hour_short + " 30m".
                double hour = (long)Math.floor(breakseconds / 3600);
                double minute = (long)Math.floor((breakseconds / 60) % 60);
                breakhours = (int)hour + c.getString(R.string.hour_short) + " " + (int)minute + "m";
            } catch (Exception e2) {
                breakhours = "";
            }
            // Working time in hours with the break excluded
            brekseconds = (int)(s.getHours() * 3600) - (int)breakseconds;
            long brhour = (long)Math.floor(brekseconds / 3600);
            long brminute = (long)Math.floor((brekseconds / 60) % 60);
            double wrktime = ((brhour*60)+brminute)/60.0;
            String startdate = "";
            try {
                // Column 0 is the shift's date and column 1 is the date part of its end time. A
                // parse or format failure leaves the cell empty.
                startdate = DateUtil.formatDate(DateUtil.parseDate(s.getDate(),false));
            } catch (Exception e) {

            }
            HSSFCell cell = rows.get(r - 1).createCell(0);
            try {
                cell.setCellValue(new HSSFRichTextString(startdate));
            } catch(Exception ee) {
                cell.setCellValue(new HSSFRichTextString(""));
            }
            // Reset so that a failed end-date parse writes an empty cell rather than repeating the
            // start date.
            startdate = "";
            try {
                startdate = DateUtil.formatDate(DateUtil.parseDate(s.getEndTime(),false));
            } catch (Exception e) {

            }
            cell = rows.get(r - 1).createCell(1);
            try {
                cell.setCellValue(new HSSFRichTextString(startdate));
            } catch(Exception ee) {
                cell.setCellValue(new HSSFRichTextString(""));
            }

            cell = rows.get(r - 1).createCell(2);
            try {
                cell.setCellValue(new HSSFRichTextString(s.getCostplace()));
            } catch(Exception ee) {
                cell.setCellValue(new HSSFRichTextString(""));
            }

            cell = rows.get(r - 1).createCell(3);
            try {
                cell.setCellValue(new HSSFRichTextString(s.getWorkid()));
            } catch (Exception e) {
                cell.setCellValue(new HSSFRichTextString("-"));
            }
            // Builds "H:MM" with the minute zero-padded and the hour not padded. For example, 7:05
            // stays "7:05" and 14:30 gives "14:30". Any failure gives an empty cell.
            String startTime = "";
            try {
                Calendar calendar = null;
                calendar = DateUtil.parseDate(s.getStartTime(), true);
                startTime = String.valueOf((calendar).get(Calendar.MINUTE));
                if ((calendar).get(Calendar.MINUTE) < 10 ) {
                    startTime = "0"+calendar.get(Calendar.MINUTE);
                }
                startTime = calendar.get(Calendar.HOUR_OF_DAY)+":"+startTime;
            } catch (Exception e) {
                startTime = "";
            }
            cell = rows.get(r - 1).createCell(4);
            try {
                cell.setCellValue(new HSSFRichTextString(startTime));
            } catch (Exception e) {
                cell.setCellValue(new HSSFRichTextString("-"));
            }
            // The variable is reused for the end time and cleared first, so a parse failure cannot
            // leave the start time in column 5.
            startTime = "";
            try {
                Calendar calendar = null;
                calendar = DateUtil.parseDate(s.getEndTime(), true);
                startTime = String.valueOf((calendar).get(Calendar.MINUTE));
                if ((calendar).get(Calendar.MINUTE) < 10 ) {
                    startTime = "0"+calendar.get(Calendar.MINUTE);
                }
                startTime = calendar.get(Calendar.HOUR_OF_DAY)+":"+startTime;
            } catch (Exception e) {
                startTime = "";
            }
            cell = rows.get(r - 1).createCell(5);
            try {
                cell.setCellValue(new HSSFRichTextString(startTime));
            } catch (Exception e) {
                cell.setCellValue(new HSSFRichTextString("-"));
            }
            cell = rows.get(r - 1).createCell(6);
            try {
                cell.setCellValue(new HSSFRichTextString(s.getDesc()));
            } catch (Exception e) {
                cell.setCellValue(new HSSFRichTextString("-"));
            }
            cell = rows.get(r - 1).createCell(7);
            try {
                // The value written is the text from String.format, so the cell ends up holding a
                // string such as "8.50". String.format uses the default locale, so the decimal
                // separator may be a comma.
                cell.setCellType(0);
                cell.setCellValue(String.format("%.2f", s.getHours()));
            } catch (Exception e) {
                try {
                    cell.setCellValue(new HSSFRichTextString(String.valueOf(s.getHours())));
                } catch (Exception discard) {
                    cell.setCellValue(new HSSFRichTextString(""));
                }
            }
            cell = rows.get(r - 1).createCell(8);
            try {
                cell.setCellType(0);
                // If Integer.valueOf throws on the odometer value, the fallback writes the raw
                // value as text. If that also fails, the cell is left empty.
                cell.setCellValue(Integer.valueOf(s.getStartodo()));
            } catch (Exception e) {
                try {
                    cell.setCellValue(new HSSFRichTextString(String.valueOf(s.getStartodo())));
                } catch (Exception discard) {
                    cell.setCellValue(new HSSFRichTextString(""));
                }
            }
            cell = rows.get(r - 1).createCell(9);
            try {
                cell.setCellType(0);
                cell.setCellValue(Integer.valueOf(s.getEndodo()));
            } catch (Exception e) {
                try {
                    cell.setCellValue(new HSSFRichTextString(String.valueOf(s.getEndodo())));
                } catch (Exception discard) {
                    cell.setCellValue(new HSSFRichTextString(""));
                }
            }
            // Distance is end minus start odometer, for example 12085 - 12000 = 85. Any failure in
            // either conversion gives 0.
            int diff = 0;
            try {
                diff = Integer.valueOf(s.getEndodo()) - Integer.valueOf(s.getStartodo());
            } catch (Exception e) {
                diff = 0;
            }
            cell = rows.get(r - 1).createCell(10);
            try {
                cell.setCellType(0);
                cell.setCellValue(diff);
            } catch (Exception e) {
                try {
                    cell.setCellValue(new HSSFRichTextString(String.valueOf(diff)));
                } catch (Exception discard) {
                    cell.setCellValue(new HSSFRichTextString(""));
                }

            }
            String daylabel = "";
            // Only "full" and "half" map to a localized label. Any other value leaves the
            // allowance cell empty.
            switch (s.getDayallowance()) {
                case "full":
                    daylabel = c.getString(R.string.fullday);
                    break;
                case "half":
                    daylabel = c.getString(R.string.halfday);
                    break;
            }
            cell = rows.get(r - 1).createCell(11);
            try {
                cell.setCellValue(new HSSFRichTextString(daylabel));
            } catch (Exception e) {
                cell.setCellValue(new HSSFRichTextString("-"));
            }
            cell = rows.get(r - 1).createCell(12);
            try {
                cell.setCellValue(new HSSFRichTextString(breakhours));
            } catch (Exception e) {
                cell.setCellValue(new HSSFRichTextString(""));
            }
            // Like column 7, this cell receives formatted text from wrktime, for example "1.75".
            cell = rows.get(r - 1).createCell(13);
            try {
                cell.setCellType(0);
                cell.setCellValue(String.format("%.2f", wrktime));
            } catch (Exception e) {
                cell.setCellValue(new HSSFRichTextString(""));
            }
            r++;
            rows.add(sheet.createRow(r));
        }
        // POI widths are in units of 1/256 of a character, so 2300 is about nine characters.
        // Columns 7 to 13 keep the default width.
        try {
            sheet.setColumnWidth(0, 2300);
            sheet.setColumnWidth(1, 2300);
            sheet.setColumnWidth(2, 7000);
            sheet.setColumnWidth(3, 7000);
            sheet.setColumnWidth(4, 3000);
            sheet.setColumnWidth(5, 3000);
            sheet.setColumnWidth(6, 7000);
        } catch (Exception e) {
            Log.e("CREATEXML",e.toString());
        }
        return saveWorkbook(c, wb);
    }
    /**
     * Names the sheet from a string resource and fills row 0, 30 points tall, with the 14
     * localized column titles. All titles share one style with a fine-dots fill pattern and a
     * double bottom border.
     */
    private static HSSFSheet createHeaderSheet(Context c, HSSFWorkbook wb) {
        HSSFSheet sheet = wb.createSheet(c.getString(R.string.tab_workshist));

        CellStyle cellStyle = wb.createCellStyle();
        cellStyle.setFillPattern(FillPatternType.FINE_DOTS);
        cellStyle.setBorderBottom(BorderStyle.DOUBLE);

        HSSFRow row = sheet.createRow(0);

        row.setHeightInPoints(30);
        HSSFCell cell = row.createCell(0);

        cell.setCellValue(new HSSFRichTextString(c.getString(R.string.his_date)));
        cell.setCellStyle(cellStyle);

        cell = row.createCell(1);

        cell.setCellValue(new HSSFRichTextString(c.getString(R.string.his_date_end)));
        cell.setCellStyle(cellStyle);

        cell = row.createCell(2);

        cell.setCellValue(new HSSFRichTextString(c.getString(R.string.costplace)));
        cell.setCellStyle(cellStyle);

        cell = row.createCell(3);

        cell.setCellValue(new HSSFRichTextString(c.getString(R.string.workid)));
        cell.setCellStyle(cellStyle);

        cell = row.createCell(4);
        cell.setCellValue(new HSSFRichTextString(c.getString(R.string.starttime)));
        cell.setCellStyle(cellStyle);

        cell = row.createCell(5);
        cell.setCellValue(new HSSFRichTextString(c.getString(R.string.endtime)));
        cell.setCellStyle(cellStyle);

        cell = row.createCell(6);
        cell.setCellValue(new HSSFRichTextString(c.getString(R.string.his_desc)));
        cell.setCellStyle(cellStyle);

        cell = row.createCell(7);
        cell.setCellValue(new HSSFRichTextString(c.getString(R.string.hour)));
        cell.setCellStyle(cellStyle);

        cell = row.createCell(8);
        cell.setCellValue(new HSSFRichTextString(c.getString(R.string.startodo)));
        cell.setCellStyle(cellStyle);

        cell = row.createCell(9);
        cell.setCellValue(new HSSFRichTextString(c.getString(R.string.endodo)));
        cell.setCellStyle(cellStyle);

        cell = row.createCell(10);
        cell.setCellValue(new HSSFRichTextString(c.getString(R.string.distance)));
        cell.setCellStyle(cellStyle);

        cell = row.createCell(11);
        cell.setCellValue(new HSSFRichTextString(c.getString(R.string.dayallowance)));
        cell.setCellStyle(cellStyle);

        cell = row.createCell(12);
        cell.setCellValue(new HSSFRichTextString(c.getString(R.string.break_time)));
        cell.setCellStyle(cellStyle);

        cell = row.createCell(13);
        cell.setCellValue(new HSSFRichTextString(c.getString(R.string.workingtime)));
        cell.setCellStyle(cellStyle);

        return sheet;
    }

    /**
     * Writes the workbook and returns only the file name, without its directory. On Android 10
     * (API 29) and later the folder is inside the app's own external files directory. Earlier
     * versions use a folder at the root of shared external storage. In both cases the folder is
     * named after the app and is created if missing.
     */
    private static String saveWorkbook(Context c, HSSFWorkbook wb) {
        String fileName = "";

        FileOutputStream fileOutputStream = null;
        try {
            // The timestamp has one-second resolution, so two exports within the same second get
            // the same name. FileOutputStream then replaces the earlier file.
            String stamp = "works-" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
            File file = null;
            if (Build.VERSION.SDK_INT >= 29) {
                file = new File(c.getExternalFilesDir(null) + "/" + c.getString(R.string.app_name));
            } else {
                file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + c.getString(R.string.app_name));
            }
            if (!file.exists()) {
                file.mkdirs();
            }
            String filePath = file.getPath() + File.separator + c.getString(R.string.app_name) + "-" + stamp + ".xls";
            file = new File(filePath);
            fileOutputStream = new FileOutputStream(file);

            // The name is set only after the output stream opens. If the file cannot be created,
            // the caller gets an empty string.
            fileName = c.getString(R.string.app_name) + "-" + stamp + ".xls";
            wb.write(fileOutputStream);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is flushed and closed on every path once it has been opened. Close errors
            // are only printed.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return fileName;
    }

}
