/*
 * Decodes a UPC-E symbol from one scanned row. After the start guard it reads six digits, each in
 * either an L or a G width pattern, and records the L/G choices as a six-bit mask.
 * determineNumSysAndCheck turns that mask into the leading number-system digit and the trailing
 * check digit, giving an eight-character result. The end guard is a six-element pattern that
 * begins with a space, and validation expands the result to twelve UPC-A digits before the base
 * checksum runs.
 */
package barcode.ean;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitArray;

/**
 * <p>Implements decoding of the UPC-E format.</p>
 */
public final class UpcEReader extends UpcEanReader {

    /**
     * Scratch array for decodeDigit, shared by every decodeMiddle call on this instance and zeroed
     * at the start of each.
     */
    private final int[] counters = new int[4];

    private static final int[] upceEndPattern = {1, 1, 1, 1, 1, 1};


    /**
     * Parity patterns of the six middle digits, indexed by number system and check digit.
     */
    static final int[][] parityPatterns = {
            {56, 52, 50, 49, 44, 38, 35, 42, 41, 37}, {7, 11, 13, 14, 19, 25, 28, 21, 22, 26}};

    /**
     * The input needs at least seven characters, the number system plus six digits, or getChars
     * throws. For "01234565" the digits "123456" end in '6', so the default case gives
     * "0"+"12345"+"0000"+"6", and the check '5' makes "012345000065". For "0123452" case '2' gives
     * "01220000345", eleven digits with no check.
     */
    public static String expandUpcE(String upceString) {

        char[] upceChars = new char[6];
        upceString.getChars(1, 7, upceChars, 0);
        StringBuilder result = new StringBuilder(12);
        result.append(upceString.charAt(0));
        char lastChar = upceChars[5];
        switch (lastChar) {
            case '0':
            case '1':
            case '2':
                result.append(upceChars, 0, 2);
                result.append(lastChar);
                result.append("0000");
                result.append(upceChars, 2, 3);
                break;
            case '3':
                result.append(upceChars, 0, 3);
                result.append("00000");
                result.append(upceChars, 3, 2);
                break;
            case '4':
                result.append(upceChars, 0, 4);
                result.append("00000");
                result.append(upceChars[4]);
                break;
            default:
                result.append(upceChars, 0, 5);
                result.append("0000");
                result.append(lastChar);
                break;
        }
        // Only append check digit in conversion if supplied
        if (upceString.length() >= 8) {
            result.append(upceString.charAt(7));
        }
        return result.toString();
    }


    /**
     * The six-bit parity mask is looked up in the table, where the row gives number system 0 or 1
     * and the column gives the check digit. Both are added to the result, making eight characters.
     * A mask that is not in the table throws NotFoundException.
     */
    private static void determineNumSysAndCheck(StringBuilder resultString, int lgPatternFound)
            throws NotFoundException {


        for (int numSys = 0; numSys <= 1; numSys++) {
            for (int d = 0; d < 10; d++) {
                if (lgPatternFound == parityPatterns[numSys][d]) {
                    resultString.insert(0, (char) ('0' + numSys));
                    resultString.append((char) ('0' + d));
                    return;
                }
            }
        }
        throw NotFoundException.getNotFoundInstance();
    }

    @Override
    protected boolean isValidResult(String result) throws FormatException {
        // The eight-character result of decodeMiddle becomes twelve UPC-A digits here, so the
        // standard check-digit test runs on the expanded form.
        return super.isValidResult(expandUpcE(result));
    }

    @Override
    protected int[] findEndGuard(BitArray row, int rowOffset) throws NotFoundException {
        return findGuardPattern(row, rowOffset, true, upceEndPattern);
    }

    @Override
    protected int decodeMiddle(BitArray row,
                               int[] startRange,
                               StringBuilder result) throws NotFoundException {

        int[] counters = this.counters;
        counters[0] = 0;
        counters[1] = 0;
        counters[2] = 0;
        counters[3] = 0;

        int end = row.getSize();
        int rowOffset = startRange[1];

        int lgPatternFound = 0;

        // Stops early if the row runs out; with fewer than six digits the result stays under eight
        // characters and decodeBarcode throws FormatException.
        for (int x = 0; x < 6 && rowOffset < end; x++) {
            // Indices 10 to 19 are the G patterns, the reversed L widths; the % 10 below maps both
            // halves to the same digit.
            int bestMatch = decodeDigit(row, counters, rowOffset, lAndGPatterns);
            result.append((char) ('0' + bestMatch % 10));
            // Advances past the four bar and space widths just measured, to the start of the next
            // digit.
            for (int counter : counters) {
                rowOffset += counter;
            }
            if (bestMatch >= 10) {
                // The first digit sets the highest bit: G at digits one to three gives 32+16+8 =
                // 56, which the table maps to number system 0 and check digit 0.
                lgPatternFound |= 1 << (5 - x);
            }
        }

        determineNumSysAndCheck(result, lgPatternFound);

        // Offset just past the sixth digit, where decodeBarcode starts the end guard search.
        return rowOffset;
    }

    @Override
    BarcodeFormat getBarcodeFormat() {
        return BarcodeFormat.UPC_E;
    }

}
