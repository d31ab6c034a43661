/*
 * Tests UrlUtils.withQueryString when it encodes the base URL. Escaping happens only once, and the
 * form query joins an existing query with an ampersand. A null URL yields null, and a URL that
 * cannot be parsed is kept while its error goes to the swappable static logger.
 */
package app.net.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class UrlUtilsTest {

    /**
     * One test replaces the static logger, so the value saved here is put back after each test and
     * the other tests see the usual logger.
     */
    private final Logger original = UrlUtils.logger;

    @After
    public void restoreLogger() {
        UrlUtils.logger = original;
    }

    @Test
    public void encodesUrlOnceAndAppendsToExistingQuery() {
        FormParams params = query("shift", "7 a");

        // "a+b" becomes "a%20b"; "c%20d" is not escaped twice.
        assertEquals("https://host.example/a%20b/c%20d?x=1&shift=7+a",
                UrlUtils.withQueryString(true, "https://host.example/a+b/c%20d?x=1", params));
        assertNull(UrlUtils.withQueryString(true, null, params));
    }

    @Test
    public void urlThatCannotBeEncodedStaysAsPassedAndIsLogged() {
        List<Throwable> logged = new ArrayList<>();
        UrlUtils.logger = (tag, msg, throwable) -> logged.add(throwable);

        assertEquals("no-scheme/path?k=v",
                UrlUtils.withQueryString(true, "no-scheme/path", query("k", "v")));
        assertEquals(1, logged.size());
        assertTrue(logged.get(0) instanceof java.net.MalformedURLException);
    }

    private static FormParams query(String name, String value) {
        FormParams params = new FormParams();
        params.add(name, value);
        return params;
    }
}
