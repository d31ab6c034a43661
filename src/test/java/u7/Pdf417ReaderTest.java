/*
 * Writes a PDF417 symbol with ZXing's PDF417Writer, redraws its modules as an ARGB image and
 * checks that the package's PDF417Reader returns the same text, the PDF_417 format and the error
 * correction level as metadata. A blank image must fail with NotFoundException rather than yield a
 * result.
 */
package u7;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Writer;

import org.junit.Test;

public class Pdf417ReaderTest {

    @Test
    public void decodesAWrittenPdf417Code() throws Exception {
        BitMatrix matrix = new PDF417Writer().encode("Fahrt 42: 17,50 EUR", BarcodeFormat.PDF_417, 400, 200);

        Result result = new PDF417Reader().decode(bitmap(matrix));

        assertEquals("Fahrt 42: 17,50 EUR", result.getText());
        assertEquals(BarcodeFormat.PDF_417, result.getBarcodeFormat());
        // 2 is the level ZXing's PDF417Writer uses when no hint sets one, so the reader has to
        // recover it from the symbol itself.
        assertEquals("2", result.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));
    }

    @Test(expected = NotFoundException.class)
    public void blankImageHasNoCode() throws Exception {
        // A new BitMatrix has every module unset, so bitmap() turns it into an all-white 300×200
        // image.
        new PDF417Reader().decode(bitmap(new BitMatrix(300, 200)));
    }

    static BinaryBitmap bitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major order: in a 300-wide matrix the module at x=5, y=2 lands at index 605.
                // Set modules become opaque black and the others opaque white.
                pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
    }
}
