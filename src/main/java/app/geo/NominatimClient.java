package app.geo;

import android.content.Context;
import android.location.Address;

import app.prefs.Settings2;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reverse geocoding through a Nominatim server's /reverse JSON API. The server is the
 * "nominatim_url" setting, or OpenStreetMap's public one, until setBaseUrl names another. The call
 * blocks on the network, so it must run off the main thread.
 */
public class NominatimClient {

    private static final String DEFAULT_URL = "https://nominatim.openstreetmap.org/";
    private static final int TIMEOUT_MS = 10000;

    private final String userAgent;
    private final Locale locale;
    private String baseUrl;

    /**
     * Nominatim's usage policy asks every client to identify itself, hence the user agent.
     */
    public NominatimClient(Context context, String userAgent) {
        this.userAgent = userAgent;
        this.locale = context.getResources().getConfiguration().getLocales().get(0);
        this.baseUrl = new Settings2(context, "SyrazoQuarotec").getStringOr("nominatim_url", DEFAULT_URL);
    }

    public void setBaseUrl(String url) {
        this.baseUrl = url;
    }

    /**
     * The address at a point, as a list of at most maxResults entries (Nominatim answers one). A
     * point the server finds nothing at gives an empty list; network and HTTP errors throw
     * IOException.
     */
    public List<Address> reverseLookup(double latitude, double longitude, int maxResults) throws IOException {
        List<Address> addresses = new ArrayList<Address>();
        if (maxResults <= 0) {
            return addresses;
        }
        String url = baseUrl + (baseUrl.endsWith("/") ? "" : "/")
                + "reverse?format=json&addressdetails=1"
                + "&lat=" + latitude + "&lon=" + longitude
                + "&accept-language=" + URLEncoder.encode(locale.toLanguageTag(), "UTF-8");
        String body = get(url);
        try {
            JSONObject result = new JSONObject(body);
            // Nominatim answers {"error":"Unable to geocode"} where it finds nothing.
            if (!result.has("error")) {
                addresses.add(toAddress(result));
            }
        } catch (JSONException e) {
            throw new IOException("Bad Nominatim answer: " + e.getMessage(), e);
        }
        return addresses;
    }

    private String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Nominatim HTTP " + status + " for " + url);
            }
            InputStream in = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line).append('\n');
            }
            reader.close();
            return body.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The address lines are the parts of display_name in Nominatim's order, most specific first
     * (e.g. "5", "Main Street", "Centre", "Town", ..., "Country"); the named fields come from the
     * address details.
     */
    private Address toAddress(JSONObject result) {
        Address address = new Address(locale);
        address.setLatitude(result.optDouble("lat", 0d));
        address.setLongitude(result.optDouble("lon", 0d));

        String displayName = result.optString("display_name", "");
        if (!displayName.isEmpty()) {
            String[] parts = displayName.split(",");
            for (int i = 0; i < parts.length; i++) {
                address.setAddressLine(i, parts[i].trim());
            }
        }

        JSONObject details = result.optJSONObject("address");
        if (details != null) {
            address.setThoroughfare(field(details, "road", "pedestrian", "footway", "path"));
            address.setSubThoroughfare(field(details, "house_number"));
            address.setPostalCode(field(details, "postcode"));
            address.setLocality(field(details, "city", "town", "village", "municipality", "hamlet"));
            address.setSubLocality(field(details, "suburb", "neighbourhood", "quarter"));
            address.setSubAdminArea(field(details, "county"));
            address.setAdminArea(field(details, "state"));
            address.setCountryName(field(details, "country"));
            String countryCode = field(details, "country_code");
            if (countryCode != null) {
                address.setCountryCode(countryCode.toUpperCase(Locale.ROOT));
            }
            address.setFeatureName(field(details, "house_number", "road"));
        }
        return address;
    }

    /**
     * The first of the keys that the details hold, or null.
     */
    private static String field(JSONObject details, String... keys) {
        for (String key : keys) {
            String value = details.optString(key, "");
            if (!value.isEmpty()) {
                return value;
            }
        }
        return null;
    }
}
