package stubserver;

import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Part of the stand-in server, for the app's Apache HttpClient calls (which don't open
 * java.net.URL, so {@link HostRedirect} misses them): while the setting {@code quarotec.hosts}
 * holds a base URL, every client the app builds routes its requests there, path and query kept.
 * With the setting unset the client is built as is. A Robolectric shadow, registered in
 * robolectric.properties.
 */
@Implements(HttpClientBuilder.class)
public class ShadowHttpClientBuilder {

    @RealObject
    private HttpClientBuilder realBuilder;

    @Implementation
    protected CloseableHttpClient build() {
        String base = System.getProperty(StubServer.HOSTS_SETTING);
        if (base != null) {
            URI server = URI.create(base);
            HttpRoute route = new HttpRoute(new HttpHost(server.getHost(), server.getPort(), server.getScheme()));
            realBuilder.setRoutePlanner((target, request, context) -> route);
            // Plain http only: the TLS socket factory is never needed (and android-all's older
            // org.apache.http.conn.ssl classes break its set-up under Robolectric).
            realBuilder.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory()).build()));
        }
        return reflector(BuilderReflector.class, realBuilder).build();
    }

    @ForType(HttpClientBuilder.class)
    interface BuilderReflector {
        @Direct
        CloseableHttpClient build();
    }
}
