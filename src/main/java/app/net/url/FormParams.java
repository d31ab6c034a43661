package app.net.url;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Name and value pairs sent as a form body or appended as a query string. Pairs keep the order
 * they were added in.
 */
public class FormParams {

    private final List<String[]> pairs = new ArrayList<String[]>();

    /**
     * A null value has nothing to send, so the pair is left out.
     */
    public void add(String name, String value) {
        if (name == null || value == null) {
            return;
        }
        pairs.add(new String[]{name, value});
    }

    /**
     * "name=value&name2=value2" with names and values URL-encoded as UTF-8 form data, so a space
     * becomes "+" and "&" becomes "%26". No pairs give "".
     */
    public String toQueryString() {
        StringBuilder query = new StringBuilder();
        for (String[] pair : pairs) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(encode(pair[0])).append('=').append(encode(pair[1]));
        }
        return query.toString();
    }

    /**
     * The same text as toQueryString, for callers that send it as a form body.
     */
    @Override
    public String toString() {
        return toQueryString();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8.
            throw new IllegalStateException(e);
        }
    }
}
