/*
 * Checks how SimpleNameValue prints itself and how it compares. A null value prints as the bare
 * name, and equality and hash code go by name and value, also against another NameValuePair type.
 */
package app.pair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class SimpleNameValueTest {

    @Test
    public void printsNameAloneForNullValue() {
        assertEquals("fare=12.50", new SimpleNameValue("fare", "12.50").toString());
        assertEquals("fare=", new SimpleNameValue("fare", "").toString());
        assertEquals("fare", new SimpleNameValue("fare", null).toString());
    }

    @Test
    public void equalsComparesNameAndValueOfAnyPair() {
        SimpleNameValue pair = new SimpleNameValue("k", null);
        assertEquals(new SimpleNameValue("k", null), pair);
        assertEquals(new SimpleNameValue("k", null).hashCode(), pair.hashCode());
        // A null value and an empty one make different pairs, just as they print differently.
        assertNotEquals(new SimpleNameValue("k", ""), pair);
        // Another NameValuePair with the same name and value is equal, not a ClassCastException.
        assertEquals(pair, new BasicNameValuePair("k", null));
        assertNotEquals(pair, new BasicNameValuePair("k", "v"));
    }
}
