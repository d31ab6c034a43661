/*
 * Picks a charset name for a byte array by running UTF-8, ISO-8859-1 and Shift_JIS validity checks
 * together in one pass, counting evidence for each, then choosing in a fixed order of preference.
 * A CHARACTER_SET decode hint, when present, is returned unchanged without scanning. The result is
 * "UTF8", "SJIS", "ISO8859_1", or the platform default name when all three are ruled out.
 */
package app.charset;

import com.google.zxing.DecodeHintType;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Guesses the character encoding of a byte array, telling UTF-8, Shift_JIS and ISO-8859-1 apart.
 */
public final class CharsetDetector {
    private static final String DEFAULT_CHARSET = Charset.defaultCharset().name();

    // True when the platform default is already a Japanese encoding
    private static final boolean sjisOrEucJp = "Shift_JIS".equalsIgnoreCase(DEFAULT_CHARSET) ||
"EUC-JP".equalsIgnoreCase(DEFAULT_CHARSET);

    /**
     * Unless a hint is given, bytes must be non-null because its length is read; the scan stops
     * early once all three encodings are ruled out.
     */
    public static String guessCharset(byte[] bytes, Map<DecodeHintType, ?> hints) {
        if (hints != null) {
            if (hints.containsKey(DecodeHintType.CHARACTER_SET)) {
                return hints.get(DecodeHintType.CHARACTER_SET).toString();
            }
        }
        boolean canBeISO88591 = true;
        boolean canBeShiftJIS = true;
        boolean canBeUTF8 = true;
        int utf8BytesLeft = 0;
        int utf2BytesChars = 0;
        int utf3BytesChars = 0;
        int utf4BytesChars = 0;
        int sjisBytesLeft = 0;
        int sjisKatakanaChars = 0;
        int sjisCurKatakanaWordLength = 0;
        int sjisMaxKatakanaWordLength = 0;
        int sjisCurDoubleBytesWordLength = 0;
        int sjisMaxDoubleBytesWordLength = 0;
        int isoHighOther = 0;
        int length = bytes.length;
        // A UTF-8 byte order mark counts only when at least one byte follows it, e.g. EF BB BF 41.
        boolean canBeUTF = bytes.length > 3 && bytes[0] == (byte)0xEF
                && bytes[1] == (byte) 0xBB && bytes[2] == (byte) 0xBF;
        for (int i = 0; i < length && (canBeISO88591 || canBeShiftJIS || canBeUTF8); i++) {

            int value = bytes[i] & 0xFF;

            // UTF-8 stuff
            if (canBeUTF8) {
                // While continuation bytes are pending, each needs only its top bit set; an ASCII
                // byte in that position rules UTF-8 out.
                if (utf8BytesLeft > 0) {
                    if ((value & 0x80) != 0) {
                        utf8BytesLeft--;
                    } else {
                        canBeUTF8 = false;
                    }
                } else {
                    // A lead byte's leading one bits set how many continuations follow: 110xxxxx
                    // needs one, 1110xxxx two, 11110xxx three, while 10xxxxxx or 11111xxx rules
                    // UTF-8 out. For C3 A9, C3 sets utf8BytesLeft to 1 and counts a two-byte char,
                    // and A9 brings it back to 0.
                    if ((value & 0x80) != 0) {
                        if ((value & 0x40) != 0) {
                            utf8BytesLeft++;
                            if ((value & 0x20) == 0) {
                                utf2BytesChars++;
                            } else {
                                utf8BytesLeft++;
                                if ((value & 0x10) == 0) {
                                    utf3BytesChars++;
                                } else {
                                    utf8BytesLeft++;
                                    if ((value & 0x08) == 0) {
                                        utf4BytesChars++;
                                    } else {
                                        canBeUTF8 = false;
                                    }
                                }
                            }
                        } else {
                            canBeUTF8 = false;
                        }
                    }
                }
            }

            // ISO-8859-1 stuff
            if (canBeISO88591) {
                // Bytes 0x80–0x9F rule out ISO-8859-1; isoHighOther counts 0xA0–0xBF plus 215 and
                // 247, which serve below as evidence for Shift_JIS.
                if (value > 127 && value < 160) {
                    canBeISO88591 = false;
                } else if (value > 159 &&
                        (value < 192 || value == 215 || value == 247)) {
                    isoHighOther++;
                }
            }

            // Shift_JIS stuff
            if (canBeShiftJIS) {
                // A Shift_JIS trail byte must lie in 0x40–0xFC and must not be 0x7F.
                if (sjisBytesLeft > 0) {
                    if (value < 0x40 || value == 0x7f || value > 0xfc) {
                        canBeShiftJIS = false;
                    } else {
                        sjisBytesLeft--;
                    }
                } else if (value == 0x80 || value == 0xa0 || value > 0xef) {
                    canBeShiftJIS = false;
                } else if (value > 0xa0 && value < 0xe0) {
                    sjisKatakanaChars++;
                    sjisCurDoubleBytesWordLength = 0;
                    sjisCurKatakanaWordLength++;
                    if (sjisCurKatakanaWordLength > sjisMaxKatakanaWordLength) {
                        sjisMaxKatakanaWordLength = sjisCurKatakanaWordLength;
                    }
                } else if (value > 0x7f) {
                    sjisBytesLeft++;
                    sjisCurKatakanaWordLength = 0;
                    sjisCurDoubleBytesWordLength++;
                    if (sjisCurDoubleBytesWordLength > sjisMaxDoubleBytesWordLength) {
                        sjisMaxDoubleBytesWordLength = sjisCurDoubleBytesWordLength;
                    }
                } else {
                    sjisCurKatakanaWordLength = 0;
                    sjisCurDoubleBytesWordLength = 0;
                }
            }
        }
        // A character still incomplete at the end of input rules that encoding out.
        if (canBeUTF8 && utf8BytesLeft > 0) {
            canBeUTF8 = false;
        }
        if (canBeShiftJIS && sjisBytesLeft > 0) {
            canBeShiftJIS = false;
        }

        // Easy -- if there is BOM or at least 1 valid not-single byte character (and no evidence it can't be UTF-8), done
        if (canBeUTF8 && (canBeUTF || utf2BytesChars + utf3BytesChars + utf4BytesChars > 0)) {
            return "UTF8";
        }
        // Easy -- if assuming Shift_JIS or Euc_JP. 
        if (canBeShiftJIS && (sjisOrEucJp || sjisMaxKatakanaWordLength >= 3 || sjisMaxDoubleBytesWordLength >= 3)) {
            return "SJIS";
        }
        // Distinguishing Shift_JIS and ISO-8859-1 can be a little tough for short text
        if (canBeISO88591 && canBeShiftJIS) {
            // For text valid in both, SJIS is picked when it holds exactly two katakana in one
            // run, or when the counted symbol bytes are at least a tenth of the input: 2 such
            // bytes in 20 gives 20 >= 20 and SJIS.
            return sjisMaxKatakanaWordLength == 2 && sjisKatakanaChars == 2 ||
                    10 * isoHighOther >= length ? "SJIS" : "ISO8859_1";
        }
        if (canBeISO88591) {
            return "ISO8859_1";
        }
        if (canBeShiftJIS) {
            return "SJIS";
        }
        if (canBeUTF8) {
            return "UTF8";
        }
        // Reached when every check failed; the single byte 0x80, for example, is an invalid UTF-8
        // lead, a byte that rules out ISO-8859-1 and a forbidden Shift_JIS lead.
        return DEFAULT_CHARSET;
    }
}
