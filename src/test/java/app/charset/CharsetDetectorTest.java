/*
 * Checks CharsetDetector.guessCharset. With null hints it must tell UTF8, ISO8859_1 and SJIS apart
 * from the bytes of three sample words. A CHARACTER_SET hint must be returned as given, even when
 * the bytes are valid UTF-8.
 */
package app.charset;

import static org.junit.Assert.assertEquals;

import com.google.zxing.DecodeHintType;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

import org.junit.Test;

public class CharsetDetectorTest {

    @Test
    public void tellsUtf8IsoAndShiftJisApart() {
        // Each sample has non-ASCII letters, because pure ASCII bytes look much the same in all
        // three encodings and would not separate them.
        assertEquals("UTF8", CharsetDetector.guessCharset("Grüße".getBytes(StandardCharsets.UTF_8), null));
        assertEquals("ISO8859_1",
                CharsetDetector.guessCharset("Café".getBytes(StandardCharsets.ISO_8859_1), null));
        assertEquals("SJIS", CharsetDetector.guessCharset("日本語".getBytes(Charset.forName("Shift_JIS")), null));
    }

    @Test
    public void characterSetHintWinsOverTheBytes() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "Cp1252");
        // The bytes are UTF-8, yet the hinted "Cp1252" is expected back.
        assertEquals("Cp1252", CharsetDetector.guessCharset("Grüße".getBytes(StandardCharsets.UTF_8), hints));
    }
}
