/*
 * Checks that FormParams writes names and values as URL form data, and that withQueryString with
 * false appends that text after a question mark.
 */
package app.net.url;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormParamsTest {

    @Test
    public void encodesNamesAndValuesAsFormData() {
        FormParams params = new FormParams();
        params.add("email", "driver one@fleet.example");
        params.add("note x", "a&b=c/\u00e4");

        // Spaces become +, reserved characters become percent escapes, and the umlaut becomes its
        // two UTF-8 bytes, %C3%A4.
        String expected = "email=driver+one%40fleet.example&note+x=a%26b%3Dc%2F%C3%A4";
        assertEquals(expected, params.toQueryString());
        // A form body sent through toString carries the same text.
        assertEquals(expected, params.toString());
        assertEquals("https://host.example/api?" + expected,
                UrlUtils.withQueryString(false, "https://host.example/api", params));
    }
}
