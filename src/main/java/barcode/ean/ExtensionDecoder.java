package barcode.ean;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitArray;

import java.util.EnumMap;
import java.util.Map;

/**
 * Reads the two- or five-digit add-on that may follow a UPC/EAN symbol on the same row.
 *
 * <p>The add-on starts with a bar-space-bar guard of widths 1, 1 and 2; its digits use the L and G
 * patterns of the main symbol and are separated by a one-module space and a one-module bar. The
 * order of L and G parities carries the check: for two digits it is the value modulo 4, for five
 * digits it is the weighted digit sum modulo 10.</p>
 */
final class ExtensionDecoder {

    private static final int[] extensionStartPattern = {1, 1, 2};

    /**
     * G-parity masks of the five digits (first digit = bit 4) for check values 0 to 9.
     */
    private static final int[] fiveDigitParities = {
            0x18, 0x14, 0x12, 0x11, 0x0C, 0x06, 0x03, 0x0A, 0x09, 0x05};

    private final int[] counters = new int[4];
    private final StringBuilder digits = new StringBuilder(5);

    /**
     * Looks for an add-on from rowOffset on, the end of the main symbol. The five-digit form is
     * tried first, then the two-digit form.
     *
     * @throws NotFoundException if neither form can be read there
     */
    Result decode(int rowNumber, BitArray row, int rowOffset) throws NotFoundException {
        int[] guard = UpcEanReader.findGuardPattern(row, rowOffset, false, extensionStartPattern);
        try {
            return decodeDigits(rowNumber, row, guard, 5);
        } catch (NotFoundException e) {
            return decodeDigits(rowNumber, row, guard, 2);
        }
    }

    private Result decodeDigits(int rowNumber, BitArray row, int[] guard, int count)
            throws NotFoundException {
        StringBuilder result = digits;
        result.setLength(0);
        int end = row.getSize();
        int rowOffset = guard[1];
        int parities = 0;

        for (int x = 0; x < count && rowOffset < end; x++) {
            int bestMatch = UpcEanReader.decodeDigit(row, counters, rowOffset, UpcEanReader.lAndGPatterns);
            result.append((char) ('0' + bestMatch % 10));
            for (int counter : counters) {
                rowOffset += counter;
            }
            if (bestMatch >= 10) {
                parities |= 1 << (count - 1 - x);
            }
            if (x != count - 1) {
                // Skip the delimiter: a space, then a bar.
                rowOffset = row.getNextSet(rowOffset);
                rowOffset = row.getNextUnset(rowOffset);
            }
        }

        if (result.length() != count) {
            throw NotFoundException.getNotFoundInstance();
        }
        String text = result.toString();

        Map<ResultMetadataType, Object> metadata = new EnumMap<>(ResultMetadataType.class);
        if (count == 2) {
            int value = Integer.parseInt(text);
            if (value % 4 != parities) {
                throw NotFoundException.getNotFoundInstance();
            }
            metadata.put(ResultMetadataType.ISSUE_NUMBER, value);
        } else {
            int check = 0;
            for (int i = 0; i < 5; i++) {
                int digit = text.charAt(i) - '0';
                // First, third and fifth digits weigh 3; second and fourth weigh 9.
                check += (i % 2 == 0) ? 3 * digit : 9 * digit;
            }
            if (fiveDigitParities[check % 10] != parities) {
                throw NotFoundException.getNotFoundInstance();
            }
            String price = suggestedPrice(text);
            if (price != null) {
                metadata.put(ResultMetadataType.SUGGESTED_PRICE, price);
            }
        }

        Result extension = new Result(text,
                null,
                new ResultPoint[]{
                        new ResultPoint((guard[0] + guard[1]) / 2.0f, rowNumber),
                        new ResultPoint(rowOffset, rowNumber)},
                BarcodeFormat.UPC_EAN_EXTENSION);
        extension.putAllMetadata(metadata);
        return extension;
    }

    /**
     * The five-digit add-on of books: the first digit names the currency (0 pounds, 5 dollars) and
     * the other four give the price in hundredths. A leading 9 marks the special values: 90000 no
     * price, 99990 a used book, 99991 a free copy. Returns null where no price is given.
     */
    private static String suggestedPrice(String text) {
        String currency;
        switch (text.charAt(0)) {
            case '0':
                currency = "£";
                break;
            case '5':
                currency = "$";
                break;
            case '9':
                if ("90000".equals(text)) {
                    return null;
                }
                if ("99990".equals(text)) {
                    return "Used";
                }
                if ("99991".equals(text)) {
                    return "0.00";
                }
                currency = "";
                break;
            default:
                currency = "";
                break;
        }
        int hundredths = Integer.parseInt(text.substring(1));
        int units = hundredths / 100;
        int cents = hundredths % 100;
        return currency + units + '.' + (cents < 10 ? "0" + cents : String.valueOf(cents));
    }
}
