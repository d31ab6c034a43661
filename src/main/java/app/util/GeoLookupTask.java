/*
 * Reverse-geocodes one coordinate off the UI thread and hands the formatted result to a
 * GeoCallback. doInBackground reads latitude, longitude, stage and two flags from its Double
 * arguments and runs geocode on a separate single-thread executor capped at 5000 ms. geocode tries
 * the platform Geocoder and NominatimClient in an order chosen by one flag. onPostExecute formats
 * the first address and calls onResult, onPartialResult or onSimpleResult depending on stage and
 * sendFirst, so callback must be assigned before execute.
 */
package app.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import app.geo.NominatimClient;
import app.prefs.Settings2;

import com.syrazo.trippi.quarotec.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class GeoLookupTask extends AsyncTask<Double, Void, List<Address>> {

    private static final Object lock = new Object();

    private Context context;
    public GeoCallback callback = null;
    /**
     * sendFirst and forward only matter when stage is not 1; forward is passed through unchanged
     * to onPartialResult.
     */
    private boolean sendFirst = false;
    private boolean forward = true;
    private double stage = 2;
    private boolean googleFirst = false;
    private String userAgent = "com.syrazo.trippi.quarotec";
    // Geolocation
    public interface GeoCallback  {
        public void onResult(List<Address> addresses, boolean googleFirst, String address);
        public void onPartialResult(List<Address> addresses, boolean fwd, String address);
        public void onSimpleResult(List<Address> addresses, String address);
    }

    /**
     * Base URL for the first Nominatim attempt; the second attempt keeps the client's own default
     * base.
     */
    static String serverUrl = "https://nominatim.example/";

    public GeoLookupTask(Context context, boolean sendit, boolean direction) {
        this.context = context;
        this.sendFirst = sendit;
        this.forward = direction;

        Settings2 appset = new Settings2(context, "SyrazoQuarotec");
        // The "useragent" preference overrides the field default, falling back to the same string.
        userAgent = appset.getStringOr("useragent", "com.syrazo.trippi.quarotec");

    }

    private String ensureAddress(String address) {
        // Is address there
        if (address == null || address.isEmpty()) {
            address = context.getString(R.string.no_address_found);
        }
        return address;
    }

    /**
     * Uses only the first address: street and house number give "Main St 5", a street alone gives
     * "Main St", no street but locality and postal code gives "Town, 12345", and anything else
     * gives the name_of_trip string. A null or empty list throws inside the try and also yields
     * name_of_trip.
     */
    private String formatAddress(List<Address> address) {
        String returnaddress = "";

        try {
            String street = address.get(0).getThoroughfare();
            String housenro = address.get(0).getSubThoroughfare();
            String loc = address.get(0).getLocality();
            String post = address.get(0).getPostalCode();

            if (street != null && housenro != null) {

                returnaddress = street + " " + housenro;
            } else if (street != null && housenro == null) {

                returnaddress = street;
            } else if (street == null) {
                if (loc != null && post != null) {
                    returnaddress = loc + ", " + post;

                } else {
                    returnaddress = context.getString(R.string.name_of_trip);
                }
            }

        } catch (Exception e) {
            returnaddress = context.getString(R.string.name_of_trip);
        }

        new StringBuilder().append("GEO HELPER RETURN:").append(returnaddress);

        return ensureAddress(returnaddress);
    }

    private List lookupAddresses(double latitude, double longitude, boolean googlefirst) {
        // Google or Nominatim
        return geocode(latitude, longitude, googlefirst);
    }

    @Override
    protected List<Address> doInBackground(Double... args) {

        List<Address> result = null;
        // Arguments are 0 latitude, 1 longitude, 2 stage, 3 the flag later reported to onResult as
        // googleFirst, and 4 the flag that chooses lookup order. These two flags are independent
        // because the local googleFirst below shadows the field.
        stage = args[2];
        if (stage > 1) {
            result = null;
        }
        if (args[3] == 1) {
            googleFirst = true;
        }

        boolean googleFirst = false;

        if (args[4] == 1) {
            googleFirst = true;
        }

        new StringBuilder().append("Latitude: ").append(args[0]).append(", Longitude: ").append(args[1]);

        // Going through geocodeWithTimeout means a stalled lookup gives an empty list after 5000
        // ms instead of holding the task.
        result = geocodeWithTimeout(args[0], args[1], googleFirst, 5000);
        return result;
    }

    /**
     * With googlefirst set, Geocoder runs first and Nominatim only if Geocoder found nothing;
     * without it, Nominatim runs first and Geocoder is the last resort. Nominatim gets up to two
     * tries: first against serverUrl, then with the client's default base.
     */
    public List<Address> geocode(double latitude, double longitude, boolean googlefirst) {
        List<Address> addresses = new ArrayList<Address>();

        if (googlefirst) {

            try {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                // A maxResults of 1 asks for at most one address; a null return becomes an empty
                // list so the isEmpty checks below work.
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses == null) {
                    addresses = new ArrayList<Address>();
                }


            } catch (Exception e) {
                Log.e("GoeHelper", e.toString());
            }
        }

        if (addresses.isEmpty()) {

            new StringBuilder().append("TRY QUAROTEC SERVER 2 GOOGLE FORCE ").append(googlefirst);
            try {
                StringPairHelper.handleFirst("GeoHelper", "TRY QUAROTEC SERVER 1 " + googlefirst);
                NominatimClient nominatimClient = new NominatimClient(context, userAgent);
                nominatimClient.setBaseUrl(serverUrl);
                addresses = nominatimClient.reverseLookup(latitude, longitude, 1);
            } catch (Exception e) {

            }

            try {
                // The second Nominatim try runs only when the first found nothing or threw before
                // assigning, which leaves the list empty.
                if (addresses.isEmpty()) {
                    NominatimClient nominatimClient = new NominatimClient(context, userAgent);
                    addresses = nominatimClient.reverseLookup(latitude, longitude, 1);
                }
            } catch (Exception e) {

            }

        }

        // Quarotec + Nominatim does not find address use Google
        if (!googlefirst) {
            if (addresses.isEmpty()) {
                try {
                    Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                    addresses = geocoder.getFromLocation(latitude, longitude, 1);
                } catch (Exception e) {
                }
            }
        }

        return addresses;
    }

    /**
     * Creates a new executor on every call. On timeout the future is cancelled with interruption
     * and an empty list is returned; any other failure also returns an empty list. shutdown in
     * finally lets the worker thread end once its task stops.
     */
    public List<Address> geocodeWithTimeout(double latitude, double longitude, boolean fetchFromGoogleFirst, long timeoutMilli) {
        ExecutorService service = Executors.newSingleThreadExecutor();

        List<Address> noaddr = new ArrayList<>();

        final Future<List<Address>> future = service.submit(() -> {
            return lookupAddresses(latitude, longitude, fetchFromGoogleFirst);
        });

        try {
            return future.get(timeoutMilli, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            Log.e("GeoHelper", "Address lookup timed out");
            future.cancel(true);
            return noaddr;
        }
        catch (Exception e) {
            Log.e("GeoHelper", e.toString());
            return noaddr;
        }
        finally {
            service.shutdown();
        }
    }


    @Override
    protected void onPostExecute(List<Address> result) {
        // Runs on the UI thread; formatting happens before the callback check, and exceptions
        // thrown by the callback are logged rather than propagated.
        String particularAddress = formatAddress(result);
        try {
            if (callback != null) {
                // Stage 1 reports through onResult with the args[3] flag; any other stage uses
                // sendFirst to choose between the partial and simple callbacks.
                if (stage == 1) {
                    callback.onResult(result, googleFirst, particularAddress);
                } else {
                    StringPairHelper.handleFirst("GeoHelper", "Return STAGE");
                    if (this.sendFirst) {
                        callback.onPartialResult(result, forward, particularAddress);
                    } else {
                        callback.onSimpleResult(result, particularAddress);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("GeoHelper", e.toString());
        }
    }
}
