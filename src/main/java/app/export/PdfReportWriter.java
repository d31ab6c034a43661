package app.export;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;

import app.prefs.TripRecord;

/**
 * Generates PDF summaries for trip logs.
 */
public class PdfReportWriter {
    /**
     * Sorts the caller's list in place by the getUserId string, which is lexical order. The list
     * must hold at least one trip, because get(0) below throws on an empty list.
     */
    public static void createPdfReport(Context context, List<TripRecord> trips, String pdfFileName, String carModel) throws IOException {
        PdfDocument pdfDocument = new PdfDocument();
        Paint paint = new Paint();

        // Sort trip records by date in ascending order
        trips.sort(Comparator.comparing(TripRecord::getUserId));

        // Calculate mileage data
        double totalMiles = 0;
        double totalWorkMiles = 0;
        double totalPrivateMiles = 0;

        for (TripRecord trip : trips) {
            // Keeps only digits and dots, so "12.5km" gives 12.5. A value with no digits leaves ""
            // and parseDouble throws, which ends the report.
            double tripMiles = Double.parseDouble(trip.getStartTime().replaceAll("[^0-9.]", ""));
            totalMiles += tripMiles;
            // Case-insensitive "WORK" counts as work. Every other value counts as private.
            if (trip.getEndGps().equalsIgnoreCase("WORK")) {
                totalWorkMiles += tripMiles;
            } else {
                totalPrivateMiles += tripMiles;
            }
        }

        // If all distances are zero, 0/0 gives NaN and the text reads "NaN%".
        double businessPercentage = (totalWorkMiles / totalMiles) * 100;
        String percentageFormatted = String.format("%.2f%%", businessPercentage);

        // Get start and end dates from the sorted list
        String startDate = trips.get(0).getUserId();
        String endDate = trips.get(trips.size() - 1).getUserId();

        // Start a new page
        int pageNumber = 1;
        // 842 × 595 points is an A4 page on its side, so the Description column at x 550 has room.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(842, 595, pageNumber).create();
        PdfDocument.Page page = pdfDocument.startPage(pageInfo);
        Canvas canvas = page.getCanvas();

        // Header
        int xPosition = 50, yPosition = 50;
        canvas.drawText("Car Model: " + carModel, xPosition, yPosition, paint);
        yPosition += 30; // Adjustment spacing
        canvas.drawText("Odometer Start Date: " + startDate, xPosition, yPosition, paint);
        yPosition += 30; // Adjustment spacing
        canvas.drawText("Odometer End Date: " + endDate, xPosition, yPosition, paint);
        yPosition += 30; // Adjustment spacing
        canvas.drawText("Total Miles: " + String.format("%.2f", totalMiles), xPosition, yPosition, paint);
        yPosition += 30; // Adjustment spacing
        canvas.drawText("Total WORK Miles: " + String.format("%.2f", totalWorkMiles), xPosition, yPosition, paint);
        yPosition += 30; // Adjustment spacing
        canvas.drawText("Total PRIVATE Miles: " + String.format("%.2f", totalPrivateMiles), xPosition, yPosition, paint);
        yPosition += 30; // Adjustment spacing
        canvas.drawText("Business Miles Percentage: " + percentageFormatted, xPosition, yPosition, paint);
        yPosition += 60; // Adjustment spacing before table header

        // Draw table header
        canvas.drawText("Date", xPosition, yPosition, paint);
        int startTimeX = xPosition + 100, endTimeX = startTimeX + 100, distanceX = endTimeX + 100, fareX = distanceX + 100, descriptionX = fareX + 100;
        canvas.drawText("Start Time", startTimeX, yPosition, paint);
        canvas.drawText("End Time", endTimeX, yPosition, paint);
        canvas.drawText("Distance", distanceX, yPosition, paint);
        canvas.drawText("Fare", fareX, yPosition, paint);
        canvas.drawText("Description", descriptionX, yPosition, paint);
        yPosition += 30; // Adjustment spacing after table header

        // Draw each trip record in a row
        for (TripRecord trip : trips) {
            canvas.drawText(trip.getUserId(), xPosition, yPosition, paint);
            canvas.drawText(trip.getDeviceId(), startTimeX, yPosition, paint);
            canvas.drawText(trip.getVehicleId(), endTimeX, yPosition, paint);
            canvas.drawText(trip.getStartTime(), distanceX, yPosition, paint);
            canvas.drawText(trip.getEndAddress(), fareX, yPosition, paint);
            canvas.drawText(trip.getRoute(), descriptionX, yPosition, paint);
            yPosition += 30; // Row spacing

            // Check if we need to start a new page
            if (yPosition > 545) { // A4 page height minus some margin
                // Rows start at y 320 on the first page, so it fits 8 rows. Later pages restart
                // at 50 and fit 17 rows, with no table header repeated.
                pdfDocument.finishPage(page);
                pageNumber++;
                pageInfo = new PdfDocument.PageInfo.Builder(842, 595, pageNumber).create();
                page = pdfDocument.startPage(pageInfo);
                canvas = page.getCanvas();
                yPosition = 50; // Reset yPosition for new page
            }
        }

        pdfDocument.finishPage(page);

        // Save the PDF document
        File pdfDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File pdfFile = new File(pdfDirectory, pdfFileName);

        // The stream is closed by try-with-resources, and the document is closed even if the write
        // throws.
        try (FileOutputStream fileOutputStream = new FileOutputStream(pdfFile)) {
            pdfDocument.writeTo(fileOutputStream);
        } finally {
            pdfDocument.close();
        }
    }
}
