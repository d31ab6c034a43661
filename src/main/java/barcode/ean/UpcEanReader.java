package barcode.ean;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.BitArray;
import com.google.zxing.oned.OneDReader;

import java.util.Arrays;
import java.util.Map;

/**
 * The base class for UPC/EAN line of symbologies
 */
public abstract class UpcEanReader extends OneDReader {

    /**
     * All guard elements are one module wide; the patterns differ only in how many bars and spaces
     * they have.
     */
    static final int[] startPattern = {1, 1, 1};
    static final int[] middlePattern = {1, 1, 1, 1, 1};
    static final int[] sixBarPattern = {1, 1, 1, 1, 1, 1};

    /**
     * "Odd", or "L" patterns used to encode UPC/EAN digits.
     */
    static final int[][] lPatterns = {
            {3, 2, 1, 1}, // 0
            {2, 2, 2, 1}, // 1
            {2, 1, 2, 2}, // 2
            {1, 4, 1, 1}, // 3
            {1, 1, 3, 2}, // 4
            {1, 2, 3, 1}, // 5
            {1, 1, 1, 4}, // 6
            {1, 3, 1, 2}, // 7
            {1, 2, 1, 3}, // 8
            {3, 1, 1, 2}  // 9
    };

    /**
     * As above but also including the "even", or "G" patterns used to encode UPC/EAN digits.
     */
    static final int[][] lAndGPatterns;

    static {
        // Indices 0-9 hold the L patterns and 10-19 the same widths reversed as G patterns, so a
        // match index i decodes to digit i % 10 and i >= 10 marks G parity. For digit 1, {2, 2, 2,
        // 1} becomes {1, 2, 2, 2}.
        lAndGPatterns = new int[20][];
        System.arraycopy(lPatterns, 0, lAndGPatterns, 0, 10);
        for (int i = 10; i < 20; i++) {
            int[] widths = lPatterns[i - 10];
            int[] reversedWidths = new int[widths.length];
            for (int j = 0; j < widths.length; j++) {
                reversedWidths[j] = widths[widths.length - j - 1];
            }
            lAndGPatterns[i] = reversedWidths;
        }
    }

    /**
     * This buffer is reused across calls to decodeBarcode, so one reader instance must not decode
     * on two threads at once.
     */
    private final StringBuilder decodeBuffer;
    private final ExtensionDecoder extensionReader;

    private final CountryLookup countryLookup;

    protected UpcEanReader() {
        decodeBuffer = new StringBuilder(20);
        extensionReader = new ExtensionDecoder();
        countryLookup = new CountryLookup();
    }

    /**
     * An empty string returns false. A non-digit last character gives -1 from Character.digit,
     * which never equals a computed checksum, so it also returns false. A non-digit anywhere else
     * throws FormatException.
     */
    static boolean isValidCheckDigit(CharSequence s) throws FormatException {
        int length = s.length();
        if (length == 0) return false;

        int check = Character.digit(s.charAt(length - 1), 10);
        return calculateChecksumDigit(s.subSequence(0, length - 1)) == check;
    }

    /**
     * counters is overwritten with the widths read at rowOffset. A match must score below .48, and
     * the comparison is strict, so on a tie the lower index wins, which is the L pattern. If no
     * pattern scores under that cap, NotFoundException is thrown.
     */
    static int decodeDigit(BitArray row, int[] counters, int rowOffset, int[][] patterns)
            throws NotFoundException {

        recordPattern(row, rowOffset, counters);

        float bestVariance = .48f;
        int bestMatch = -1;
        int max = patterns.length;
        for (int i = 0; i < max; i++) {
            int[] pattern = patterns[i];
            float variance = patternMatchVariance(counters, pattern, 0.7f);
            if (variance < bestVariance) {
                bestVariance = variance;
                bestMatch = i;
            }
        }
        if (bestMatch >= 0) {
            return bestMatch;
        } else {
            throw NotFoundException.getNotFoundInstance();
        }
    }

    static int[] findGuardPattern(BitArray row, int rowOffset, boolean whiteFirst, int[] pattern)
            throws NotFoundException {

        return findGuardPatternWithCounts(row, rowOffset, whiteFirst, pattern, new int[pattern.length]);
    }

