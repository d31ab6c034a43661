/*
 * Encodes name/value pairs as application/x-www-form-urlencoded text. A static block fills
 * byte-indexed BitSets once, at class load. joinPairs passes every name and value through
 * encodeComponent, which resolves the charset and calls percentEncode with formSafeChars.
 * percentEncode turns the string into charset bytes and keeps the bytes found in the set, writes a
 * space as '+', and writes every other byte as '%' plus two uppercase hex digits. toQueryString is
 * joinPairs with '&' as the separator.
 */
package web.encoding;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.BitSet;
import java.util.List;

public class UrlEncoder
{
    private final static char[]         separators              = new char[] {'&', ';'};
    /**
     * Builds the regex character class "[&;]" from separators.
     */
    private final static String         delimiterPattern        = "[" + new String(separators) + "]";

    //   ALPHA / DIGIT / "_" / "-" / "." / "*" / "!" / "~" / "'" / "(" / ")"
    private final static BitSet         unreservedChars         = new BitSet(256);
    //   "," / ";" / ":" / "$" / "&" / "+" / "="
    private final static BitSet         subDelims               = new BitSet(256);
    //   unreserved / sub-delims
    private final static BitSet         userInfoChars           = new BitSet(256);
    //   unreserved / "/" / ";" / ":" / "@" / "&" / "=" / "+" / "$" / ","
    private final static BitSet         pathChars               = new BitSet(256);
    //   reserved / unreserved
    private final static BitSet         queryChars              = new BitSet(256);
    //   ";" / "/" / "?" / ":" / "@" / "&" / "=" / "+" / "$" / "," / "[" / "]"
    private final static BitSet         reservedChars           = new BitSet(256);

    //   ALPHA / DIGIT / "_" / "-" / "." / "*"
    private final static BitSet         formSafeChars           = new BitSet(256);

    static
    {
        for (int i = 'a'; i <= 'z'; i++)
        {
            unreservedChars.set(i);
        }
        for (int i = 'A'; i <= 'Z'; i++)
        {
            unreservedChars.set(i);
        }
        for (int i = '0'; i <= '9'; i++)
        {
            unreservedChars.set(i);
        }
        unreservedChars.set('_');
        unreservedChars.set('-');
        unreservedChars.set('.');
        unreservedChars.set('*');
        // Copied at this point, so formSafeChars holds letters, digits and _ - . * but not the ! ~
        // ' ( ) added just after. For example, '!' is form-encoded as %21.
        formSafeChars.or(unreservedChars);
        unreservedChars.set('!');
        unreservedChars.set('~');
        unreservedChars.set('\'');
        unreservedChars.set('(');
        unreservedChars.set(')');
        subDelims.set(',');
        subDelims.set(';');
        subDelims.set(':');
        subDelims.set('$');
        subDelims.set('&');
        subDelims.set('+');
        subDelims.set('=');
        // Runs after unreservedChars is complete, so the user-info, path and query sets all
        // include ! ~ ' ( ).
        userInfoChars.or(unreservedChars);
        userInfoChars.or(subDelims);
        pathChars.or(unreservedChars);
        pathChars.set('/');
        pathChars.set(';');
        pathChars.set(':');
        pathChars.set('@');
        pathChars.set('&');
        pathChars.set('=');
        pathChars.set('+');
        pathChars.set('$');
        pathChars.set(',');
        reservedChars.set(';');
        reservedChars.set('/');
        reservedChars.set('?');
        reservedChars.set(':');
        reservedChars.set('@');
        reservedChars.set('&');
        reservedChars.set('=');
        reservedChars.set('+');
        reservedChars.set('$');
        reservedChars.set(',');
        reservedChars.set('[');
        reservedChars.set(']');

        // The query set is the union of reserved and unreserved characters, built last because
        // both sets must be complete first.
        queryChars.or(reservedChars);
        queryChars.or(unreservedChars);
    }

    /**
     * Form-encodes one name or value. Null input gives null. A null charset name selects UTF-8.
     */
    private static String encodeComponent(final String s, String charset)
    {
        if (s == null)
        {
            return null;
        }
        else
        {
            // An unknown or malformed charset name makes Charset.forName throw, and the exception
            // propagates out of joinPairs.
            Charset cs = charset != null ? Charset.forName(charset) : Consts.UTF_8;

            return percentEncode(s, cs, formSafeChars, true);
        }
    }

    /**
     * Returns a String that is suitable for use as an <code>application/x-www-form-urlencoded</code> list of parameters in an HTTP PUT or HTTP POST.
     * 
     * @param parameters
     *            The parameters to include.
     * @param sep
     *            The separator placed between pairs.
     * @param charset
     *            The encoding to use.
     */
    public static String joinPairs(final List< ? extends NameValuePair> parameters, final char sep, String charset)
    {
        StringBuilder result = new StringBuilder();

        // An empty list gives "". For example, the pairs ("a b","x&y") and ("k",null) give
        // "a+b=x%26y&k": the separator goes before every pair but the first, and a null value
        // drops the '='.
        for (NameValuePair parameter : parameters)
        {
            String encodedName = encodeComponent(parameter.getName(), charset);
            String encodedValue = encodeComponent(parameter.getValue(), charset);
            if (result.length() > 0)
            {
                result.append(sep);
            }
            // A null name is appended by StringBuilder as the text "null".
            result.append(encodedName);
            if (encodedValue != null)
            {
                result.append("=");
                result.append(encodedValue);
            }
        }
        return result.toString();
    }

    public static String toQueryString(final List< ? extends NameValuePair> parameters, String charset)
    {
        return joinPairs(parameters, '&', charset);
    }

    private static String percentEncode(final String content, final Charset charset, final BitSet safechars,
            final boolean blankAsPlus)
    {
        if (content == null)
        {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        ByteBuffer bb = charset.encode(content);
        while (bb.hasRemaining())
        {
            // Masking with 0xff maps the signed byte to 0-255 for the BitSet index. Without it, a
            // UTF-8 byte such as 0xC3 would be -61, and BitSet.get would throw.
            int b = bb.get() & 0xff;
            if (safechars.get(b))
            {
                buf.append((char)b);
            }
            else if (blankAsPlus && b == ' ')
            {
                // A space is not in formSafeChars, so it reaches this branch; with blankAsPlus
                // false it would fall through and be written as %20.
                buf.append('+');
            }
            else
            {
                buf.append("%");
                // Each nibble becomes one hex digit. For byte 0xA9, the high nibble 10 gives 'a',
                // then 'A', and the low nibble gives '9', so 'é' in UTF-8 (C3 A9) becomes %C3%A9.
                char hex1 = Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16));
                char hex2 = Character.toUpperCase(Character.forDigit(b & 0xF, 16));
                buf.append(hex1);
                buf.append(hex2);
            }
        }
        return buf.toString();
    }

}
