package app.http;

import io.grpc.okhttp.internal.Headers;
import io.grpc.okhttp.internal.proxy.HttpUrl;

/**
 * An HTTP request.
 */
public final class Request {
    /**
     * This is never null, because build() refuses to construct a Request without a url.
     */
    private final HttpUrl url;
    private final Headers headers;

    /**
     * A URL intended to be requested.
     */
    public HttpUrl getUrl() {
        return url;
    }

    /**
     * Returns the headers for this request.
     */
    public Headers getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        // Only the url is printed. Headers are left out of the string.
        return "Request{" +
                "url=" + url +
                '}';
    }

    private Request(Builder builder) {
        this.url = builder.url;

        this.headers = builder.headersBuilder.build();
    }

    /**
     * Builder for the {@link Request} class. Use this class to create request
     * objects for http requests.
     */
    public static class Builder {
        private HttpUrl url;

        private Headers.Builder headersBuilder;

        public Builder() {
            // Each builder gets its own header builder instance, not shared with other builders.
            this.headersBuilder = new Headers.Builder();
        }

        /**
         * Adds a header to <code>headersBuilder</code>.
         * @param name - The name of the header.
         * @param value - The value of the header.
         * @return This builder.
         */
        public Builder addHeader(String name, String value) {
            headersBuilder.set(name, value);
            return this;
        }

        /**
         * Configures <code>url</code> for requests using this builder.
         * @param url - The url of the http request.
         * @return This builder with the specified url set.
         */
        public Builder url(HttpUrl url) {
            // Rejects null right away, so the error points at the caller that passed it.
            if (url == null) throw new IllegalArgumentException("url == null");
            this.url = url;
            return this;
        }

        /**
         * Creates an http request object with the parameters
         * that have been set on this builder.
         * @return A {@link Request} with the specified configuration.
         */
        public Request build() {
            // Covers the case where url() was never called.
            if (url == null) throw new IllegalStateException("url == null");
            return new Request(this);
        }
    }
}
