/*
 * Round-trips an Aztec symbol through the library and the local reader. AztecWriter draws a text
 * into a bit matrix, and the bitmap helper turns that matrix into a black-and-white RGB image.
 * AztecReader must then read the same text and format back, and an all-white image must raise
 * NotFoundException.
 */
package app.aztec;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;

public class AztecReaderTest {

    @Test
    public void decodesAWrittenAztecCode() throws Exception {
        BitMatrix matrix = new AztecWriter().encode("Taxi 7 - Hauptbahnhof", BarcodeFormat.AZTEC, 200, 200);

        Result result = new AztecReader().decode(bitmap(matrix));

        assertEquals("Taxi 7 - Hauptbahnhof", result.getText());
        assertEquals(BarcodeFormat.AZTEC, result.getBarcodeFormat());
        // A located symbol is expected to come back with exactly four result points.
        assertEquals(4, result.getResultPoints().length);
    }

    @Test(expected = NotFoundException.class)
    public void blankImageHasNoCode() throws Exception {
        // A new BitMatrix has every bit clear, so the helper turns it into an all-white image with
        // nothing to find.
        new AztecReader().decode(bitmap(new BitMatrix(200, 200)));
    }

    private static BinaryBitmap bitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Set bits become opaque black (0xFF000000) and clear bits become opaque white, so
                // the luminance source sees full contrast. Pixels are stored row by row at index y
                // * width + x.
                pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
    }
}
