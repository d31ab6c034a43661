/*
 * Checks that Request.Builder carries the URL and headers into the built request, and that it
 * refuses a null URL as soon as it is passed and a missing URL at build time.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import io.grpc.okhttp.internal.proxy.HttpUrl;

public class RequestTest {

    @Test
    public void buildsUrlAndHeaders() {
        HttpUrl url = new HttpUrl.Builder().scheme("https").host("fleet.example").port(8443).build();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", "taximeter")
                .build();

        assertEquals(url, request.getUrl());
        assertEquals("application/json", request.getHeaders().get("Accept"));
        // The header was added as User-Agent but is found under the lower-case name, so header
        // lookup ignores case.
        assertEquals("taximeter", request.getHeaders().get("user-agent"));
        // Only the two added names are present, so build adds no header of its own.
        assertEquals(2, request.getHeaders().size());
        // Headers are left out of the string.
        assertEquals("Request{url=https://fleet.example:8443}", request.toString());
    }

    @Test
    public void refusesMissingUrl() {
        try {
            new Request.Builder().url(null);
            fail("null url accepted");
        } catch (IllegalArgumentException expected) {
            // rejected at the call that passed it
        }
        try {
            new Request.Builder().addHeader("Accept", "*/*").build();
            fail("request built without url");
        } catch (IllegalStateException expected) {
            // build needs a url
        }
    }
}
