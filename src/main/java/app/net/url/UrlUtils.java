/*
 * Builds a request URL. It can first re-encode the URL, then it appends form parameters as a query
 * string. Encoding failures are reported through the shared static logger.
 */
package app.net.url;

import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;

public class UrlUtils {
	
	public static Logger logger           = new AndroidLogger();

    public static  String withQueryString(
            boolean encode, String url, FormParams formParams) {
	    
	    if (url == null) {
            return null;
        }
	    
        // Decodes first and then rebuilds through URI, so parts that are already encoded are not
        // encoded twice; toASCIIString percent-encodes non-ASCII characters. On any exception the
        // url keeps its original value and the error is only logged.
        if (encode) {
            try {
                String decodedUrl = URLDecoder.decode(url, "UTF-8");

                // encode URL
                URL urlObject = new URL(decodedUrl);
                url = new URI(urlObject.getProtocol(), urlObject.getUserInfo(),
                        urlObject.getHost(), urlObject.getPort(), urlObject.getPath(),
                        urlObject.getQuery(), urlObject.getRef()).toASCIIString();
            } catch (Exception ex) {
                logger.log("AsyncHttpClient", "getUrlWithQueryString encoding URL", ex);
            }
        }

        if (formParams != null) {
            String query = formParams.toQueryString().trim();

            if (!query.equals("") && !query.equals("?")) {
                // Uses & when the url already has a query, for example a?x=1 plus y=2 gives
                // a?x=1&y=2. An empty query or a bare ? adds nothing.
                url += (url.contains("?") ? "&" : "?");
                url += query;
            }
        }

        return url;
    }
	

}
