package stubserver;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Part of the stand-in server: while the setting {@code quarotec.hosts} holds a base URL, every
 * https URL the app opens (Volley, HttpURLConnection) goes to that server instead, with its path
 * and query kept and the original host in the X-Forwarded-Host header. The app's URLs are all
 * https; plain http (the stand-in server itself) is left to the JVM.
 */
final class HostRedirect extends URLStreamHandler {

    private static boolean installed;

    static synchronized void install() {
        if (!installed) {
            try {
                URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new HostRedirect() : null);
            } catch (Error alreadySet) {
                // Set by this class as loaded by another Robolectric sandbox; it reads the same
                // setting.
            }
            installed = true;
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        String base = System.getProperty(StubServer.HOSTS_SETTING);
        if (base == null) {
            throw new IOException("no route to " + url.getHost() + " from this machine");
        }
        URLConnection connection = new URL(base + url.getFile()).openConnection();
        connection.setRequestProperty("X-Forwarded-Host", url.getHost());
        return connection;
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }
}
