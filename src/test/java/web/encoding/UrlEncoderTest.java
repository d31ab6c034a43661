/*
 * Checks UrlEncoder's form encoding of name/value pairs. toQueryString takes a named charset and
 * joins pairs with '&'. joinPairs takes the separator and a charset name that may be null. An
 * unknown charset name throws.
 */
package web.encoding;

import static org.junit.Assert.assertEquals;

import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import app.pair.SimpleNameValue;

public class UrlEncoderTest {

    @Test
    public void encodesPairsAsFormData() {
        List<SimpleNameValue> pairs = Arrays.asList(
                new SimpleNameValue("a b", "x&y"),
                new SimpleNameValue("k", null),
                new SimpleNameValue("empty", ""),
                new SimpleNameValue("city", "K\u00f6ln (Nord)!~*"));

        // Space becomes '+', a null value drops the '=', and "()!~" are escaped while '*' is not.
        assertEquals("a+b=x%26y&k&empty=&city=K%C3%B6ln+%28Nord%29%21%7E*",
                UrlEncoder.toQueryString(pairs, "UTF-8"));
        // No charset name means UTF-8; the separator is the caller's.
        assertEquals("a+b=x%26y;k;empty=;city=K%C3%B6ln+%28Nord%29%21%7E*",
                UrlEncoder.joinPairs(pairs, ';', null));
        // In ISO-8859-1 'ö' is the single byte F6, where UTF-8 above gave the two bytes C3 B6.
        assertEquals("city=K%F6ln",
                UrlEncoder.toQueryString(Collections.singletonList(new SimpleNameValue("city", "K\u00f6ln")),
                        "ISO-8859-1"));
    }

    @Test(expected = UnsupportedCharsetException.class)
    public void unknownCharsetIsRefused() {
        // The unknown name must throw rather than fall back to UTF-8.
        UrlEncoder.toQueryString(Collections.singletonList(new SimpleNameValue("a", "b")), "no-such-charset");
    }
}