    /**
     * counters must be zeroed on entry and must be as long as pattern. Returns {start, end}, where
     * end is the first pixel past the pattern.
     */
    private static int[] findGuardPatternWithCounts(BitArray row, int rowOffset, boolean whiteFirst,
                                                    int[] pattern, int[] counters)
            throws NotFoundException {
        int width = row.getSize();
        rowOffset = whiteFirst ? row.getNextUnset(rowOffset) : row.getNextSet(rowOffset);
        int counterPosition = 0;
        int patternStart = rowOffset;
        int patternLength = pattern.length;
        boolean isWhite = whiteFirst;
        for (int x = rowOffset; x < width; x++) {
            if (row.get(x) != isWhite) {
                counters[counterPosition]++;
            } else {
                // On a miss the window slides by one bar and one space, dropping the first two
                // widths, so the next try starts on the same colour as the pattern.
                if (counterPosition == patternLength - 1) {
                    if (patternMatchVariance(counters, pattern, .7f) < .48f) {
                        return new int[]{patternStart, x};
                    }
                    patternStart += counters[0] + counters[1];
                    System.arraycopy(counters, 2, counters, 0, counterPosition - 1);
                    counters[counterPosition - 1] = 0;
                    counters[counterPosition] = 0;
                    counterPosition--;
                } else {
                    counterPosition++;
                }
                counters[counterPosition] = 1;
                isWhite = !isWhite;
            }
        }
        throw NotFoundException.getNotFoundInstance();
    }

    /**
     * @param row row of 1-D barcode image to scan
     * @return start and end offsets of the start guard pattern
     */
    static int[] findStartGuardPattern(BitArray row) throws NotFoundException {
        // Each rejected candidate resumes the search at its own end. The loop ends only on success
        // or when the guard search throws NotFoundException at the end of the row.
        boolean foundStart = false;
        int[] startRange = null;
        int nextStart = 0;
        int[] counters = new int[startPattern.length];
        while (!foundStart) {
            Arrays.fill(counters, 0, startPattern.length, 0);
            startRange = findGuardPatternWithCounts(row, nextStart, false, startPattern, counters);
            int start = startRange[0];
            nextStart = startRange[1];
            // Make sure there is a quiet zone at least as big as the start pattern before the barcode.
            // If this check would run off the left edge of the image, do not accept this barcode,
            // as it is very likely to be a false positive.
            int quietStart = start - (nextStart - start);
            // For a guard spanning pixels 40 to 46, pixels 34 up to 40 must be white.
            if (quietStart >= 0) {
                foundStart = row.isRange(quietStart, start, false);
            }
        }
        return startRange;
    }


    /**
     * Digits are weighted from the right: the last, third-from-last and so on count three times,
     * the others once. For "12345": (5+3+1)*3 + (4+2) = 33, and (1000 - 33) % 10 = 7. Subtracting
     * from 1000 keeps the value non-negative while the sum stays at or below 1000, so the result
     * is always 0-9.
     */
    static int calculateChecksumDigit(CharSequence s) throws FormatException {
        int length = s.length();
        int sum = 0;
        for (int i = length - 1; i >= 0; i -= 2) {
            int digit = (int) s.charAt(i) - (int) '0';
            if (digit < 0 || digit > 9) {
                throw FormatException.getFormatInstance();
            }
            sum += digit;
        }
        sum *= 3;
        for (int i = length - 2; i >= 0; i -= 2) {
            int digit = (int) s.charAt(i) - (int) '0';
            if (digit < 0 || digit > 9) {
                throw FormatException.getFormatInstance();
            }
            sum += digit;
        }
        return (1000 - sum) % 10;
    }

    @Override
    public Result decodeRow(int rowNumber,
                                                BitArray row,
                                                Map<DecodeHintType,?> hints)
            throws NotFoundException, ChecksumException, FormatException {

        // If no start guard with a quiet zone exists in the row, the guard search throws
        // NotFoundException.
        return decodeBarcode(rowNumber, row, findStartGuardPattern(row), hints);
    }


    protected abstract int decodeMiddle(BitArray row,
                                        int[] startRange,
                                        StringBuilder resultString)
            throws NotFoundException;

    abstract BarcodeFormat getBarcodeFormat();


    boolean isValidResult(String result) throws FormatException {
        return isValidCheckDigit(result);

    }

