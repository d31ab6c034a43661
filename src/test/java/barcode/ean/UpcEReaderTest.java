package barcode.ean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.BitArray;
import com.google.zxing.oned.UPCEWriter;

import java.util.EnumMap;
import java.util.Map;

import org.junit.Test;

public class UpcEReaderTest {

    /** Widths (space, bar, space, bar) of the L patterns of the digits 0-9. */
    private static final int[][] L_WIDTHS = {
            {3, 2, 1, 1}, {2, 2, 2, 1}, {2, 1, 2, 2}, {1, 4, 1, 1}, {1, 1, 3, 2},
            {1, 2, 3, 1}, {1, 1, 1, 4}, {1, 3, 1, 2}, {1, 2, 1, 3}, {3, 1, 1, 2}};

    private static final int SCALE = 2;

    @Test
    public void decodesUpcEFromABitRow() throws Exception {
        boolean[] code = new UPCEWriter().encode("01234565");
        StringBuilder modules = new StringBuilder();
        for (boolean bar : code) {
            modules.append(bar ? '1' : '0');
        }

        Result result = new UpcEReader().decodeRow(7, row(modules.toString()), null);

        assertEquals("01234565", result.getText());
        assertEquals(BarcodeFormat.UPC_E, result.getBarcodeFormat());
        assertEquals(7f, result.getResultPoints()[0].getY(), 0f);
        assertNull(result.getResultMetadata());
        assertEquals("012345000065", UpcEReader.expandUpcE(result.getText()));
    }

    @Test
    public void readsATwoDigitAddOnAndChecksAllowedAddOns() throws Exception {
        // 12 % 4 == 0: both add-on digits in L parity.
        String withAddOn = upcE("123456", 38) + "000000000" + "1011" + digit(1, false) + "01"
                + digit(2, false);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.ALLOWED_EAN_EXTENSIONS, new int[]{2});

        Result result = new UpcEReader().decodeRow(0, row(withAddOn), hints);

        assertEquals("01234565", result.getText());
        assertEquals("12", result.getResultMetadata().get(ResultMetadataType.UPC_EAN_EXTENSION));
        assertEquals(12, result.getResultMetadata().get(ResultMetadataType.ISSUE_NUMBER));
        assertEquals(4, result.getResultPoints().length);

        // The same symbol without its add-on is refused while only two-digit add-ons are allowed.
        try {
            new UpcEReader().decodeRow(0, row(upcE("123456", 38)), hints);
            throw new AssertionError("expected NotFoundException");
        } catch (NotFoundException expected) {
            // the hint rules it out
        }
    }

    @Test(expected = NotFoundException.class)
    public void blankRowHasNoBarcode() throws Exception {
        new UpcEReader().decodeRow(0, new BitArray(200), null);
    }

    @Test(expected = NotFoundException.class)
    public void parityMaskOutsideTheTableIsNotFound() throws Exception {
        // Six L-parity digits give mask 0, which names no number system and check digit.
        new UpcEReader().decodeRow(0, row(upcE("123456", 0)), null);
    }

    @Test(expected = ChecksumException.class)
    public void wrongCheckDigitIsRejectedOnTheExpandedCode() throws Exception {
        // Mask 44 encodes number system 0 with check digit 4; "01234500006" needs 5.
        new UpcEReader().decodeRow(0, row(upcE("123456", 44)), null);
    }

    /** A UPC-E symbol: start guard, six digits (G parity where the mask bit is set), end guard. */
    private static String upcE(String digits, int parityMask) {
        StringBuilder modules = new StringBuilder("101");
        for (int x = 0; x < 6; x++) {
            boolean g = (parityMask & (1 << (5 - x))) != 0;
            modules.append(digit(digits.charAt(x) - '0', g));
        }
        return modules.append("010101").toString();
    }

    /** Seven modules of a digit: L widths, or the same widths reversed for G. */
    private static String digit(int d, boolean g) {
        int[] widths = L_WIDTHS[d];
        StringBuilder modules = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            int width = g ? widths[3 - i] : widths[i];
            for (int w = 0; w < width; w++) {
                modules.append(i % 2 == 0 ? '0' : '1');
            }
        }
        return modules.toString();
    }

    /** The modules with a nine-module quiet zone on each side, SCALE pixels per module. */
    private static BitArray row(String modules) {
        String padded = "000000000" + modules + "000000000";
        BitArray row = new BitArray(padded.length() * SCALE);
        for (int i = 0; i < padded.length(); i++) {
            if (padded.charAt(i) == '1') {
                row.setRange(i * SCALE, (i + 1) * SCALE);
            }
        }
        return row;
    }
}