    int[] findEndGuard(BitArray row, int rowOffset) throws NotFoundException {
        return findGuardPattern(row, rowOffset, false, startPattern);
    }

    /**
     * The steps must run in this order. The middle digits give the offset for the end-guard
     * search, and the end guard's right edge drives both the quiet-zone check and the extension
     * search. Points already reported to the callback stay reported even if a later step throws.
     */
    public Result decodeBarcode(int rowNumber,
                                                 BitArray row,
                                 int[] startRange,
                                 Map<DecodeHintType,?> hints)
            throws NotFoundException, ChecksumException, FormatException {
        ResultPointCallback resultPointCallback = hints ==
                null ? null :
                (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);

        if (resultPointCallback != null) {
            resultPointCallback.foundPossibleResultPoint(new ResultPoint(
                    (startRange[0] + startRange[1]) / 2.0f,
                    rowNumber));
        }

        StringBuilder result = decodeBuffer;
        result.setLength(0);
        int endStart = decodeMiddle(row, startRange, result);

        if (resultPointCallback != null) {
            resultPointCallback.foundPossibleResultPoint(
                    new ResultPoint(endStart, rowNumber));
        }

        int[] endRange = findEndGuard(row, endStart);

        if (resultPointCallback != null) {
            resultPointCallback.foundPossibleResultPoint(new ResultPoint(
                    (endRange[0] + endRange[1]) / 2.0f,
                    rowNumber));
        }

        // Make sure there is a quiet zone at least as big as the end pattern after the barcode. The
        // spec might want more whitespace, but in practice this is the maximum we can count on.
        int end = endRange[1];
        // For an end guard spanning pixels 200 to 206, pixels 206 up to 212 must be white, and 212
        // must lie inside the row.
        int quietEnd = end + (end - endRange[0]);
        if (quietEnd >= row.getSize() || !row.isRange(end, quietEnd, false)) {
            throw NotFoundException.getNotFoundInstance();
        }

        String resultString = result.toString();
        // Fewer than eight characters throws FormatException before the checksum is tried.
        if (resultString.length() < 8) {
            throw FormatException.getFormatInstance();
        }

        if (!isValidResult(resultString)) {
            throw ChecksumException.getChecksumInstance();
        }


        // The result points are the guard midpoints; for example, a start guard at 10..16 gives x
        // = 13.
        float left = (float) (startRange[1] + startRange[0]) / 2.0f;
        float right = (float) (endRange[1] + endRange[0]) / 2.0f;
        BarcodeFormat format = getBarcodeFormat();
        Result
        decodeResult = new Result(resultString,
                                                    null, // no natural byte representation for these barcodes
                                                    new ResultPoint[]{
                                                            new ResultPoint(left, (float) rowNumber),
                                                            new ResultPoint(right, (float) rowNumber)},
                                                    format);

        int extensionLength = 0;

        // A missing or unreadable extension is not an error here; extensionLength simply stays 0.
        try {
            Result extensionResult =
                    extensionReader.decode(rowNumber, row, endRange[1]);
            decodeResult.putMetadata(ResultMetadataType.UPC_EAN_EXTENSION, extensionResult.getText());
            decodeResult.addResultPoints(extensionResult.getResultPoints());
            decodeResult.putAllMetadata(extensionResult.getResultMetadata());
            extensionLength = extensionResult.getText().length();
        } catch (ReaderException ignored) {
        }


        int[] allowedExtensions =
                hints == null ? null : (int[]) hints.get(DecodeHintType.ALLOWED_EAN_EXTENSIONS);
        // When this hint is present, a barcode without an extension is accepted only if 0 is in
        // the list.
        if (allowedExtensions != null) {
            boolean valid = false;
            for (int length : allowedExtensions) {
                if (extensionLength == length) {
                    valid = true;
                    break;
                }
            }
            if (!valid) {
                throw NotFoundException.getNotFoundInstance();
            }
        }

        // Country metadata is looked up only for EAN-13 and UPC-A results.
        if (format == BarcodeFormat.EAN_13 || format == BarcodeFormat.UPC_A) {
            String countryID = countryLookup.lookup(resultString);
            if (countryID != null) {
                decodeResult.putMetadata(ResultMetadataType.POSSIBLE_COUNTRY, countryID);
            }
        }

        return decodeResult;
    }

}
